package org.sbaresearch.owl;

/**
 * Stand-in (see README): thrown when an individual has no annotation of the asked kind.
 */
public class AnnotationNotFoundException extends Exception {
	public AnnotationNotFoundException(String message) {
		super(message);
	}
}
