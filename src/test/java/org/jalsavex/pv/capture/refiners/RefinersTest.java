/*
 * RefinersTest checks the blacklist and portable-application refiners on plain path strings.
 */
package org.jalsavex.pv.capture.refiners;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RefinersTest {

	@Test
	public void blacklistDropsEveryPathStartingWithAnEntry() {
		List<String> files = Arrays.asList("/etc/hosts", "/etc/hosts.allow", "/etc/hostname", "/proc/1/maps",
				"/var/proc/x", "cfg: /etc/passwd");
		// Entries match as string prefixes at the start only. "/etc/hosts.allow" is dropped, but
		// "/var/proc/x" and the "cfg: " line are kept.
		assertEquals(Arrays.asList("/etc/hostname", "/var/proc/x", "cfg: /etc/passwd"),
				new BlacklistRefiner(BlacklistRefiner.getDefaultBlacklist()).refine(files));
	}

	@Test
	public void portableApplicationMarksFilesBelowTheDirectoryOfAnExecutableInHome() {
		PortableApplicationRefiner refiner = new PortableApplicationRefiner("exe: ", "/home/");
		// init sees "exe: " entries below "/home/" and learns the directory /home/alice/app/.
		// /usr/bin/ls is outside /home/ and yields none.
		refiner.init(Arrays.asList("exe: /home/alice/app/run", "exe: /usr/bin/ls", "/home/alice/app/data.txt"));

		// Paths below a learned directory get "pa_app: ". "/home/alice/application/y" does not,
		// since the prefix match includes the trailing slash. "exe: " is stripped, and the
		// directory itself is added at the end.
		assertEquals(Arrays.asList("pa_app: /home/alice/app/run", "pa_app: /home/alice/app/lib/x.so",
				"/home/alice/application/y", "/usr/bin/ls", "pa_app: /home/alice/app/"),
				refiner.refine(Arrays.asList("exe: /home/alice/app/run", "/home/alice/app/lib/x.so",
						"/home/alice/application/y", "exe: /usr/bin/ls")));
	}

	@Test
	public void portableApplicationWithoutInitOnlyStripsTheExePrefix() {
		// Without init, no directory is known, so refine only removes "exe: ".
		assertEquals(Arrays.asList("/home/alice/app/run", "/etc/app.conf"),
				new PortableApplicationRefiner("exe: ", "/home/").refine(
						Arrays.asList("exe: /home/alice/app/run", "/etc/app.conf")));
	}
}
