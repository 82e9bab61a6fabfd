/*
 * Walks the directory tree at the context's file path and compares each .java file with the
 * resources and tests already recorded in the context. A file that matches an existing resource
 * and whose current hash differs is added as a modified resource. A file that matches an existing
 * test and whose hash is unchanged is added as a non-modified test. The constructor captures the
 * old resource and test collections from the context, so those lists must be filled before this
 * class is created.
 */
package com.ellelia.xtest.cbt.ci.core.resource;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.io.FileHash;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModifiedResourceFinder {
	private final Logger LOGGER = LoggerFactory.getLogger(ModifiedResourceFinder.class);

	private 	final CBTContext context;
	private     final List<Resource> _oldResources;
	private     final Collection<Resource> _oldTests;
	private final Path _searchRootPath;

	public ModifiedResourceFinder(CBTContext context) {
		this.context = context;
		_oldResources = context.getExistingResources();
		_oldTests = context.getExistingTests();
		File searchRootDir = new File(context.getFilePath());
		_searchRootPath = searchRootDir.toPath();
	}

	public void findModifiedResources(CBTContext context) throws IOException {
		if(_searchRootPath != null) {
			LOGGER.debug("Finding modified resources at path = " + _searchRootPath.toString());
		}

		Files.walkFileTree(_searchRootPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if( Files.isRegularFile( file ) ) {
					findModifiedResource(file );
				}
				return FileVisitResult.CONTINUE; // Keep on searching
			}
		});
	}

	private void findModifiedResource(Path filePath) {
		
		if(! filePath.toString().endsWith(".java")){
			return;//no support for other languages => no modified resource check.
		}
		
		// Builds a root-relative path with forward slashes and a leading slash so it can be
		// suffix-matched against stored URIs, e.g. root /src and file /src/a/B.java give
		// /a/B.java.
		String pathRelativeToRoot = "/" + _searchRootPath.relativize(filePath).toString().replaceAll("\\\\", "/");
		Resource matchingResource = findMatchingResource(pathRelativeToRoot, _oldResources);
		if(matchingResource != null) {
			final int hash = FileHash.hashFile(filePath.toFile());
			// Resources are checked before tests, so a file that matches both lists is handled
			// only as a resource.
			if(hash != matchingResource.getHash()) {
				context.addModifiedResource(matchingResource);
				LOGGER.debug("Modified resource locRef "+matchingResource.getLocRef());
			}
		}
		else{
			matchingResource = findMatchingResource(pathRelativeToRoot, _oldTests);
			if(matchingResource != null) {
				final int hash = FileHash.hashFile(filePath.toFile());
				if(hash == matchingResource.getHash()) {
					context.addNonModifiedTest(matchingResource);
				}
				else{
					LOGGER.debug("Modified test locRef "+matchingResource.getLocRef());
				}
			}
		}

	}

	private Resource findMatchingResource(String pathRelativeToRoot, Collection<Resource> resources) {
		for(Resource resource: resources) {
			// The first resource whose URI ends with the path wins, so list order decides between
			// several suffix matches.
			if(resource.getUri().endsWith(pathRelativeToRoot)) {
				return resource;
			}
		}
		return null;
	}
}
