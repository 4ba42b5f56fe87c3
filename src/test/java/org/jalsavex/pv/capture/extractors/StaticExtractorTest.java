/*
 * StaticExtractorTest checks what the static extractor adds on top of a dynamic capture of the
 * fixture: packages, package files, dependencies, OS, environment and network settings.
 */
package org.jalsavex.pv.capture.extractors;

import static org.jalsavex.pv.capture.CaptureFixture.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jalsavex.pv.capture.CaptureFixture;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sbaresearch.owl.OwlApiFacade;
import org.semanticweb.owlapi.model.IRI;

public class StaticExtractorTest {
	private static OwlApiFacade owl;

	@BeforeClass
	public static void capture() throws Exception {
		// This is one shared capture without the integrator, so the node here is the static
		// extractor's own.
		owl = CaptureFixture.captureAll();
	}

	@Test
	public void packagesGetVersionSourceFileAndTool() throws Exception {
		// The source file is a file: URL relative to the working directory, pointing into
		// DATA_DIR/pool.
		assertTrue(ask(owl, "[rdfs:label 'proc_0'] dio:accesses ?p . ?p a cudf:Package; rdfs:label 'bash';"
				+ " cudf:hasVersion '5.2.15-2'; cudf:hasName 'bash'; rdfs:comment 'Tool';"
				+ " pmf:sourceFileName 'file:src/test/resources/capture/pool/bash_5.2.15-2_amd64.deb'"));
		// The model has "libc6" but not "libc6:amd64", so the ":amd64" suffix is removed from the
		// package name. Unlike bash, libc6 is not commented 'Tool'.
		assertTrue("architecture is cut off", owl.containsIndividualByLabel("libc6"));
		assertFalse(owl.containsIndividualByLabel("libc6:amd64"));
		assertFalse(ask(owl, "[rdfs:label 'libc6'] rdfs:comment 'Tool'"));
	}

	@Test
	public void filesAreAssociatedToTheirPackages() throws Exception {
		assertTrue(ask(owl, "[rdfs:label '/usr/bin/bash'] dio:association [rdfs:label 'bash']"));
		assertTrue(ask(owl, "[rdfs:label '/etc/ld.so.conf'] dio:association [rdfs:label 'libc-bin']"));
		// A line of the package data that names no package gives no individual, not one with an
		// empty label.
		assertFalse("a line without package", owl.containsIndividualByLabel(""));
	}

	@Test
	public void dependenciesResolveBetweenCapturedPackages() throws Exception {
		assertTrue("a name with '-'", ask(owl, "[rdfs:label 'libc-bin'] cudf:hasDependency [rdfs:label 'libc6']"));
		assertTrue("|Depends", ask(owl, "[rdfs:label 'dash'] cudf:hasDependency [rdfs:label 'bash']"));
		// bash gets no dependency at all, so its PreDepends entry is ignored.
		assertFalse("PreDepends is not read", ask(owl, "[rdfs:label 'bash'] cudf:hasDependency ?d"));
	}

	@Test
	public void operatingSystemEnvironmentAndNetworkSettings() throws Exception {
		assertTrue(ask(owl, "[rdfs:label 'Debian GNU/Linux 12 (bookworm)'] a sw:OperatingSystem"));
		// The doubled backslash reaches SPARQL as \n, a newline escape, so the variables are
		// stored one per line.
		assertTrue(ask(owl, "?n a dio:Node; pmf:environmentVars 'PATH=/usr/bin\\nLANG=C.UTF-8';"
				+ " pmf:networkSettings 'hostname: capture-host'"));
	}

	@Test
	public void processesAreNamedAsTheDynamicCaptureNamedThem() throws Exception {
		// Exactly three InfrastructureFunctions shows the static extractor reused proc_0 to
		// proc_2. Names that differed would have added individuals.
		assertEquals(3, owl.getIndividualsByClass(
				IRI.create("http://timbus.teco.edu/ontologies/DIO.owl#InfrastructureFunction")).size());
	}
}
