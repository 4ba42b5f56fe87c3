/*
 * Groups the files of applications that run from below an allowed path. init has to run before
 * refine: it picks entries that start with the exe prefix followed by the allowed path. It then
 * records each such executable's parent directory, with a trailing separator, as a base directory.
 * refine strips the exe prefix and tags each file under a base directory with a "pa_<dir name>: "
 * marker. It then appends one marked entry for each base directory that was hit. Without init,
 * refine only strips prefixes.
 */
package org.jalsavex.pv.capture.refiners;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.hamcrest.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortableApplicationRefiner implements FileRefiner {
	private static final Logger LOG = LoggerFactory.getLogger(PortableApplicationRefiner.class);

	private String exePrefix = "exe: ";
	private String allowedPathPrefix = "/home/";
	/**
	 * Filled by init and read by refine; addAll appends, so repeated init calls accumulate
	 * directories.
	 */
	private List<String> baseDirectories = new ArrayList<String>();

	public PortableApplicationRefiner(String exePrefix, String allowedPathPrefix) {
		this.exePrefix = exePrefix;
		this.allowedPathPrefix = allowedPathPrefix;
	}

	@Override
	public List<String> refine(List<String> source) {
		return markFilesAndAddBaseDirectories(removeExePrefix(source), baseDirectories);
	}

	public void init(List<String> source) {
		final List<String> filtered = getExecutables(source);
		LOG.info("Executables found: " + filtered);
		baseDirectories.addAll(getBaseDirectories(filtered));
	}

	private List<String> removeExePrefix(List<String> source) {
		return Lambda.convert(source, new Converter<String, String>() {
			@Override
			public String convert(String s) {
				// replaceFirst treats exePrefix as a regular expression and replaces its first
				// occurrence; the default "exe: " has no special characters.
				return s.replaceFirst(exePrefix, "");
			}
		});
	}

	private List<String> getExecutables(List<String> source) {
		// With the defaults, "exe: /home/u/app/bin/run" is kept while "exe: /usr/bin/ls" is
		// dropped by the second filter.
		return Lambda.filter(Matchers.startsWith(exePrefix + allowedPathPrefix),
				Lambda.filter(Matchers.startsWith(exePrefix), source));
	}

	// prefixes files below a base directory with a marker and adds each used base directory once
	private List<String> markFilesAndAddBaseDirectories(List<String> source,
			List<String> baseDirectories) {
		final List<String> usedBaseDirectories = new ArrayList<String>();
		final List<String> files = Lambda.convert(source, new Converter<String, String>() {
			@Override
			public String convert(String s) {
				// Base directories are tried in list order and the first prefix match decides the
				// marker; the trailing separator stops "/home/u/app/" from matching
				// "/home/u/application".
				for (String baseDirectory : baseDirectories) {
					if (s.startsWith(baseDirectory)) {
						String markedBaseDirectory = prefixFilename(baseDirectory, baseDirectory);
						if (!usedBaseDirectories.contains(markedBaseDirectory)) {
							usedBaseDirectories.add(markedBaseDirectory);
						}
						// Example: base "/home/u/app/bin/" and file "/home/u/app/bin/lib.so" give
						// "pa_bin: /home/u/app/bin/lib.so", and the marked base "pa_bin:
						// /home/u/app/bin/" is recorded once.
						return prefixFilename(s, baseDirectory);
					}
				}

				return s;

			}
		});

		// ListUtils.union returns a new list with all refined files first, followed by the marked
		// base directories.
		return ListUtils.union(files, usedBaseDirectories);
	}

	private String prefixFilename(String filename, String baseDirectory) {
		// File.getName ignores the trailing separator, so "/home/u/app/bin/" yields "bin".
		return String.format("pa_%s: %s", new File(baseDirectory).getName(), filename);
	}

	private List<String> getBaseDirectories(List<String> executables) {
		return Lambda.convert(executables, new Converter<String, String>() {
			@Override
			public String convert(String s) {
				// Example: "exe: /home/u/app/bin/run" becomes "/home/u/app/bin/".
				return new File(s.replaceFirst(exePrefix, "")).getParent() + File.separator;
			}
		});
	}
}
