package org.jalsavex.pv.capture.collection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.jalsavex.pv.capture.ProcessEnvironmentModelHelper;
import org.jalsavex.pv.common.ModelUtils;
import org.sbaresearch.owl.JenaQueryFacade;
import org.sbaresearch.owl.OwlApiFacade;
import org.sbaresearch.owl.OwlElementNotFoundException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * {@link Collector} implementation for finding all files on the local system
 * (i.e., the system verification and collection is taking place on).
 * 
 */
public class LocalFileSystemCollector implements Collector {

	// Logger
	private static final Logger LOG = LoggerFactory.getLogger(LocalFileSystemCollector.class);

	/**
	 * Subdirectory of the staging area holding downloaded packages and missing.txt.
	 */
	private static final String packageDir = "packages";

	/**
	 * Everything is staged in a fresh temp directory and moved only at the end, so resultDirectory
	 * is untouched if an exception escapes earlier. FileUtils.moveDirectory fails if
	 * resultDirectory already exists. A temp directory that is left when an exception escapes is
	 * deleted.
	 */
	@Override
	public void collect(OwlApiFacade model, String captureDirectory, String resultDirectory)
			throws OWLOntologyCreationException, OWLOntologyStorageException, IOException, OwlElementNotFoundException {
		Path targetDirectory = Files.createTempDirectory("pmf");
		try {
			LOG.debug("Capturing to " + targetDirectory.getFileName());
			JenaQueryFacade query = new JenaQueryFacade(model.getJenaModel(true));

			// Collect packages from external servers/repositories
			LOG.debug("Packages...");
			collectPackages(model, targetDirectory, query);

			// Collect local (non-packaged) files
			LOG.debug("Files...");
			collectFiles(model, captureDirectory, targetDirectory, query);

			LOG.debug("Moving to repository " + resultDirectory);
			FileUtils.moveDirectory(targetDirectory.toFile(), new File(resultDirectory));
		} finally {
			FileUtils.deleteQuietly(targetDirectory.toFile());
		}
	}

	/**
	 * Copies the files referenced in the model from the capture directory into
	 * the target directory.
	 * 
	 * @param model
	 * @param captureDirectory
	 * @param targetDirectory
	 * @param query
	 * @throws OWLOntologyStorageException
	 * @throws IOException
	 */
	private void collectFiles(OwlApiFacade model, String captureDirectory, Path targetDirectory, JenaQueryFacade query)
			throws OWLOntologyStorageException, IOException {

		List<String> files = ModelUtils.getFiles(model, query);
		for (String name : files) {
			try {
				File source = new File(captureDirectory, name);
				File dest = new File(targetDirectory.toString(), name);

				// Names come from the model and may contain "..", e.g. "a/../../x"; after
				// normalization both paths must stay under their roots or the entry is skipped.
				if (!isWithin(new File(captureDirectory, ""), source) || !isWithin(targetDirectory.toFile(), dest)) {
					LOG.error("File " + name + " lies outside of the capture or target directory, skipping.");
					continue;
				}

				// Is directory
				if (source.isDirectory()) {
					FileHelper.copyDirectory(source.toPath(), dest.toPath());
				} else {
					// First create directory structure
					dest.getParentFile().mkdirs();
					// Then copy file
					Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES,
							LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (FileSystemException e) {
				// One failed copy is logged and the loop goes on; other IOExceptions abort the
				// whole collection.
				LOG.error(e.getMessage());
			}
		}

	}

	/**
	 * Identifies and downloads packages from the Web.
	 * 
	 * @param model
	 * @param targetDirectory
	 * @param query
	 * @throws OWLOntologyStorageException
	 * @throws IOException
	 */
	private void collectPackages(OwlApiFacade model, Path targetDirectory, JenaQueryFacade query)
			throws OWLOntologyStorageException, IOException {

		File targetDir = new File(targetDirectory.toFile(), packageDir);
		List<String> missing = new ArrayList<String>();
		targetDir.mkdirs();
		for (String pkgIn : ModelUtils.getPackages(model, query)) {
			boolean ok = false;
			// Starts empty so the missing entry can still be written when the lookup fails before
			// a URL is read.
			String urlString = "";
			try {

				// Obtain the locations of the packages from the model
				urlString = model.getDataProperty(model.getIndividualByLabel(pkgIn),
						ProcessEnvironmentModelHelper.OWL_PMF_FILENAME).iterator().next().getLiteral();

				// Define file name, remove path if available
				String filename = urlString;

				if (filename.contains("/")) {
					filename = filename.substring(filename.lastIndexOf("/") + 1);
				}

				File file = new File(targetDir, filename);
				// An empty name resolves to targetDir itself, which is rejected here.
				if (!isWithin(targetDir, file) || file.getAbsoluteFile().toPath().normalize()
						.equals(targetDir.getAbsoluteFile().toPath().normalize())) {
					throw new IOException("Invalid package file name: " + filename);
				}
				// A malformed URL throws MalformedURLException, an IOException, so it ends up in
				// the missing list.
				URL url = new URL(urlString);

				FileUtils.copyURLToFile(url, file);
				ok = true;
			} catch (IOException e) {
				LOG.error("Package could not be downloaded (" + pkgIn + "): " + e.getMessage());
			} catch (OwlElementNotFoundException e) {
				LOG.error("Filename for package " + pkgIn + " could not be found: " + e.getMessage());
			} catch (NoSuchElementException e) {
				LOG.error("DataProperty could not be resolved: " + ProcessEnvironmentModelHelper.OWL_PMF_FILENAME
						+ " on " + pkgIn + " (" + e.getMessage() + ")");
			}

			if (!ok) {
				missing.add(pkgIn + ": " + urlString);
			}
		}

		// missing.txt is always written, with a placeholder line when nothing failed.
		if (missing.isEmpty()) {
			missing.add("None missing, all packages have been downloaded.");
		}

		FileUtils.writeLines(new File(targetDir, "missing.txt"), missing);
	}

	/**
	 * Compares normalized absolute paths by whole components, so "/tmp/pmfx" is not within
	 * "/tmp/pmf"; a file equal to base counts as within.
	 */
	private static boolean isWithin(File base, File file) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith(basePath);
	}
}
