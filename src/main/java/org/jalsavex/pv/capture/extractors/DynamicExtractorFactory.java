package org.jalsavex.pv.capture.extractors;

import com.google.inject.assistedinject.Assisted;

public interface DynamicExtractorFactory {
    /**
     * Creates a dynamic extractor.
     *
     * @param captureScript              The path to the capture script
     * @param captureScriptArguments     Start up arguments for the capture script
     * @param dataDir                    The path to the data directory where all strace, file, ... files are stored
     * @param skipTracing                Flag that indicates whether to skip the tracing phase
     * @param skipProcessing             Flag that indicates whether to skip the processing phase
     * @param limitedLogging             Flag that indicates whether to log less
     * @param recursivelyResolvePackages Flag that activates the recursive resolving of packages
     * @return dynamic extractor
     */
    public DynamicExtractor create(@Assisted("captureScript") String captureScript, @Assisted("captureScriptArguments") String captureScriptArguments, @Assisted("dataDir") String dataDir, @Assisted("skipTracing") boolean skipTracing, @Assisted("skipProcessing") boolean skipProcessing, @Assisted("limitedLogging") boolean limitedLogging, @Assisted("recursivelyResolvePackages") boolean recursivelyResolvePackages);
}
