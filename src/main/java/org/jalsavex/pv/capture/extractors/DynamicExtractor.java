/*
 * Runs an external capture script, then reads the per-process trace logs it leaves in the data
 * directory and records processes, business processes, accessed files, portable applications, the
 * user name and remote services as individuals and relations in an OWL ontology through
 * OwlApiFacade. capture drives the whole run. It first walks the process tree from the first log
 * to fill the process list and the process-to-business-process maps. It then feeds every process's
 * file list to the portable application refiner. Next it writes each process's individuals,
 * caching service lines on the way, and it emits remote services last. The processes list, the
 * services map and the refiner are instance state that each capture call rebuilds and that the
 * private helpers read.
 */
package org.jalsavex.pv.capture.extractors;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;
import ch.lambdaj.function.matcher.Predicate;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Description;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.core.IsNot;
import org.jalsavex.pv.capture.Helper;
import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.jalsavex.pv.capture.refiners.BlacklistRefiner;
import org.jalsavex.pv.capture.refiners.PortableApplicationRefiner;
import org.sbaresearch.owl.AnnotationNotFoundException;
import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.vocab.Namespaces;
import org.semanticweb.owlapi.vocab.OWL2Datatype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.manchester.cs.owl.owlapi.OWL2DatatypeImpl;

/**
 * One instance holds the results of its latest capture run: processes and services are reassigned
 * on every capture call and are null until the first one.
 */
public class DynamicExtractor implements AutomatedCaptureModule {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicExtractor.class);

    /**
     * Line prefixes in a files log: "cfg: " lines become configuration files, "missing:" lines are
     * skipped, and the exe prefix is handed to the portable application refiner.
     */
    public final static String PREFIX_CFG_FILES = "cfg: ";
    public final static String PREFIX_EXE_FILES = "exe: ";
    public final static String PREFIX_MISSING_FILES = "missing:";
    /**
     * Prefix of the user name line in the systemSettings file; the rest of that line is the name.
     */
    private final static String PREFIX_USERNAME = "username: ";
    /**
     * Portable application lines look like "pa_<name>: <path>", e.g. "pa_tool: /home/u/tool.bin"
     * yields name "tool" and path "/home/u/tool.bin".
     */
    private final static String PREFIX_PORTABLE_APP = "pa_";

    /**
     * Per-process logs are named dataDir/strace.log.<process><postfix>, e.g. process "p" has
     * children in "strace.log.p_proc" and files in "strace.log.p_files".
     */
    private final static String prefixStrace = "strace.log.";
    private final static String postfixProcess = "_proc";
    /**
     * Read directly from dataDir, without the strace prefix or a process name.
     */
    private final static String postfixSystemSettings = "systemSettings";
    private final static String postfixFiles = "_files";
    private final static String postfixServices = "_services";
    private final static String postfixExecutables = "_exec";
    /**
     * Subdirectory of dataDir from which Helper.getStraceLogs lists the trace logs, one per
     * process.
     */
    private final static String straceSubDir = "strace";

    /**
     * Rebuilt in each capture call, initialised with the file lists of all processes, and then
     * used by captureFiles to refine each process's files.
     */
    private PortableApplicationRefiner portableApplicationRefiner;

    private final String captureScript;
    private final String captureScriptArguments;
    private final String dataDir;
    private final boolean skipTracing;
    private final boolean skipProcessing;
    private final boolean limitedLogging;
    private final boolean recursivelyResolvePackages;

    /**
     * Process names in depth-first discovery order from updateProcessMap; a business process is
     * named "process_<index in this list>" and the list is passed to Helper.getProcessName.
     */
    private List<String> processes;
    /**
     * Maps each raw service log line to the set of processes whose services log contained it;
     * filled by cacheRemoteServices and read by captureRemoteServices.
     */
    private Map<String, Set<String>> services;

    /**
     * Constructor
     *
     * @param captureScript              The path to the capture script
     * @param captureScriptArguments     Start up arguments for the capture script
     * @param dataDir                    The path to the data directory where all strace, file, ... files are stored
     * @param skipTracing                Flag that indicates whether to skip the tracing phase
     * @param skipProcessing             Flag that indicates whether to skip the processing phase
     * @param limitedLogging             Flag that indicates whether to log less
     * @param recursivelyResolvePackages Flag that activates the recursive resolving of packages
     */
    @Inject
    public DynamicExtractor(@Assisted("captureScript") String captureScript,
                            @Assisted("captureScriptArguments") String captureScriptArguments,
                            @Assisted("dataDir") String dataDir,
                            @Assisted("skipTracing") boolean skipTracing,
                            @Assisted("skipProcessing") boolean skipProcessing,
                            @Assisted("limitedLogging") boolean limitedLogging,
                            @Assisted("recursivelyResolvePackages") boolean recursivelyResolvePackages) {
        this.captureScript = captureScript;
        this.captureScriptArguments = captureScriptArguments;
        this.dataDir = dataDir;
        this.skipTracing = skipTracing;
        this.skipProcessing = skipProcessing;
        this.limitedLogging = limitedLogging;
        this.recursivelyResolvePackages = recursivelyResolvePackages;
    }

    @Override
    public void capture(OwlApiFacade owl) throws IOException, ProcessExecutionException, ProcessExtractionException {
        LOG.debug("Capturing...");

        // Builds the script command line, e.g. arguments "x", dataDir "/d" and skipTracing give
        // [script, -s, x, -d, /d, -t]; a blank argument string or data directory leaves its option
        // out.
        ArrayList<String> commandArguments = new ArrayList<>();
        commandArguments.add(captureScript);
        if (StringUtils.isNotBlank(captureScriptArguments)) {
            commandArguments.add("-s");
            commandArguments.add(captureScriptArguments);
        }
        if (StringUtils.isNotBlank(dataDir)) {
            commandArguments.add("-d");
            commandArguments.add(dataDir);
        }
        if (skipTracing) {
            commandArguments.add("-t");
        }
        if (skipProcessing) {
            commandArguments.add("-p");
        }
        if (limitedLogging) {
            commandArguments.add("-l");
        }
        if (recursivelyResolvePackages) {
            commandArguments.add("-r");
        }

        // The script runs before the log listing so that the logs it writes under dataDir/strace
        // are the ones read next.
        Helper.execute(commandArguments.toArray(new String[commandArguments.size()]));
        List<File> straceLogs = Helper.getStraceLogs(Paths.get(dataDir, straceSubDir).toString(), prefixStrace);
        portableApplicationRefiner = new PortableApplicationRefiner(PREFIX_EXE_FILES, "/home/");

        Map<String, String> process2businessProcessMap = new HashMap<>();
        Map<String, String> businessProcessParentsMap = new HashMap<>();
        // Reset before createProcessMap because updateProcessMap only appends; a reused instance
        // would otherwise shift the "process_<index>" numbering.
        processes = new ArrayList<>();
        createProcessMap(straceLogs, process2businessProcessMap, businessProcessParentsMap);
        // All processes' files go into the refiner before the second loop starts, so refining one
        // process's files can draw on what was seen for every process.
        for (File file : straceLogs) {
            String process = Helper.getProcessNameFromStraceFilename(file);
            initRefiner(process, portableApplicationRefiner);
        }
        services = new HashMap<>();

        for (File file : straceLogs) {
            String process = Helper.getProcessNameFromStraceFilename(file);
            LOG.debug("..." + process);

            String processName = Helper.getProcessName(process, processes);
            // The individual's name is the encoded Helper.getProcessName result;
            // addAccessedRelation later finds it again by that same encoded name.
            OWLNamedIndividual processIndiv = owl.addIndividualByLabel(processName, ProcessEnvironmentModelHelper.encodeName(processName), ProcessEnvironmentModelHelper.OWL_PROCESS);
            captureProcesses(owl, process, processIndiv);
            // Business process naming depends on the processes list and the maps filled by
            // createProcessMap above.
            captureBusinessProcesses(owl, process2businessProcessMap, businessProcessParentsMap, process, processIndiv);
            captureFiles(owl, process, processIndiv);
            cacheRemoteServices(process);
            captureUsername(owl);
        }
        // Runs after the loop so that services holds the service lines of every process before any
        // service individual is created.
        captureRemoteServices(owl);
    }

    /**
     * Returns the list field itself, in discovery order; null before capture has run.
     */
    public List<String> getProcesses() {
        return processes;
    }

    /**
     * Treats the first log returned by Helper.getStraceLogs as the root and recursively follows
     * child lists from there; an empty log list makes get(0) throw IndexOutOfBoundsException.
     */
    private void createProcessMap(List<File> straceLogs, Map<String, String> process2businessProcessMap, Map<String, String> businessProcessParentsMap) throws IOException, ProcessExecutionException {
        final String root = Helper.getProcessNameFromStraceFilename(straceLogs.get(0));
        updateProcessMap(process2businessProcessMap, businessProcessParentsMap, root, null);

        // check if all straceLogs have been parsed.
        if (process2businessProcessMap.size() != straceLogs.size()) {
            // The counts differ when some logs are not reachable from the root through child
            // lists, or when reached children have no log of their own.
            LOG.error("Mismatching number of expected and found processes. Please check if your data directory contains obsolete or unrelated logs.");
            // Lists the logs whose process appears neither as a key nor as a business process
            // value in the map.
            LOG.info("Missing processes: " +
                    StringUtils.join(
                            Lambda.convert(Lambda.filter(new Predicate<File>() {
                                @Override
                                public boolean apply(File straceLog) {
                                    String process = Helper.getProcessNameFromStraceFilename(straceLog);
                                    return !(process2businessProcessMap.containsKey(process) || process2businessProcessMap.containsValue(process));
                                }
                            }, straceLogs), new Converter<File, String>() {
                                @Override
                                public String convert(File s) {
                                    return Helper.getProcessNameFromStraceFilename(s);
                                }
                            }), ", "));
        }
    }

    /**
     * All processes mapped to the same business process share one individual, "process_<index of
     * the business process>", e.g. index 2 gives "process_2"; it is created on the first call for
     * that business process and reused afterwards.
     */
    private void captureBusinessProcesses(OwlApiFacade owl, Map<String, String> process2businessProcessMap, Map<String, String> businessProcessParentsMap, String process, OWLNamedIndividual processIndiv) throws IOException, ProcessExecutionException, ProcessExtractionException {
        String businessProcess = process2businessProcessMap.get(process);
        String businessProcessName = "process_" + processes.indexOf(businessProcess);

        OWLNamedIndividual businessProcessIndiv;
        try {
            String indivName = ProcessEnvironmentModelHelper.encodeName(businessProcessName);
            businessProcessIndiv = owl.containsIndividual(indivName) ? owl.getIndividual(indivName) : owl.addIndividualByLabel(businessProcessName, indivName, ProcessEnvironmentModelHelper.OWL_BUSINESS_PROCESS);
        } catch (OwlElementNotFoundException e) {
            throw new ProcessExecutionException(e);
        }

        String label;
        try {
            // The current label already holds any executables added by earlier processes of this
            // business process; on first creation it is the generated name, e.g. "process_2".
            label = owl.getLabel(businessProcessIndiv);
        } catch (AnnotationNotFoundException e) {
            throw new ProcessExtractionException(e);
        }

        List<String> executableStrings = getExecutables(process);

        List<String> arguments = new ArrayList<>();
        List<String> executables = new ArrayList<>();

        for (String executable : executableStrings) {
            // Each executable line must contain ", [" or substring throws; e.g. /bin/ls, ["ls",
            // "-l"] gives file "/bin/ls", then splitting the bracket part on commas and stripping
            // quotes, brackets, commas and spaces gives the argument entry "/bin/ls: ls -l".
            int argumentStartIndex = executable.indexOf(", [");
            String executableFile = executable.substring(0, argumentStartIndex);
            executables.add(executableFile);
            arguments.add(executableFile + ": " + StringUtils.join(Lambda.convert(StringUtils.split(executable.substring(argumentStartIndex + 2), ","), new Converter<String, String>() {
                @Override
                public String convert(String s) {
                    return StringUtils.strip(s, ", \"[]");
                }
            }), " "));
        }

        // Keeps earlier label content first, so the label grows across calls, e.g. "process_2"
        // plus "/bin/b" becomes "process_2, /bin/b" after the old labels are deleted and the
        // joined one is added.
        if (!label.isEmpty()) {
            executables.add(0, label);
        }

        String processLabel = StringUtils.join(executables, ", ");
        owl.deleteLabels(businessProcessIndiv);
        owl.addLabel(businessProcessIndiv, processLabel);

        // One comment line per executable with its arguments; nothing is added when this process
        // ran no executables that survived the blacklist.
        String comment = StringUtils.join(arguments, "\n");
        if (!comment.isEmpty()) {
            owl.addComment(businessProcessIndiv, comment);
        }
        owl.addObjectProperty(businessProcessIndiv, ProcessEnvironmentModelHelper.OWL_ACCESSES, processIndiv);

        // The parent recorded for the business process is the business process of its parent
        // process; the root has null and gets no triggers relation.
        String parent = businessProcessParentsMap.get(businessProcess);
        if (parent != null && !parent.equals(businessProcess)) {
            addRelationToParentBusinessProcess(owl, parent, businessProcessIndiv);
        }
    }

    /**
     * A process opens a new business process when it is the root or ran at least one
     * non-blacklisted executable; otherwise it joins its parent's business process, which is
     * passed down to its children. E.g. root R maps to R, child C without executables maps to R,
     * and grandchild G with executables maps to G with recorded parent R. A process listed twice
     * is appended again, and indexOf returns its first position.
     */
    private void updateProcessMap(Map<String, String> process2businessProcessMap, Map<String, String> businessProcessParentsMap, String process, String parent) throws IOException {
        String nextParent = process;
        if (parent == null || startsExecutables(process)) {
            process2businessProcessMap.put(process, process);
        } else {
            process2businessProcessMap.put(process, parent);
            nextParent = parent;
        }

        businessProcessParentsMap.put(process, parent);
        processes.add(process);
        for (String child : getProcesses(process)) {
            updateProcessMap(process2businessProcessMap, businessProcessParentsMap, child, nextParent);
        }
    }

    /**
     * Looks up the parent's "process_<index>" individual, so the parent's business process must
     * already have been created by an earlier captureBusinessProcesses call; a failed lookup is
     * rethrown as ProcessExecutionException.
     */
    private void addRelationToParentBusinessProcess(OwlApiFacade owl, String parent, OWLNamedIndividual businessProcessIndiv) throws ProcessExecutionException {
        if (parent == null) return;
        OWLNamedIndividual parentIndiv;
        try {
            parentIndiv = owl.getIndividual("process_" + processes.indexOf(parent));
        } catch (OwlElementNotFoundException e) {
            LOG.error("parent not found.");
            throw new ProcessExecutionException(e);
        }
        LOG.info("adding trigger");
        owl.addObjectProperty(parentIndiv, ProcessEnvironmentModelHelper.OWL_TRIGGERS, businessProcessIndiv);
    }

    /**
     * Re-reads the blacklist and the exec log on every call; no results are cached.
     */
    private boolean startsExecutables(String process) throws IOException {
        return !getExecutables(process).isEmpty();
    }

    private List<String> getExecutables(String process) throws IOException {
        // try to read the custom blacklist first, if that fails use the default one.
        File file = new File("blacklist_executables.txt");
        // blacklist_executables.txt is resolved against the working directory; if it is absent or
        // empty, the default list is used.
        List<String> blackList = file.exists() ? FileUtils.readLines(file) : new ArrayList<String>();
        blackList = blackList.isEmpty() ? getDefaultBlacklistExecutables() : blackList;

        List<String> executables = safeRead(Paths.get(dataDir, prefixStrace + process + postfixExecutables));
        // Strips surrounding quotes and spaces from each line before it is matched against the
        // blacklist.
        executables = Lambda.convert(executables, new Converter<String, String>() {
            @Override
            public String convert(String s) {
                return StringUtils.strip(s, "\" ");
            }
        });

        final List<String> finalBlackList = blackList;
        // Keeps only lines that start with none of the blacklist entries; the match is a plain
        // prefix test, so "/bin/sh" also drops "/bin/sha256sum".
        return Lambda.filter(IsNot.not(new TypeSafeMatcher<String>() {
            @Override
            protected boolean matchesSafely(String item) {
                for (String blackListItem : finalBlackList) {
                    if (item.startsWith(blackListItem)) {
                        LOG.info(item + " is ignored.");
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("reference list contains a string that starts with this value");
            }
        }), executables);
    }

    /**
     * Builds a new mutable list, an anonymous ArrayList subclass, on each call.
     */
    private List<String> getDefaultBlacklistExecutables() {
        return new ArrayList<String>() {{
            add("/usr/bin/dirname");
            add("/usr/bin/xargs");
            add("/usr/bin/xargs");
            add("/usr/bin/readlink");
            add("/bin/readlink");
            add("/sbin/readlink");
            add("/usr/sbin/readlink");
            add("/usr/local/bin/readlink");
            add("/usr/local/sbin/readlink");
            add("/usr/lib/lightdm/lightdm/readlink");
            add("/bin/sh");
            add("/bin/uname");
        }};
    }

    /**
     * Reads the child process list of a process, one child name per line.
     */
    private List<String> getProcesses(String process) throws IOException {
        return safeRead(Paths.get(dataDir, prefixStrace + process + postfixProcess));
    }

    /**
     * A missing log only logs an error and yields an empty list, so a process without that log is
     * treated as having no such data; other read failures still throw IOException.
     */
    private List<String> safeRead(Path path) throws IOException {
        if (!path.toFile().exists()) {
            LOG.error("Unable to read log file: " + path.toFile().getAbsolutePath());
            return new ArrayList<>();
        }
        return Files.readAllLines(path, StandardCharsets.UTF_8);
    }

    private void captureProcesses(OwlApiFacade owl, String process, OWLNamedIndividual processIndiv) throws IOException {
        // Each child gets a process individual and a triggers relation from this process, even if
        // the child's own log is handled later in the loop.
        List<String> childProcesses = safeRead(Paths.get(dataDir, prefixStrace + process + postfixProcess));
        for (String childProcess : childProcesses) {
            String processName = Helper.getProcessName(childProcess, processes);
            OWLNamedIndividual processChildIndiv = owl.addIndividualByLabel(processName, ProcessEnvironmentModelHelper.encodeName(processName), ProcessEnvironmentModelHelper.OWL_PROCESS);
            owl.addObjectProperty(processIndiv, ProcessEnvironmentModelHelper.OWL_TRIGGERS, processChildIndiv);
        }
    }

    private void captureUsername(OwlApiFacade owl) throws IOException {
        List<String> lines = safeRead(Paths.get(dataDir, postfixSystemSettings));
        // The first line starting with the username prefix supplies the name, e.g. "username: x"
        // gives "x"; with no such line, the JVM's user.name property is used.
        List<String> values = Lambda.select(lines, Lambda.having(Lambda.on(String.class), Matchers.startsWith(PREFIX_USERNAME)));
        String username = System.getProperty("user.name");
        if (values.size() > 0 && !values.get(0).isEmpty()) {
            username = values.get(0).replace(PREFIX_USERNAME, "");
        }
        owl.addIndividualByLabel(username, ProcessEnvironmentModelHelper.encodeName(username), ProcessEnvironmentModelHelper.OWL_USERNAME);
    }

    private void initRefiner(String process, PortableApplicationRefiner portableApplicationRefiner) throws IOException, ProcessExtractionException {
        // Reads the same files log that captureFiles later reads for this process.
        List<String> files = safeRead(Paths.get(dataDir, prefixStrace + process + postfixFiles));
        portableApplicationRefiner.init(files);
    }

    private void captureFiles(OwlApiFacade owl, String process, OWLNamedIndividual processIndiv) throws IOException, ProcessExtractionException {
        List<String> files = safeRead(Paths.get(dataDir, prefixStrace + process + postfixFiles));
        LOG.info(files.size() + " files found.");
        // try to read the custom blacklist first, if that fails use the default one.
        File file = new File("blacklist.txt");
        // blacklist.txt is resolved against the working directory; if it is absent or empty,
        // BlacklistRefiner's default list is used.
        List<String> blacklist = file.exists() ? FileUtils.readLines(file) : new ArrayList<String>();
        blacklist = blacklist.isEmpty() ? BlacklistRefiner.getDefaultBlacklist() : blacklist;

        // Apply specific refiners to list of files
        files = new BlacklistRefiner(blacklist).refine(files);
        // Runs after the blacklist so the portable application refiner only sees files that are
        // not blacklisted.
        files = portableApplicationRefiner.refine(files);

        for (String line : files) {
            String portableAppName = "";
            // Lines without a recognised prefix stay data files; configuration lines switch the
            // class, and portable application lines keep the data file class but also record an
            // application name.
            String className = ProcessEnvironmentModelHelper.OWL_DATAFILE;

            if (line.startsWith(PREFIX_CFG_FILES)) {
                line = line.replaceFirst(PREFIX_CFG_FILES, "");
                className = ProcessEnvironmentModelHelper.OWL_CONFIGFILE;
            } else if (line.startsWith(PREFIX_MISSING_FILES)) {
                LOG.info("Ignoring missing file: " + line);
                continue;
            } else if (line.startsWith(PREFIX_PORTABLE_APP)) {
                line = line.replaceFirst(PREFIX_PORTABLE_APP, "");
                // Name is the text before the first colon; skipping the colon and the following
                // space leaves the path.
                portableAppName = line.substring(0, line.indexOf(":"));
                line = line.substring(line.indexOf(":") + 2);
            }

            // The file individual is labelled with the full path, and its rdfs visLabel annotation
            // is the bare file name, e.g. "/etc/app/x.conf" gives "x.conf".
            OWLNamedIndividual indiv = owl.addIndividualByLabel(line, ProcessEnvironmentModelHelper.encodeName(line), className);
            owl.addAnnotation(new File(line).getName(), indiv, IRI.create(Namespaces.RDFS + "visLabel"));
            owl.addObjectProperty(processIndiv, ProcessEnvironmentModelHelper.OWL_ACCESSES, indiv);

            // A portable application is looked up by label and created as system software on first
            // sight; it is composed of the file and accessed by the process.
            if (!portableAppName.isEmpty()) {
                OWLNamedIndividual portableAppIndiv;
                try {
                    portableAppIndiv = owl.containsIndividualByLabel(portableAppName) ? owl.getIndividualByLabel(portableAppName) : owl.addIndividualByLabel(portableAppName, ProcessEnvironmentModelHelper.encodeName(portableAppName), ProcessEnvironmentModelHelper.OWL_SYSTEM_SOFTWARE);
                } catch (OwlElementNotFoundException e) {
                    throw new ProcessExtractionException(e);
                }
                owl.addObjectProperty(portableAppIndiv, ProcessEnvironmentModelHelper.OWL_COMPOSED_OF, indiv);
                owl.addObjectProperty(processIndiv, ProcessEnvironmentModelHelper.OWL_ACCESSES, portableAppIndiv);
            }
        }
    }

    /**
     * Each service line is "<path> <type>"; a missing type becomes "Unknown" and blank lines are
     * skipped. Lines are handled in sorted order, so under natural string ordering a path is met
     * after any of its prefixes.
     */
    private void captureRemoteServices(OwlApiFacade owl) throws IOException, ProcessExtractionException {
        List<String> addedServices = new ArrayList<>();
        for (String service : Helper.asSortedList(services.keySet())) {
            if (service.isEmpty()) {
                continue;
            }
            // Splitting on spaces keeps only the first two columns; any further columns are
            // ignored.
            String[] cols = StringUtils.split(service, " ");
            final String remoteServicePath = cols[0];
            final String remoteServiceType = cols.length > 1 ? cols[1] : "Unknown";

            // a service whose path starts with an already added one is attached to that one instead of being added anew
            List<String> alreadyAddedServices = Lambda.filter(new Predicate<String>() {
                @Override
                public boolean apply(String s) {
                    return remoteServicePath.startsWith(s);
                }
            }, addedServices);

            // The prefix test is purely textual, so "a/bc" also matches an earlier "a/b"; a
            // matched line adds access relations and a comment to each earlier individual and
            // creates no new one.
            if (alreadyAddedServices.size() > 0) {
                for (String addedService : alreadyAddedServices) {
                    OWLNamedIndividual indiv;
                    try {
                        indiv = owl.getIndividualByLabel(addedService);
                    } catch (OwlElementNotFoundException e) {
                        throw new ProcessExtractionException(e);
                    }
                    addAccessedRelation(owl, service, indiv);
                    owl.addComment(indiv, remoteServicePath + "/" + remoteServiceType);
                }
                LOG.info("Ingoring already added remote service: " + remoteServicePath);
                continue;
            }
            // Only paths that create a new individual are recorded as prefixes for later lines.
            OWLNamedIndividual indiv = addRemoteService(owl, remoteServicePath, remoteServiceType);
            addAccessedRelation(owl, service, indiv);
            owl.addComment(indiv, remoteServicePath + "/" + remoteServiceType);
            addedServices.add(remoteServicePath);
        }
    }

    /**
     * Every process that used the service must already have an individual named by the encoded
     * getProcessName. Otherwise the lookup throws ProcessExtractionException.
     */
    private void addAccessedRelation(OwlApiFacade owl, String service, OWLNamedIndividual indiv) throws ProcessExtractionException, UnsupportedEncodingException {
        // The service is always a key of services here, since captureRemoteServices iterates that
        // map's keys.
        for (String process : services.get(service)) {
            OWLNamedIndividual processIndiv;
            try {
                processIndiv = owl.getIndividual(ProcessEnvironmentModelHelper.encodeName(Helper.getProcessName(process, processes)));
            } catch (OwlElementNotFoundException e) {
                throw new ProcessExtractionException(e);
            }
            owl.addObjectProperty(processIndiv, ProcessEnvironmentModelHelper.OWL_ACCESSES, indiv);
        }
    }

    /**
     * The same line from several processes gathers all of them in one set, while repeats within
     * one process collapse; the returned lines are not used by capture.
     */
    private List<String> cacheRemoteServices(String process) throws IOException {
        List<String> lines = safeRead(Paths.get(dataDir, prefixStrace + process + postfixServices));
        for (String line : lines) {
            if (!services.containsKey(line)) {
                services.put(line, new HashSet<String>());
            }
            services.get(line).add(process);
        }
        LOG.info(lines.size() + " remote service calls found.");
        return lines;
    }

    /**
     * Creates the service individual and an interface individual "<path>_interface", whose class
     * name is the base interface name, the type and the postfix concatenated, e.g. type "X" gives
     * base+"X"+postfix.
     */
    private OWLNamedIndividual addRemoteService(OwlApiFacade owl, String remoteServicePath, String remoteServiceType) throws UnsupportedEncodingException {
        OWLNamedIndividual serviceIndiv = owl.addIndividualByLabel(remoteServicePath, ProcessEnvironmentModelHelper.encodeName(remoteServicePath), ProcessEnvironmentModelHelper.OWL_REMOTESERVICE);
        String remoteServiceInterfaceName = remoteServicePath + "_interface";
        OWLNamedIndividual serviceInterfaceIndiv = owl.addIndividualByLabel(remoteServiceInterfaceName, ProcessEnvironmentModelHelper.encodeName(remoteServiceInterfaceName), ProcessEnvironmentModelHelper.OWL_BASE_REMOTESERVICE_INTERFACE + remoteServiceType + ProcessEnvironmentModelHelper.REMOTESERVICE_INTERFACE_POSTFIX);
        // Endpoint and protocol are stored as xsd:string literals on the interface, and the
        // service is linked to it via assigned_from.
        owl.addDataProperty(serviceInterfaceIndiv, ProcessEnvironmentModelHelper.OWL_HAS_ENDPOINT, owl.getOWLLiteral(remoteServicePath, OWL2DatatypeImpl.getDatatype(OWL2Datatype.XSD_STRING)));
        owl.addDataProperty(serviceInterfaceIndiv, ProcessEnvironmentModelHelper.OWL_HAS_PROTOCOL, owl.getOWLLiteral(remoteServiceType, OWL2DatatypeImpl.getDatatype(OWL2Datatype.XSD_STRING)));
        owl.addObjectProperty(serviceIndiv, ProcessEnvironmentModelHelper.OWL_ASSIGNED_FROM, serviceInterfaceIndiv);
        return serviceIndiv;
    }
}
