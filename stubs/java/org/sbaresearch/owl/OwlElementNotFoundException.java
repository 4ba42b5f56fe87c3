package org.sbaresearch.owl;

/**
 * Stand-in (see README): thrown when no individual matches a lookup.
 */
public class OwlElementNotFoundException extends Exception {
	public OwlElementNotFoundException(String message) {
		super(message);
	}
}
