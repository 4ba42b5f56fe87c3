/*
 * Links everything captured in the model to one DIO Node that stands for the local machine. It
 * loads the DIO ontology and makes sure the local-system individual exists as a Node. It labels
 * that individual with the machine's XRN. It then runs the package, file and user queries from
 * ModelUtils. Each result is looked up by label and attached with composedOf for packages or
 * association for files and users.
 */
package org.jalsavex.pv.capture.integration;

import java.io.IOException;

import net.timbusproject.extractors.helpers.MachineID;

import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.jalsavex.pv.common.ModelUtils;
import org.sbaresearch.owl.JenaQueryFacade;
import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimbusDioIntegrator implements Integrator {
	private static final Logger LOG = LoggerFactory.getLogger(TimbusDioIntegrator.class);

	@Override
	public void integrate(final OwlApiFacade model)
			throws OWLOntologyCreationException, OWLOntologyStorageException, IOException,
			OwlElementNotFoundException {
		LOG.debug("Integrating...");
		model.addOntology(TimbusConsts.nodeIRI.split("#")[0]);

		final JenaQueryFacade queryFacade = new JenaQueryFacade(model.getJenaModel(true));

		// The individual is added only when absent, so running integrate on a model that already
		// has the local system does not try to declare it again.
		if (!model.containsIndividual(ProcessEnvironmentModelHelper.LOCAL_SYSTEM)) {
			model.addIndividual(ProcessEnvironmentModelHelper.LOCAL_SYSTEM, TimbusConsts.nodeIRI);
		}

		final OWLNamedIndividual localSystem = model.getIndividual(ProcessEnvironmentModelHelper.LOCAL_SYSTEM);
		model.addLabel(localSystem, new MachineID().getXRN());

		// The query results are label strings, so each one is resolved back to its individual by
		// label before it is linked.
		for (final String pkg : ModelUtils.getPackages(model, queryFacade)) {
			model.addObjectProperty(localSystem, TimbusConsts.composedOfIRI,
					model.getIndividualByLabel(pkg));
		}

		for (final String file : ModelUtils.getFiles(model, queryFacade)) {
			model.addObjectProperty(localSystem, TimbusConsts.associationIRI,
					model.getIndividualByLabel(file));
		}

		for (final String user : ModelUtils.getUsernames(model, queryFacade)) {
			model.addObjectProperty(localSystem, TimbusConsts.associationIRI,
					model.getIndividualByLabel(user));
		}
	}
}
