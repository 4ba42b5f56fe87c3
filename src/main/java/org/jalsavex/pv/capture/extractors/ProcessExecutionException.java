/*
 * Checked exception for process execution failures, carrying either a cause or a message.
 */
package org.jalsavex.pv.capture.extractors;

public class ProcessExecutionException extends Exception {
	public ProcessExecutionException(Exception e) {
		super(e);
	}

	public ProcessExecutionException(String msg) {
		super(msg);
	}
}
