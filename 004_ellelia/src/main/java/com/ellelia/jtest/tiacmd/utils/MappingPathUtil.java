/*
 * Translates file paths between a remote layout and a local one by swapping or recovering the root
 * under which both share a relative suffix, and lists candidate paths for a remote path. Paths
 * compare component by component, as Path.startsWith and endsWith do. Null arguments, or a prefix
 * or suffix that does not match, give null or an empty list.
 */
package com.ellelia.jtest.tiacmd.utils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MappingPathUtil {

    public static Path mapPath(Path remotePath, Path remotePrefix, Path localPrefix) {
        if (remotePath == null || remotePrefix == null || localPrefix == null) {
            return null;
        }

        if (!remotePath.startsWith(remotePrefix)) {
            return null;
        }

        // When the path equals the prefix, the local prefix itself is the result.
        if (remotePath.getNameCount() == remotePrefix.getNameCount()) {
            return localPrefix.normalize();
        }
        // Keeps the components after the prefix: /srv/build/src/A.java with prefix /srv/build and
        // local /home/ws gives /home/ws/src/A.java.
        Path commonSuffixPath = remotePath.subpath(remotePrefix.getNameCount(), remotePath.getNameCount());
        String sPath = localPrefix.toString() + File.separator + commonSuffixPath.toString();
        return Paths.get(sPath).normalize();
    }

    public static Path findRemoteRoot(Path remotePath, Path localPath, Path localRoot) {
        if (remotePath == null || localPath == null || localRoot == null) {
            return null;
        }

        if (!localPath.startsWith(localRoot)) {
            return null;
        }

        // A local path equal to its root means the whole remote path is the root.
        if (localPath.getNameCount() == localRoot.getNameCount()) {
            return remotePath;
        }
        Path commonSuffixPath = localPath.subpath(localRoot.getNameCount(), localPath.getNameCount());
        if (!remotePath.endsWith(commonSuffixPath)) {
            return null;
        }

        // Strips one parent per suffix component: remote /srv/build/src/A.java, local
        // /home/ws/src/A.java and root /home/ws give suffix src/A.java and root /srv/build. A
        // relative remote path equal to the suffix ends at null.
        Path remoteRoot = remotePath;
        for (int idx = 0; idx < commonSuffixPath.getNameCount(); ++idx) {
            remoteRoot = remoteRoot.getParent();
        }
        return remoteRoot;
    }

    public static List<PathVariation> createVariationsToCheck(Path prefixPath, Path remotePath) {
        ArrayList<PathVariation> cPath = new ArrayList<PathVariation>();
        if (prefixPath == null || remotePath == null) {
            return cPath;
        }

        // combine every ancestor of the prefix with every suffix of the remote path
        {
            // Prefixes run from longest to shortest, and so do suffixes: prefix /a/b with remote
            // x/y yields /a/b/x/y, /a/b/y, /a/x/y, /a/y, then the root's two.
            for (Path currentPrefixPath = prefixPath; currentPrefixPath != null; currentPrefixPath = currentPrefixPath.getParent()) {
                int iAmount = remotePath.getNameCount();
                for (int idx = 0; idx < iAmount; ++idx) {
                    Path suffixPath = remotePath.subpath(idx, iAmount);
                    String sPath = currentPrefixPath.toString() + File.separator + suffixPath.toString();

                    Path path = Paths.get(sPath).normalize();
                    PathVariation pathVariant = new PathVariation(path, currentPrefixPath, suffixPath);

                    cPath.add(pathVariant);
                }
            }
        }
        return cPath;
    }

    public static Path urlToPath(String sUrl) throws URISyntaxException {
        if (sUrl == null) {
            return null;
        }

        // getPath returns the decoded path, so file:/tmp/a%20b/../c.txt becomes /tmp/c.txt;
        // malformed syntax throws URISyntaxException.
        URI uriFile = new URI(sUrl);

        String sPath = uriFile.getPath();
        Path path = new File(sPath).toPath();
        return path.normalize();
    }

    /**
     * A candidate path, with the prefix ancestor and the remote suffix it was built from.
     */
    public static class PathVariation {

        private final Path          _path;
        private final Path          _root;
        private final Path          _suffix;

        public PathVariation(Path path, Path root, Path suffix) {
            _path = path;
            _root = root;
            _suffix = suffix;
        }

        public Path getPath() {
            return _path;
        }

        public Path getRoot() {
            return _root;
        }

        public Path getSuffix() {
            return _suffix;
        }
    }
}
