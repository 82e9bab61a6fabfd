/*
 * Maps file paths recorded for resources on another machine to paths under a local sources root,
 * and works back from matched files to the root they were recorded under. mapPath swaps one path
 * prefix for another, and findRemoteRoot strips a suffix shared with a local file, or finds a
 * local file with the same name and hash and climbs back to the root. findMatchingFiles picks the
 * local file whose position relative to the root matches, and createVariationsToCheck lists
 * candidate local paths. The methods are static and share only the logger.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.testimpact.reports.resource.Resource;
import com.ellelia.xtest.testimpact.scope.IDirectSourcesScope;
import com.ellelia.xtest.testimpact.scope.IRootDirSourcesScope;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MappingPathUtil {
    /**
     * Example: remote /a/b/c/F.java, remote prefix /a/b and local prefix /x give suffix c/F.java
     * and result /x/c/F.java. startsWith compares whole name elements, so /a/bc does not match
     * prefix /a/b; null input or no match returns null.
     */
    public static Path mapPath(Path remotePath, Path remotePrefix, Path localPrefix)
    {
        if (remotePath == null || remotePrefix == null || localPrefix == null)
        {
            return null;
        }

        if (!remotePath.startsWith(remotePrefix))
        {
            return null;
        }

        
        // When the path equals the prefix, the local prefix itself is the result.
        if (remotePath.getNameCount() == remotePrefix.getNameCount())
        {
            return localPrefix.normalize();
        }
        Path commonSuffixPath = remotePath.subpath(remotePrefix.getNameCount(), remotePath.getNameCount());

        // The string join followed by normalize collapses any "." or ".." elements the suffix
        // brings along.
        String sPath = localPrefix.toString() + File.separator + commonSuffixPath.toString();

        return Paths.get(sPath).normalize();
       
    }

    /**
     * Example: local root /src, local /src/p/F.java and remote /build/src/p/F.java share suffix
     * p/F.java, so two getParent steps give /build/src. Returns null when the local path is
     * outside the root or the remote path lacks the suffix.
     */
    public static Path findRemoteRoot(Path remotePath, Path localPath, IRootDirSourcesScope sourcesScope)
    {
        Path localRoot = sourcesScope.getSourcesRoot();

        if (remotePath == null || localPath == null || localRoot == null)
        {
            return null;
        }

        if (!localPath.startsWith(localRoot))
        {
            return null;
        }
        // startsWith plus an equal name count means the local path is the root itself, so the
        // remote path is its root.
        if (localPath.getNameCount() == localRoot.getNameCount())
        {
            return remotePath;
        }
        Path commonSuffixPath = localPath.subpath(localRoot.getNameCount(), localPath.getNameCount());
        if (!remotePath.endsWith(commonSuffixPath)) 
        {
            return null;
        }

        // strip the shared suffix from the remote path to get its root
        Path remoteRoot = remotePath;
        for (int idx = 0; idx < commonSuffixPath.getNameCount(); ++idx)
        {
            remoteRoot = remoteRoot.getParent();
        }

        return remoteRoot;
    }

    /**
     * Resources are tried in order and the first one that qualifies decides the result. A failed
     * URI conversion or hash read is logged and the loop moves on. Null is returned when no
     * resource qualifies.
     */
    public static Path findRemoteRoot(IDirectSourcesScope directResourceScope, List<Resource> oldResources){        

        for (Resource oldResource : oldResources) {

            Path localResourceFile = null;

            try {
                Path remotePath = urlToPath(oldResource.getUri());

                if(remotePath == null)
                {
                    continue;
                }

                // only a single, unchanged local file with the same name identifies the root unambiguously
                List<Path> matchingFiles = directResourceScope.getAllPathsMatchingFileName(remotePath.getFileName());

                // Zero or several local files with this name are ambiguous, so the resource is
                // skipped.
                if (matchingFiles == null || matchingFiles.size() != 1){
                    continue;
                }                

                localResourceFile = matchingFiles.get(0);

                // The local file's content hash must equal the recorded one, otherwise the
                // resource is skipped.
                if (oldResource.getHash() != FileHash.hashFile(localResourceFile.toFile())){
                    continue;
                }

                // Relativizing from file to root yields ".." steps, e.g. /src/p/F.java to /src
                // gives ../.., which appended to /build/src/p/F.java normalizes to /build/src.
                Path fromFileToSolution = localResourceFile.relativize(directResourceScope.getSourcesRoot());
                
                Path oldResouceRootDir = Paths.get(remotePath.toString(), fromFileToSolution.toString()).normalize().toAbsolutePath();

                return oldResouceRootDir;

            } catch (URISyntaxException e) {                
                _LOGGER.error("Unable to convert uri to path. " + oldResource.getUri());
            } catch (IOException e){
                _LOGGER.error("Unable to get hash from file: " + localResourceFile);
            }
            
        }        

        return null;
    }

    /**
     * Returns the first same-named local file whose path relative to the local root equals the
     * remote path relative to the old root, else null.
     */
    public static Path findMatchingFiles(IDirectSourcesScope sourcesScope, Path remotePath, Path oldResourceSolutionDir)
    {
        Path solutionPath = sourcesScope.getSourcesRoot();

        if(solutionPath == null || remotePath == null || oldResourceSolutionDir == null)
        {
            return null;
        }

        List<Path> filesMatchingName = sourcesScope.getAllPathsMatchingFileName(remotePath.getFileName());

        if (filesMatchingName == null){
            return null;
        }

        // a local file matches when its path relative to the solution equals the remote one's
        for (final Path fileArtifact : filesMatchingName)
        {
            final Path fromSolutionToArtifactPath  = solutionPath.relativize(fileArtifact);
            final Path fromOldSolutionToOldResourcePath = oldResourceSolutionDir.relativize(remotePath);
            if(fromSolutionToArtifactPath.equals(fromOldSolutionToOldResourcePath)){
                return fileArtifact;
            }                               
        }

        return null;
    }

    /**
     * Example: root /x/y and remote a/b give /x/y/a/b, /x/y/b, /x/a/b, /x/b, /a/b, /b. Deeper
     * roots come first and longer suffixes first within each root. A null root or remote path
     * gives an empty list.
     */
    public static List<PathVariation> createVariationsToCheck(IRootDirSourcesScope sourcesScope, Path remotePath)
    {
        ArrayList<PathVariation> cPath =  new ArrayList<>();

        if(sourcesScope.getSourcesRoot() == null || remotePath == null)
        {
            return cPath;
        }
        
        // combine every ancestor of the sources root with every suffix of the remote path
        for (Path currentPrefixPath = sourcesScope.getSourcesRoot(); currentPrefixPath != null; currentPrefixPath = currentPrefixPath.getParent())
        {
            int iAmount = remotePath.getNameCount();
            for (int idx = 0; idx < iAmount; ++idx)
            {
                Path suffixPath = remotePath.subpath(idx, iAmount);
                String sPath = currentPrefixPath.toString() + File.separator + suffixPath.toString();

                Path path = Paths.get(sPath).normalize();			

                PathVariation pathVariant = new PathVariation(path, currentPrefixPath, suffixPath);

	            cPath.add(pathVariant);
            }
        }

        return cPath;
    }

    /**
     * Only the path part of the URI is kept, with percent escapes decoded and the scheme dropped.
     * A malformed string throws URISyntaxException.
     */
    public static Path urlToPath(String sUrl) throws URISyntaxException{
         if (sUrl == null){
            return null;
        }

        URI uriFile = new URI(sUrl);
        String sPath = uriFile.getPath();
        Path path = new File(sPath).toPath();
        return path.normalize();
    }

    /**
     * Immutable record of one candidate path together with the root and remote suffix it was built
     * from.
     */
    public static class PathVariation
	{
		private final Path _path;
		private final Path _root;
		private final Path _suffix;

		public PathVariation(Path path, Path root, Path suffix)
		{
			_path = path;
			_root = root;
			_suffix = suffix;
		}

		public Path getPath()
		{
			return _path;
		}

		public Path getRoot()
		{
			return _root;
		}

		public Path getSuffix()
		{
			return _suffix;
		}
	}

    private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(MappingPathUtil.class);
}
