/*
 * MainTest runs Main end to end on a temporary folder and checks the saved model by loading it
 * again through ManualExtractor.
 */
package org.jalsavex.pv.capture;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.jalsavex.pv.capture.extractors.ManualExtractor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sbaresearch.owl.OwlApiFacade;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void capturesARealCommandThroughTheCaptureScriptAndSavesTheModel() throws Exception {
		File hello = tmp.newFile("hello.txt");
		FileUtils.writeStringToFile(hello, "hello", StandardCharsets.UTF_8);
		String model = new File(tmp.getRoot(), "model.owl").getPath();

		// The test traces a real cat of a temp file with -l, into a fresh data dir. Because there
		// is no -x, nothing is collected.
		Main.main(new String[] { "-c", "stubs/capture.sh", "-s", "cat " + hello.getPath(), "-d",
				new File(tmp.getRoot(), "data").getPath(), "-o", model, "-l" });

		OwlApiFacade owl = new ManualExtractor().capture(model);
		// The read file is labelled with its full temp path. The node assertions pass only because
		// the integrator ran before the save.
		assertTrue(CaptureFixture.ask(owl, "[rdfs:label 'proc_0'] dio:accesses [rdfs:label '" + hello.getPath()
				+ "'; a sw:DataFile], [rdfs:label 'coreutils'; a cudf:Package] ."
				+ " ?n a dio:Node; dio:composedOf [rdfs:label 'coreutils']; dio:association [a sec:User]"));
	}

	@Test
	public void modelsALeftDataDirAgainWithoutACommand() throws Exception {
		String model = new File(tmp.getRoot(), "again.owl").getPath();

		// Without -s, Main models the fixture data dir as it is, with the same -t -p as
		// CaptureFixture.
		Main.main(new String[] { "-c", "stubs/capture.sh", "-d", CaptureFixture.DATA_DIR, "-o", model, "-t", "-p" });

		assertTrue(CaptureFixture.ask(new ManualExtractor().capture(model),
				"[rdfs:label 'proc_0'] a dio:InfrastructureFunction"));
	}
}
