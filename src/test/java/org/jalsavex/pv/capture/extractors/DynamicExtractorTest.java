/*
 * DynamicExtractorTest captures the fixture data once, without the static extractor, and checks
 * the processes, business processes, files, user and services it models.
 */
package org.jalsavex.pv.capture.extractors;

import static org.jalsavex.pv.capture.CaptureFixture.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.jalsavex.pv.capture.CaptureFixture;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sbaresearch.owl.OwlApiFacade;

public class DynamicExtractorTest {
	private static OwlApiFacade owl;
	private static DynamicExtractor dynamicExtractor;

	@BeforeClass
	public static void capture() throws Exception {
		owl = new ManualExtractor().capture("");
		dynamicExtractor = CaptureFixture.captureDynamic(owl);
	}

	@Test
	public void processesAreTriggeredDepthFirstFromTheLowestProcessId() throws Exception {
		// The order is numeric, not by string: as strings, "1000" would come first. Process names
		// are list positions, so 998 is proc_0 and 1000 is proc_2.
		assertEquals(Arrays.asList("998", "999", "1000"), dynamicExtractor.getProcesses());
		assertTrue(ask(owl, "?a rdfs:label 'proc_0'; a dio:InfrastructureFunction; dio:triggers ?b ."
				+ " ?b rdfs:label 'proc_1'; dio:triggers ?c . ?c rdfs:label 'proc_2'"));
	}

	@Test
	public void aBlacklistedExecutableJoinsTheBusinessProcessOfItsParent() throws Exception {
		// Process 1000 has no business process of its own. Its executable is blacklisted, so it
		// joins process_1, which then accesses both proc_1 and proc_2.
		assertTrue(ask(owl, "?b0 rdfs:label 'process_0, /usr/bin/bash'; a dio:ApplicationFunction; dio:triggers ?b1 ."
				+ " ?b1 rdfs:label 'process_1, /home/alice/app/run'; rdfs:comment '/home/alice/app/run: run --fast';"
				+ " dio:accesses [rdfs:label 'proc_1'], [rdfs:label 'proc_2']"));
		assertFalse(ask(owl, "?b rdfs:label ?l FILTER(strstarts(?l, 'process_2'))"));
	}

	@Test
	public void filesGetTheirClassesAndBlacklistedOrMissingOnesAreLeftOut() throws Exception {
		assertTrue(ask(owl, "[rdfs:label 'proc_0'] dio:accesses [rdfs:label '/etc/app.conf'; a sw:ConfigurationFile;"
				+ " rdfs:visLabel 'app.conf'], [rdfs:label '/usr/bin/bash'; a sw:DataFile]"));
		// The test checks that blacklisted paths and a file marked missing, under either its plain
		// or its "missing:" label, get no individual.
		for (String file : new String[] { "/etc/ld.so.cache", "/etc/none.conf", "missing:/etc/none.conf", "/etc/hosts" }) {
			assertFalse(file, owl.containsIndividualByLabel(file));
		}
	}

	@Test
	public void filesBelowAnExecutableInHomeFormAPortableApplication() throws Exception {
		// The portable application is named after its directory, "app", and is built from the
		// files below /home/alice/app/ and the directory itself.
		assertTrue(ask(owl, "?app rdfs:label 'app'; a dio:SystemSoftware;"
				+ " dio:composedOf [rdfs:label '/home/alice/app/data.txt'], [rdfs:label '/home/alice/app/'] ."
				+ " [rdfs:label 'proc_1'] dio:accesses ?app"));
	}

	@Test
	public void theUserComesFromTheSystemSettings() throws Exception {
		assertTrue(ask(owl, "[rdfs:label 'alice'] a sec:User"));
	}

	@Test
	public void remoteServicesAreSharedAndSubPathsAttachedToTheirService() throws Exception {
		// Both processes reach the same service individual, so one endpoint gives one service and
		// one TCP interface.
		assertTrue(ask(owl, "?s rdfs:label '127.0.0.1:5432'; a srv:Service; srv:assignedFrom ?i ."
				+ " ?i a srv:TCPServiceInterface; srv:hasEndpoint '127.0.0.1:5432'; srv:hasProtocol 'TCP' ."
				+ " [rdfs:label 'proc_1'] dio:accesses ?s . [rdfs:label 'proc_2'] dio:accesses ?s"));
		assertTrue(ask(owl, "[rdfs:label '/run/app.sock'] a srv:Service; rdfs:comment '/run/app.sock/sub/UNIX'"));
		// The path below the socket becomes part of the service's comment, not an individual of
		// its own.
		assertFalse(owl.containsIndividualByLabel("/run/app.sock/sub"));
	}
}
