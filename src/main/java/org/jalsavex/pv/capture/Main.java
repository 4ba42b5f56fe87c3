/*
 * Main parses the command line and drives every capture step through one shared OwlApiFacade,
 * which ManualExtractor creates or loads. The dynamic extractor writes into that model first, and
 * its process list then goes to the static extractor before that extractor captures, so the order
 * of steps must not change. The integrator runs before the save, so the saved file holds its
 * links, and collection reads the finished model. Guice assisted-inject factories build both
 * extractors from the parsed values.
 */
package org.jalsavex.pv.capture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jalsavex.pv.capture.collection.LocalFileSystemCollector;
import org.jalsavex.pv.capture.extractors.DynamicExtractor;
import org.jalsavex.pv.capture.extractors.DynamicExtractorFactory;
import org.jalsavex.pv.capture.extractors.ManualExtractor;
import org.jalsavex.pv.capture.extractors.StaticExtractor;
import org.jalsavex.pv.capture.extractors.StaticExtractorFactory;
import org.jalsavex.pv.capture.integration.TimbusDioIntegrator;
import org.sbaresearch.owl.OwlApiFacade;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * Captures a command: traces it through the capture script, models what it used, joins the model
 * to this machine's node, saves it and, with -x, collects the packages and files.
 */
public class Main {
	private static final String USAGE = "usage: -c <capture script> -d <data dir> -o <model file> [-s \"<command>\"]"
			+ " [-t] [-p] [-l] [-r] [-i <model file to extend>] [-x <result dir> [-f <directory collected from>]]";

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		Set<String> flags = new HashSet<>();
		// -t, -p, -l and -r stand alone, and any other argument takes the next one as its value,
		// even if that value looks like a flag. For example, "-o m.owl -s -t" gives {-o: m.owl,
		// -s: -t} and no flags. A last argument without a value is dropped.
		for (int i = 0; i < args.length; i++) {
			if (args[i].matches("-[tplr]")) {
				flags.add(args[i]);
			} else if (i + 1 < args.length) {
				options.put(args[i], args[++i]);
			}
		}
		if (!options.containsKey("-c") || !options.containsKey("-d") || !options.containsKey("-o")) {
			System.err.println(USAGE);
			// A missing -c, -d or -o exits with status 2 before anything runs.
			System.exit(2);
		}
		String dataDir = options.get("-d");

		Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				install(new FactoryModuleBuilder().build(DynamicExtractorFactory.class));
				install(new FactoryModuleBuilder().build(StaticExtractorFactory.class));
			}
		});

		OwlApiFacade owl = new ManualExtractor().capture(options.getOrDefault("-i", ""));
		// The four booleans are passed in the order -t, -p, -l, -r, matching the create
		// signature's positional parameters.
		DynamicExtractor dynamicExtractor = injector.getInstance(DynamicExtractorFactory.class).create(
				options.get("-c"), options.getOrDefault("-s", ""), dataDir, flags.contains("-t"),
				flags.contains("-p"), flags.contains("-l"), flags.contains("-r"));
		dynamicExtractor.capture(owl);
		// The static extractor links packages to the file individuals of the dynamic one, and
		// names the processes alike through the same list.
		StaticExtractor staticExtractor = injector.getInstance(StaticExtractorFactory.class).create(dataDir);
		staticExtractor.setProcesses(dynamicExtractor.getProcesses());
		staticExtractor.capture(owl);
		new TimbusDioIntegrator().integrate(owl);
		owl.save(options.get("-o"));

		if (options.containsKey("-x")) {
			// The -f directory defaults to "/", so model paths are read from the live file system.
			new LocalFileSystemCollector().collect(owl, options.getOrDefault("-f", "/"), options.get("-x"));
		}
	}
}
