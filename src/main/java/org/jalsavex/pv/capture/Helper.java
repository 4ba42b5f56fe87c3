package org.jalsavex.pv.capture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jalsavex.pv.capture.extractors.ProcessExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the capture script and reads the names of the strace logs it leaves.
 */
public class Helper {
	private static final Logger LOG = LoggerFactory.getLogger(Helper.class);

	private Helper() {
	}

	/**
	 * Runs the command with its output shown to the user and waits for it; a non-zero exit code
	 * is a ProcessExecutionException.
	 */
	public static void execute(String... command) throws IOException, ProcessExecutionException {
		LOG.info("Executing: " + String.join(" ", command));
		Process process = new ProcessBuilder(command).inheritIO().start();
		try {
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new ProcessExecutionException(command[0] + " ended with exit code " + exitCode);
			}
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new ProcessExecutionException(e);
		}
	}

	/**
	 * The files in directory named prefix + process id, e.g. "strace.log.1234", ordered by that id
	 * as a number, so the root process comes first.
	 */
	public static List<File> getStraceLogs(String directory, final String prefix) {
		File[] files = new File(directory).listFiles((dir, name) -> name.startsWith(prefix)
				&& name.substring(prefix.length()).matches("\\d+"));
		List<File> logs = new ArrayList<File>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
		logs.sort(Comparator.comparingLong(file -> Long.parseLong(getProcessNameFromStraceFilename(file))));
		return logs;
	}

	/**
	 * "strace.log.1234" gives "1234".
	 */
	public static String getProcessNameFromStraceFilename(File file) {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Named after the process's first position in the list, e.g. "proc_3", so the same workflow
	 * captured twice gets the same names although the process ids differ.
	 */
	public static String getProcessName(String process, List<String> processes) {
		return "proc_" + processes.indexOf(process);
	}

	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> collection) {
		List<T> list = new ArrayList<T>(collection);
		Collections.sort(list);
		return list;
	}
}
