/*
 * Defines a step that turns a list of file path strings into a refined list.
 */
package org.jalsavex.pv.capture.refiners;

import java.util.List;

public interface FileRefiner {
	public List<String> refine(final List<String> source);
}
