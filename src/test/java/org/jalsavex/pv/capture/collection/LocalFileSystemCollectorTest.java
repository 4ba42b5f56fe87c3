/*
 * LocalFileSystemCollectorTest collects a model captured by CaptureFixture into a temp result dir
 * and checks the fetched package, the missing-package list and the copied files.
 */
package org.jalsavex.pv.capture.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jalsavex.pv.capture.CaptureFixture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileSystemCollectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectsPackagesAndFilesOfTheModel() throws Exception {
		File result = new File(tmp.getRoot(), "result");

		// Files are read below DATA_DIR/root, so the model path /etc/app.conf comes from
		// root/etc/app.conf and lands at result/etc/app.conf.
		new LocalFileSystemCollector().collect(CaptureFixture.captureAll(), CaptureFixture.DATA_DIR + "/root",
				result.getPath());

		assertEquals("test data standing for a package archive", FileUtils.readFileToString(
				new File(result, "packages/bash_5.2.15-2_amd64.deb"), StandardCharsets.UTF_8).trim());
		List<String> missing = FileUtils.readLines(new File(result, "packages/missing.txt"), StandardCharsets.UTF_8);
		// Each line of missing.txt is "name: source". libc6 has an unusable source and dash an
		// empty one, and there are three lines in all.
		assertTrue(missing.toString(), missing.contains("libc6: not a url"));
		assertTrue(missing.toString(), missing.contains("dash: "));
		assertEquals(3, missing.size());
		assertTrue(new File(result, "etc/app.conf").isFile());
		// run was the executable, yet its sibling directory entries are copied as well.
		assertTrue("the directory's other files too", new File(result, "home/alice/app/run").isFile());
	}
}
