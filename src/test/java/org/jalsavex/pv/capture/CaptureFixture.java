/*
 * CaptureFixture runs the extractors on the fixed test data in the same order as Main, minus
 * integration and saving. It lets the tests check the model with SPARQL ASK patterns. The tests
 * build on it and share its DATA_DIR.
 */
package org.jalsavex.pv.capture;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.jalsavex.pv.capture.extractors.DynamicExtractor;
import org.jalsavex.pv.capture.extractors.ManualExtractor;
import org.jalsavex.pv.capture.extractors.StaticExtractor;
import org.sbaresearch.owl.OwlApiFacade;

/**
 * Captures the small data dir under src/test/resources/capture (the capture script run with -t
 * -p) as Main joins the extractors, and asks the resulting model.
 */
public class CaptureFixture {
	/** Given without a trailing separator. */
	public static final String DATA_DIR = "src/test/resources/capture";

	/**
	 * These prefixes are put before every ask pattern, so patterns can write dio:, sw:, cudf: and
	 * the rest without declaring them.
	 */
	private static final String PREFIXES = "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
			+ "PREFIX dio: <http://timbus.teco.edu/ontologies/DIO.owl#>\n"
			+ "PREFIX sw: <http://timbus.teco.edu/ontologies/DSOs/software.owl#>\n"
			+ "PREFIX sec: <http://timbus.teco.edu/ontologies/DSOs/security.owl#>\n"
			+ "PREFIX srv: <http://timbus.teco.edu/ontologies/DSOs/service.owl#>\n"
			+ "PREFIX cudf: <http://timbus.teco.edu/ontologies/DSOs/CUDF.owl#>\n"
			+ "PREFIX pmf: <http://localhost/pmf.owl#>\n";

	public static DynamicExtractor captureDynamic(OwlApiFacade owl) throws Exception {
		// The arguments are script, command, data dir, then -t, -p, -l and -r in that order. With
		// no command given, the run works from the data already in DATA_DIR.
		DynamicExtractor dynamicExtractor = new DynamicExtractor("stubs/capture.sh", "", DATA_DIR, true, true, false,
				false);
		dynamicExtractor.capture(owl);
		return dynamicExtractor;
	}

	public static OwlApiFacade captureAll() throws Exception {
		OwlApiFacade owl = new ManualExtractor().capture("");
		DynamicExtractor dynamicExtractor = captureDynamic(owl);
		StaticExtractor staticExtractor = new StaticExtractor(DATA_DIR);
		// The static extractor must get the dynamic extractor's process list before capture, so
		// both name processes alike.
		staticExtractor.setProcesses(dynamicExtractor.getProcesses());
		staticExtractor.capture(owl);
		return owl;
	}

	public static boolean ask(OwlApiFacade owl, String pattern) throws Exception {
		// The pattern is wrapped as "ASK { pattern }". getJenaModel(false) leaves out imported
		// ontologies, so only triples the capture wrote can match. try-with-resources closes the
		// execution.
		try (QueryExecution execution = QueryExecutionFactory.create(PREFIXES + "ASK { " + pattern + " }",
				owl.getJenaModel(false))) {
			return execution.execAsk();
		}
	}
}
