package org.jalsavex.pv.capture.extractors;

import org.sbaresearch.owl.OwlApiFacade;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * An interface for a capture module that is manually provided.
 */
public interface ManualCaptureModule {
    /**
     * Provides an enriched ontology, e.g. by adding new Individuals.
     *
     * @param ontologyIRI the name of the underlying ontology
     * @return an OwlApiFacade with an enriched ontology
     * @throws OWLOntologyCreationException if an error occurs while trying to open the ontology
     */
    OwlApiFacade capture(String ontologyIRI) throws OWLOntologyCreationException;
}
