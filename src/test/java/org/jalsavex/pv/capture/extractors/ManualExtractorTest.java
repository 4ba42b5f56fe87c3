/*
 * ManualExtractorTest checks the starting model: a new ontology named after the host with four
 * imports, or a saved one loaded back with its ID, imports and individuals.
 */
package org.jalsavex.pv.capture.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sbaresearch.owl.OwlApiFacade;
import org.semanticweb.owlapi.model.OWLImportsDeclaration;

public class ManualExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A TreeSet makes the comparison ignore the order in which imports are declared.
	 */
	private static Set<String> imports(OwlApiFacade owl) {
		Set<String> imports = new TreeSet<String>();
		for (OWLImportsDeclaration declaration : owl.getOntology().getImportsDeclarations()) {
			imports.add(declaration.getIRI().toString());
		}
		return imports;
	}

	@Test
	public void createsANewOntologyNamedAfterTheHostWithTheFourImports() throws Exception {
		OwlApiFacade owl = new ManualExtractor().capture("");

		assertEquals("http://" + InetAddress.getLocalHost().getHostName().toLowerCase() + "_local",
				owl.getOntology().getOntologyID().getOntologyIRI().toString());
		assertEquals(new TreeSet<String>(Arrays.asList("http://timbus.teco.edu/ontologies/DSOs/CUDF.owl",
				"http://timbus.teco.edu/ontologies/DSOs/securityDSO.owl",
				"http://timbus.teco.edu/ontologies/DSOs/serviceMapping.owl",
				"http://timbus.teco.edu/ontologies/DSOs/software.owl")), imports(owl));
	}

	@Test
	public void loadsASavedOntology() throws Exception {
		OwlApiFacade owl = new ManualExtractor().capture("");
		// The individual's name is the encoded path and its label is the raw path. So the check
		// after loading goes through the label lookup.
		owl.addIndividualByLabel("/etc/app.conf", ProcessEnvironmentModelHelper.encodeName("/etc/app.conf"),
				ProcessEnvironmentModelHelper.OWL_CONFIGFILE);
		String path = new File(tmp.getRoot(), "model.owl").getPath();
		owl.save(path);

		// Loading works without fetching the four imports, because the facade loads with missing
		// imports handled silently.
		OwlApiFacade loaded = new ManualExtractor().capture(path);

		assertEquals(owl.getOntology().getOntologyID(), loaded.getOntology().getOntologyID());
		assertEquals(imports(owl), imports(loaded));
		assertTrue(loaded.containsIndividualByLabel("/etc/app.conf"));
	}
}
