/*
 * Guice assisted-inject factory that builds a StaticExtractor for a given data directory.
 */
package org.jalsavex.pv.capture.extractors;

import com.google.inject.assistedinject.Assisted;

public interface StaticExtractorFactory {
	StaticExtractor create(@Assisted("dataDir") String dataDir);
}
