/*
 * Supplies the ontology for manual capture: capture passes the path to loadOrCreateOntology, which
 * loads that ontology or, for an empty path, creates a new one. Each call starts from a fresh
 * facade built over a new OWL API manager and data factory, so calls share no state. A created
 * ontology is named after the local host and is given four fixed DSO ontologies.
 */
package org.jalsavex.pv.capture.extractors;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.sbaresearch.owl.OwlApiFacade;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualExtractor implements ManualCaptureModule {

    private static final Logger LOG = LoggerFactory.getLogger(ManualExtractor.class);

    @Override
    public OwlApiFacade capture(String ontologyPath) throws OWLOntologyCreationException {
        LOG.debug("Capturing...");
        return loadOrCreateOntology(ontologyPath);
    }

    private OwlApiFacade loadOrCreateOntology(String inputOntologyPath) throws OWLOntologyCreationException {
        // Only an empty string selects creation, and a null path fails here with a
        // NullPointerException.
        if (inputOntologyPath.isEmpty()) {
            return createOntology();
        } else {
            return loadOntology(inputOntologyPath);
        }
    }

    private OwlApiFacade loadOntology(String inputOntologyPath) throws OWLOntologyCreationException {
        OwlApiFacade owl = createOwlApiFacade();
        LOG.debug("Loading ontology: " + inputOntologyPath);
        owl.load(inputOntologyPath);
        return owl;
    }

    private OwlApiFacade createOntology() throws OWLOntologyCreationException {
        OwlApiFacade owl = createOwlApiFacade();
        LOG.debug("Creating new ontology.");
        String hostName = "local";
        try {
            hostName = InetAddress.getLocalHost().getHostName() + "_" + hostName;
        } catch (UnknownHostException e) {
            LOG.error("Unable to generate host name. " + e.getMessage());
        }
        owl.create("http://" + hostName.toLowerCase());
        owl.addOntology("http://timbus.teco.edu/ontologies/DSOs/software.owl");
        owl.addOntology("http://timbus.teco.edu/ontologies/DSOs/CUDF.owl");
        owl.addOntology("http://timbus.teco.edu/ontologies/DSOs/securityDSO.owl");
        owl.addOntology("http://timbus.teco.edu/ontologies/DSOs/serviceMapping.owl");
        return owl;
    }

    private OwlApiFacade createOwlApiFacade() {
        return new OwlApiFacade(
                OWLManager.createOWLOntologyManager(),
                OWLManager.getOWLDataFactory());
    }
}
