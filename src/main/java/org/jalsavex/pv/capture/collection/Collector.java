package org.jalsavex.pv.capture.collection;

import java.io.IOException;

import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

/**
 * Interface for different implementations to obtain all original files for
 * captured processes.
 * 
 */
public interface Collector {

	/**
	 * Gathers the files referenced by the model from captureDirectory and places them under
	 * resultDirectory.
	 */
	public void collect(OwlApiFacade model, String captureDirectory, String resultDirectory)
			throws OWLOntologyCreationException, OWLOntologyStorageException, IOException, OwlElementNotFoundException;

}
