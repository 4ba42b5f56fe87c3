/*
 * TimbusDioIntegratorTest integrates a full fixture capture plus two unlabelled individuals and
 * checks that one node is composedOf the packages and associated with files and the user.
 */
package org.jalsavex.pv.capture.integration;

import static org.jalsavex.pv.capture.CaptureFixture.ask;
import static org.junit.Assert.assertTrue;

import org.jalsavex.pv.capture.CaptureFixture;
import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.junit.Test;
import org.sbaresearch.owl.OwlApiFacade;

public class TimbusDioIntegratorTest {

	@Test
	public void localSystemIsComposedOfThePackagesAndAssociatedWithFilesAndUser() throws Exception {
		OwlApiFacade owl = CaptureFixture.captureAll();
		// unlabelled entities are found by their names
		owl.addIndividual("extra", ProcessEnvironmentModelHelper.OWL_PACKAGE);
		owl.addIndividual("notes.txt", ProcessEnvironmentModelHelper.OWL_DATAFILE);

		new TimbusDioIntegrator().integrate(owl);

		// Every check starts with this prefix, so each pattern needs a node labelled with its
		// machine.
		String node = "?n a dio:Node; rdfs:label ?machine; ";
		for (String pkg : new String[] { "bash", "libc6", "libc-bin", "dash" }) {
			assertTrue(pkg, ask(owl, node + "dio:composedOf [rdfs:label '" + pkg + "']"));
		}
		for (String entity : new String[] { "/etc/app.conf", "/home/alice/app/", "alice" }) {
			assertTrue(entity, ask(owl, node + "dio:association [rdfs:label '" + entity + "']"));
		}
		// The unlabelled individuals can only be matched by IRI, which the facade builds as
		// ontology IRI + "#" + name.
		assertTrue(ask(owl, node + "dio:composedOf ?extra; dio:association ?notes"
				+ " FILTER(strends(str(?extra), '#extra') && strends(str(?notes), '#notes.txt'))"));
	}
}
