/*
 * Reads capture output files under dataDir and records what they describe in an OWL ontology
 * through OwlApiFacade. capture lists the strace logs, derives a process name from each log and
 * finds or creates that process individual. It then reads the process's packages, associated-files
 * and package-dependency files, each named "strace.log." plus the process plus a suffix.
 * Dependencies from all processes go into one multimap and are turned into depends links only
 * after the loop, once every package individual exists. Last come the operating system, a local
 * system node, and that node's environment variables and network settings, each read from a fixed
 * file in dataDir.
 */
package org.jalsavex.pv.capture.extractors;

import ch.lambdaj.Lambda;

import com.google.common.collect.TreeMultimap;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Matchers;
import org.jalsavex.pv.capture.Helper;
import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.jalsavex.pv.capture.integration.TimbusConsts;
import org.sbaresearch.owl.AnnotationNotFoundException;
import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.manchester.cs.owl.owlapi.OWL2DatatypeImpl;

public class StaticExtractor implements AutomatedCaptureModule {
	private static final Logger LOG = LoggerFactory.getLogger(StaticExtractor.class);

	public static final String POSTFIX_TOOL = " [tool]";
	public static final String PREFIX_OS_NAME = "os_name: ";
	
	/**
	 * Root directory for every file this class reads; set once through the factory.
	 */
	private final String dataDir;
	private final String prefixStrace = "strace.log.";
	private final String postfixPackages = "_packages";
	private final String postfixFilesAssociatedToPackages = "_associatedFiles";
	private final String postfixPackageDependencies = "_packageDependencies";
	private final String postfixSystemSettings = "systemSettings";
	private final String postfixEnvironmentVars = "environmentVars";
	private final String postfixNetworkSettings = "networkSettings";
	private final String straceSubDir = "strace";
	/**
	 * Process names seen so far; created in capture when unset, kept across calls, and passed
	 * whole to Helper.getProcessName.
	 */
	private List<String> processes;

	public static final String DEPENDS_STRING = "Depends:";
	/**
	 * Distinct from DEPENDS_STRING because a "|Depends:" line does not start with "Depends:", so
	 * recordDependencies needs both checks.
	 */
	public static final String DEPENDS_COMPLEX_STRING = "|Depends:";

	@Inject
	public StaticExtractor(@Assisted("dataDir") String dataDir) {
		super();
		this.dataDir = dataDir;
	}

	@Override
	public void capture(OwlApiFacade owl) throws IOException, ProcessExecutionException, ProcessExtractionException {
		// TreeMultimap keeps keys and values sorted and drops duplicate pairs, so a dependency
		// reported by two processes is kept once.
		TreeMultimap<String, String> dependencies = TreeMultimap.create();
		LOG.debug("Capturing...");
		List<File> straceLogs = Helper.getStraceLogs(Paths.get(dataDir, straceSubDir).toString(), prefixStrace);

		// Keeps a list given through setProcesses; otherwise starts an empty one.
		if (processes == null) {
			processes = new ArrayList<>();
		}
		for (File file : straceLogs) {
			String process = Helper.getProcessNameFromStraceFilename(file);
			if (!processes.contains(process)) {
				processes.add(process);
			}
			String processName = Helper.getProcessName(process, processes);
			LOG.debug("..." + process);
			OWLNamedIndividual processIndiv;

			// An existing individual with this label is reused, so a process seen again, or on a
			// later run over the same ontology, is not added twice.
			if (owl.containsIndividualByLabel(processName)) {
				try {
					processIndiv = owl.getIndividualByLabel(processName);
				} catch (OwlElementNotFoundException e) {
					throw new ProcessExtractionException(e);
				}
			} else {
				processIndiv = owl.addIndividualByLabel(processName, ProcessEnvironmentModelHelper.encodeName(processName),
						ProcessEnvironmentModelHelper.OWL_PROCESS);
			}

			capturePackages(owl, process, processIndiv);
			captureFilesAssociatedToPackages(owl, process, processIndiv);
			// Only collected here, because a target package may appear in a later process's files
			// and must exist before it can be linked.
			dependencies.putAll(recordDependencies(owl, process, processIndiv));
		}

		// resolve package dependencies
		LOG.debug("Resolving dependencies...");
		// Copied into a list so it can be sorted, which fixes the order in which links are added
		// and logged.
		ArrayList<OWLNamedIndividual> individualsByClass = new ArrayList<OWLNamedIndividual>(
				owl.getIndividualsByClass(IRI.create(ProcessEnvironmentModelHelper.OWL_PACKAGE)));
		Collections.sort(individualsByClass);

		int packageDependencyCounter = 0;
		for (OWLNamedIndividual sourceIndividual : individualsByClass) {
			// Dependencies are keyed by raw package names, which the label holds; encodeName drops
			// characters from the IRI, e.g. "libstdc++6" becomes "libstdc6".
			String sourcePackageName;
			try {
				sourcePackageName = owl.getLabel(sourceIndividual);
			} catch (AnnotationNotFoundException e) {
				// Unlabelled packages are named by their IRI fragment, as in ModelUtils.
				sourcePackageName = sourceIndividual.getIRI().getFragment();
			}
			// Packages with no dependency entries are only logged.
			if (dependencies.containsKey(sourcePackageName)) {
				Set<String> targets = dependencies.get(sourcePackageName);
				for (String targetPackageName : targets) {
					// A target string is matched against either an IRI or a label, so it resolves
					// whether or not it survived encoding unchanged.
					if (owl.containsIndividualByIRIOrLabel(targetPackageName)) {
						try {
							OWLNamedIndividual targetPackage = owl.getIndividualByIRIOrLabel(targetPackageName);
							owl.addObjectProperty(sourceIndividual,
									ProcessEnvironmentModelHelper.OWL_CUDF_DEPENDS, targetPackage);
							LOG.debug("Added package dependency between " + sourceIndividual.getIRI() + " AND "
									+ targetPackage.getIRI());
							packageDependencyCounter++;
						} catch (OwlElementNotFoundException e) {
							LOG.error(e.getMessage());
						}
					} else {
						LOG.debug("Unable to resolve package target " + targetPackageName
								+ " for source dependency " + sourcePackageName);
					}
				}
			} else {
				LOG.debug("Unable to resolve source package " + sourcePackageName);
			}
		}

		LOG.info("Added a total of " + packageDependencyCounter + " inter-package depedencies.");
		
		// add environment

		// operating system info
		captureOperatingSystem(owl);

		// The local system node receives the environment and network data below.
		OWLNamedIndividual localSystem = owl.addIndividual(ProcessEnvironmentModelHelper.LOCAL_SYSTEM,
				TimbusConsts.nodeIRI);
		
		// environment variables info
		captureEnvironmentVars(owl, localSystem);

		// network settings info
		captureNetworkSettings(owl, localSystem);
	}

	/**
	 * Uses the first line of systemSettings starting with "os_name: ", so "os_name: Debian" gives
	 * "Debian". With no such line, the os.name of the running JVM is used.
	 */
	private void captureOperatingSystem(OwlApiFacade owl) throws IOException, ProcessExecutionException {
		List<String> lines = Files.readAllLines(Paths.get(dataDir, postfixSystemSettings), StandardCharsets.UTF_8);
		List<String> values = Lambda.select(lines,
				Lambda.having(Lambda.on(String.class), Matchers.startsWith(PREFIX_OS_NAME)));
		String osName = System.getProperty("os.name");
		if (values.size() > 0 && !values.get(0).isEmpty()) {
			osName = values.get(0).replace(PREFIX_OS_NAME, "");
		}
		// Uses this class's encodeName, not ProcessEnvironmentModelHelper.encodeName as for
		// process individuals.
		owl.addIndividualByLabel(osName, encodeName(osName),
				ProcessEnvironmentModelHelper.OWL_OSNAME);
	}
	
	/**
	 * Joins the file's lines with newlines into one string literal on the local system;
	 * captureNetworkSettings does the same for networkSettings.
	 */
	private void captureEnvironmentVars(OwlApiFacade owl, OWLNamedIndividual localSystem) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dataDir, postfixEnvironmentVars), StandardCharsets.UTF_8);
		String environmentVars = StringUtils.join(lines, "\n");
		owl.addDataProperty(localSystem, ProcessEnvironmentModelHelper.OWL_PMF_ENVIRONMENT_VARS,
				owl.getOWLLiteralString(environmentVars));
	}

	private void captureNetworkSettings(OwlApiFacade owl, OWLNamedIndividual localSystem) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dataDir, postfixNetworkSettings), StandardCharsets.UTF_8);
		String networkSettings = StringUtils.join(lines, "\n");
		owl.addDataProperty(localSystem, ProcessEnvironmentModelHelper.OWL_PMF_NETWORK_SETTINGS,
				owl.getOWLLiteralString(networkSettings));
	}

	/**
	 * Parses sections split by "----": each section's first line is the source package, and each
	 * later line starting with "Depends:" or "|Depends:" adds one target. For example
	 * "foo\nDepends: bar\n|Depends: baz" maps foo to bar and baz. processIndiv and owl are not
	 * used here.
	 */
	private TreeMultimap<String, String> recordDependencies(OwlApiFacade owl, String process,
			OWLNamedIndividual processIndiv) throws IOException {
		TreeMultimap<String, String> result = TreeMultimap.create();
		Path path = Paths.get(dataDir, prefixStrace + process + postfixPackageDependencies);

		// Reads with the platform default charset, unlike the UTF-8 reads elsewhere in this class.
		String fileContent = FileUtils.readFileToString(path.toFile());
		String[] sections = fileContent.trim().split("----");
		for (String section : sections) {
			// A separator at the start of the trimmed text yields an empty first section, which is
			// skipped here.
			if (StringUtils.isBlank(section))
				continue;
			section = section.trim();
			String[] lines = section.split("\n");

			// entry in first line is package name
			String sourcePackageName = lines[0];

			// track all dependencies for the current package
			for (int i = 1; i < lines.length; i++) {
				// Trimming first lets marker lines carry leading indentation.
				String rawLine = lines[i].trim();
				if (rawLine.startsWith(DEPENDS_STRING)) {
					String targetPackageName = rawLine.substring(DEPENDS_STRING.length()).trim();
					result.put(sourcePackageName, targetPackageName);
				} else if (rawLine.startsWith(DEPENDS_COMPLEX_STRING)) {
					String targetPackageName = rawLine.substring(DEPENDS_COMPLEX_STRING.length()).trim();
					result.put(sourcePackageName, targetPackageName);
				}
			}
		}
		return result;
	}

	/**
	 * Each line is "package: file". The file individual must already exist under that label;
	 * otherwise the error is logged and the line skipped, though a package created for it stays.
	 * Lines starting with ":" have no package and are skipped silently.
	 */
	private void captureFilesAssociatedToPackages(OwlApiFacade owl, String process,
			OWLNamedIndividual processIndiv) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dataDir, prefixStrace + process + postfixFilesAssociatedToPackages),
				StandardCharsets.UTF_8);
		LOG.info(lines.size() + " associated files found.");

		for (String line : lines) {
			if (line.trim().startsWith(":")) {
				continue;
			}
			// Only the first two colon-separated fields are used, e.g. "libc6: /lib/x.so" gives
			// package "libc6" and file "/lib/x.so".
			String[] split = line.split(":");
			if (split.length < 2) {
				LOG.error("Invalid package: " + line);
				continue;
			}
			String packageName = split[0].trim();
			String fileName = split[1].trim();
			try {
				OWLNamedIndividual packageIndiv;
				// package
				if (owl.containsIndividualByLabel(packageName)) {
					packageIndiv = owl.getIndividualByLabel(packageName);
				} else {
					packageIndiv = owl.addIndividualByLabel(packageName, encodeName(packageName),
							ProcessEnvironmentModelHelper.OWL_PACKAGE);
				}
				// file
				OWLNamedIndividual fileIndiv = owl.getIndividualByLabel(fileName);
				// property
				owl.addObjectProperty(fileIndiv, ProcessEnvironmentModelHelper.OWL_ASSOCIATION,
						packageIndiv);
			} catch (OwlElementNotFoundException e) {
				LOG.error(e.getMessage());
			}
		}
	}

	/**
	 * Each line is "name, version, filename", where the last two may be missing and become empty
	 * strings. A name ending in " [tool]" marks a tool, and an ":arch" suffix is dropped, so
	 * "libc6:amd64 [tool], 2.19" yields package "libc6", tool, version "2.19".
	 */
	private void capturePackages(OwlApiFacade owl, String process, OWLNamedIndividual processIndiv) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dataDir, prefixStrace + process + postfixPackages),
				StandardCharsets.UTF_8);
		LOG.info(lines.size() + " packages found.");

		for (String line : lines) {
			String[] packageInfo = line.split(",");
			String version = packageInfo.length > 1 ? packageInfo[1].trim() : "";
			String filename = packageInfo.length > 2 ? packageInfo[2].trim() : "";
			line = packageInfo[0].trim();

			boolean isTool = line.endsWith(POSTFIX_TOOL);
			String packageName = isTool ? line.replace(POSTFIX_TOOL, "") : line;
			packageName = removeArchitectureInfo(packageName);
			OWLNamedIndividual indiv;
			// package
			if (owl.containsIndividualByLabel(packageName)) {
				try {
					indiv = owl.getIndividualByLabel(packageName);
				} catch (OwlElementNotFoundException e) {
					LOG.error(e.getMessage());
					continue;
				}
			} else {
				indiv = owl.addIndividualByLabel(packageName, encodeName(packageName),
						ProcessEnvironmentModelHelper.OWL_PACKAGE);
				owl.addDataProperty(indiv, ProcessEnvironmentModelHelper.OWL_CUDF_HAS_VERSION,
						owl.getOWLLiteral(version, OWL2DatatypeImpl.getDatatype(OWL2Datatype.XSD_STRING)));
				owl.addDataProperty(indiv, ProcessEnvironmentModelHelper.OWL_CUDF_HAS_NAME,
						owl.getOWLLiteral(packageName, OWL2DatatypeImpl.getDatatype(OWL2Datatype.XSD_STRING)));
				owl.addDataProperty(indiv, ProcessEnvironmentModelHelper.OWL_PMF_FILENAME,
						owl.getOWLLiteral(filename, OWL2DatatypeImpl.getDatatype(OWL2Datatype.XSD_STRING)));
			}

			// property
			if (indiv != null) {
				owl.addObjectProperty(processIndiv, ProcessEnvironmentModelHelper.OWL_ACCESSES, indiv);
				if (isTool) {
					owl.addComment(indiv, "Tool");
				}
			}
		}
	}

	/**
	 * Cuts at the last colon only: "libc6:amd64" gives "libc6", and "a:b:c" gives "a:b".
	 */
	private String removeArchitectureInfo(String packageName) {
		if (packageName.contains(":")) {
			return packageName.substring(0, packageName.lastIndexOf(":"));
		} else {
			return packageName;
		}
	}

	/**
	 * Strips spaces and double quotes from both ends, then removes every character outside
	 * [A-Za-z0-9_], so " \"my-pkg\" " becomes "mypkg". After that only word characters remain,
	 * which URL encoding leaves as they are; distinct names can therefore share a result.
	 */
	private String encodeName(String line) throws UnsupportedEncodingException {
		return URLEncoder.encode(StringUtils.strip(line, " \"").replaceAll("\\W", ""), "UTF-8");
	}

	/**
	 * capture appends newly seen process names to the list passed in here.
	 */
	public void setProcesses(List<String> processes) {
		this.processes = processes;
	}
}
