/*
 * Finds the .java file for a fully qualified class name under a list of source roots. Each root is
 * made canonical and searched depth-first, checking a directory itself before its subdirectories.
 * The first match across the roots wins; if none is found, the miss is logged and null is
 * returned.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.ULogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SourceFileFinder {

	private static final String JAVA_EXTENSION = ".java";
	private static final org.slf4j.Logger logger = Logger.getLogger();

	public static String traverse(File[] sourceRoots, String enclosingClassName) {
		String path = null;
		for (File location : sourceRoots) {
			try {
				File base = location.getCanonicalFile();
				path = listFiles(base, enclosingClassName);
				if (path != null) {
					break;
				}
			} catch (IOException e) {
				ULogger.logThrowable(Logger.getLogger(),"Problem getting canonical file of specified source", e);
			}
		}
		if (path == null) {
			logger.error("Could not find source file for class '{}'", enclosingClassName);
		}
		return path;
	}

	private static String listFiles(File dir, String enclosingClassName) {

		String path = scanDirectory(dir, enclosingClassName);
		if (path != null) {
			return path;
		}

		// The filter keeps only subdirectories. listFiles can return null, for example for a
		// directory that cannot be read, hence the null check.
		File[] files = dir.listFiles((dir1, name) -> Files.isDirectory(Paths.get(dir1.getPath(), name)));

		if (files != null) {
			for (File subDir : files) {
				path = listFiles(subDir, enclosingClassName);
				if (path != null) {
					return path;
				}
			}
		}

		return null;
	}

	private static String scanDirectory(File dir, String enclosingClassName) {
		// Example: "com.a.B" gives the file name B.java and the package path com/a/B.java. A
		// B.java found in /src/com/a passes, because its path ends with com, a, B.java, whereas
		// one in /src/other does not. A root that is a plain file is tested against the package
		// path directly.
		int lastOccurence = enclosingClassName.lastIndexOf('.');
		String packagePathString = enclosingClassName.replace('.', '/') + JAVA_EXTENSION;
		Path packagePath = Paths.get(packagePathString);
		String sourceFileName = enclosingClassName.substring(lastOccurence + 1) + JAVA_EXTENSION;
		Path sourcePath = null;
		if (dir.canRead()) {
			if (dir.isDirectory()) {
				Path pathToCheck = Paths.get(dir.getPath(), sourceFileName);
				if (Files.exists(pathToCheck)) {
					sourcePath = pathToCheck;
				}
			} else {
				sourcePath = dir.toPath();
			}
		}
		return sourcePath == null || !sourcePath.endsWith(packagePath) ? null : sourcePath.toString();
	}
}
