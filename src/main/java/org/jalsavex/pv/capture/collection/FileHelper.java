/*
 * FileHelper copies a directory tree with java.nio's file walker, creating each directory before
 * its entries and fixing its metadata after them.
 */
package org.jalsavex.pv.capture.collection;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File system helpers for the collectors.
 */
public class FileHelper {

	private FileHelper() {
	}

	/**
	 * Copies the whole tree, keeping attributes and not following links; a directory gets its
	 * times and permissions once its content is copied.
	 */
	public static void copyDirectory(final Path source, final Path target) throws IOException {
		// walkFileTree does not follow symbolic links by default, so a link reaches visitFile and
		// is copied as a link.
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// createDirectories does not fail when the directory already exists, so copying
				// into an existing target works.
				Files.createDirectories(target.resolve(source.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// REPLACE_EXISTING lets a repeated copy overwrite earlier results instead of
				// throwing FileAlreadyExistsException.
				Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.COPY_ATTRIBUTES,
						LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				// A non-null e means listing this directory failed, and rethrowing it ends the
				// whole walk.
				if (e != null) {
					throw e;
				}
				// Times and permissions are set only here, after the children are written.
				// Earlier, adding files would change the modification time, and a read-only mode
				// would block the copies. On a file system without POSIX attributes, the
				// permission calls throw.
				Path copy = target.resolve(source.relativize(dir));
				Files.setPosixFilePermissions(copy, Files.getPosixFilePermissions(dir));
				Files.setLastModifiedTime(copy, Files.getLastModifiedTime(dir));
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
