/*
 * Checked exception whose only form wraps another exception as its cause.
 */
package org.jalsavex.pv.capture.extractors;

public class ProcessExtractionException extends Exception {
	public ProcessExtractionException(Exception e) {
		super(e);
	}
}
