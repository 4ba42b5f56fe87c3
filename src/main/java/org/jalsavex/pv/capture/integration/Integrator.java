/*
 * Contract for a step that enriches an OwlApiFacade model in place, possibly loading ontologies
 * and adding individuals or properties, and passing OWL API and I/O failures up.
 */
package org.jalsavex.pv.capture.integration;

import java.io.IOException;

import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public interface Integrator {
	public void integrate(final OwlApiFacade model)
			throws OWLOntologyCreationException, OWLOntologyStorageException, IOException,
			OwlElementNotFoundException;
}
