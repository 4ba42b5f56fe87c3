package org.jalsavex.pv.capture.extractors;

import java.io.IOException;

import org.sbaresearch.owl.OwlApiFacade;

/**
 * 
 * Interfaces for all capture modules that autonomously connect to a running
 * system for extracting data.
 * 
 *
 */
public interface AutomatedCaptureModule {

	/**
	 * Adds the data it extracts from the running system to the given model.
	 */
	void capture(OwlApiFacade model) throws IOException, ProcessExecutionException, ProcessExtractionException;

}
