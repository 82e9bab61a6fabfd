package com.ellelia.selenic.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.function.Consumer;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipFile;

/**
 * Utility class for supplementing <code>java.lang.Class</code>.
 *
 */
public final class ClassUtil {
    /**
     * .class extension of the java class file
     */
    private static final String NL_DOT_CLASS = ".class";
    /**
     * Bundle URI scheme
     */
    private static final String NL_BUNDLE_COLON = "bundle:";
    /**
     * Bundle resource URI scheme
     */
    private static final String NL_BUNDLERESOURCE_COLON = "bundleresource:";
    /**
     * JAR URI schemes
     */
    private static final String NL_JAR_COLON = "jar:";
    /**
     * File URI scheme
     */
    private static final String NL_FILE_COLON = "file:";
    /**
     * %20 URI escape char
     */
    private static final String NL_PERCENT_20 = "%20";

    private ClassUtil() {}

    /**
     * Get the <code>File</code> object for a path relative to a location
     * (a <code>.jar</code> file or <code>.class</code>'s root directory)
     * where the provided <code>Class</code> was found. For example,
     * if the class passed in to this method was found at <code>C:\foo.jar</code>,
     * then calling this method i.e. with fileName = 'logs/log.txt' would
     * return a <code>File</code> object for <code>C:\logs\log.txt</code>.
     * @param clazz the class to use as a base
     * @param fileName the filename
     * @return <code>File</code> the <code>File</code> object with its abs path
     *      set to the class loader associated with the specified clazz
     */
    public static File getUserFile(Class<?> clazz, String fileName) {
        return getUserFile(clazz, fileName, true);
    }

    /**
     * Get the <code>File</code> object for a path relative to a location
     * (a <code>.jar</code> file or <code>.class</code>'s root directory)
     * where the provided <code>Class</code> was found. For example,
     * if the class passed in to this method was found at <code>C:\foo.jar</code>,
     * then calling this method i.e. with fileName = 'logs/log.txt' would
     * return a <code>File</code> object for <code>C:\logs\log.txt</code>.
     * @param clazz the class to use as a base
     * @param fileName the filename
     * @param onlyIfExists flag to decide if return <code>null</code> if the specified
     *           file does not exist
     * @return <code>File</code> the <code>File</code> object with its abs path
     *      set to the class loader associated with the specified clazz
     */
    public static File getUserFile(Class<?> clazz, String fileName, boolean onlyIfExists) {
        // The file is resolved against the parent of the code location, which is the jar's
        // directory or the directory above a classes root.
        File jarFile = getFileLocation(clazz);
        if (jarFile == null) {
            return null;
        }
        File parentFile = jarFile.getParentFile();
        if (parentFile == null) {
            return null;
        }
        File userFile = new File(parentFile, fileName);
        // With onlyIfExists false the File is returned even when absent. With it true, a directory
        // counts as absent.
        return (onlyIfExists && !userFile.isFile()) ? null : userFile;
    }

    /**
     * Lists contents of the package location and passes each file to the provided function.
     * Subdirectories are returned as well.
     *
     * @param clazz the class to use as a base
     * @param filter an optional method to filter the stream of entries in the <code>clazz</code> package
     * @param action the function to process passed entries
     * @param subpath optional path within the class package, can be <code>null</code>
     * @throws URISyntaxException in case of failing to access the package location
     * @throws IOException in case of failing to read the contents of the package location
     */
    public static void consumePackage(Class<?> clazz, DirectoryStream.Filter<? super Path> filter, Consumer<Path> action, String subpath)
            throws URISyntaxException, IOException {
        Path codeSourcePath = getPathLocation(clazz);
        if (codeSourcePath == null) {
            return;
        }
        // Example: com.ellelia.selenic.util becomes com/ellelia/selenic/util. subpath is appended
        // only when it has content.
        String packagePath = clazz.getPackage().getName().replace('.', '/');
        if (StringUtil.hasContent(subpath)) {
            packagePath = packagePath + '/' + subpath;
        }
        // A jar is opened as a zip file system. The null class loader selects the Path,
        // ClassLoader overload.
        if (codeSourcePath.toString().endsWith(".jar")) {  //$NON-NLS-1$
            // The file system closes once listing ends, so Paths handed to action are usable only
            // inside the callback.
            try (FileSystem fs = FileSystems.newFileSystem(codeSourcePath, (ClassLoader) null)) {
                consumePackage(fs.getPath(packagePath), filter, action);
            }
        } else {
            consumePackage(codeSourcePath.resolve(packagePath), filter, action);
        }
    }

    /**
     * Lists contents of the package location and passes each file to the provided function.
     * Subdirectories are returned as well.
     *
     * @param clazz the class to use as a base
     * @param filter an optional method to filter the stream of entries in the <code>clazz</code> package
     * @param action the function to process passed entries
     * @throws URISyntaxException in case of failing to access the package location
     * @throws IOException in case of failing to read the contents of the package location
     */
    public static void consumePackage(Class<?> clazz, DirectoryStream.Filter<? super Path> filter, Consumer<Path> action)
            throws URISyntaxException, IOException {
        consumePackage(clazz, filter, action, null);
    }

    /**
     * Lists contents of the package location and passes each file to the provided function.
     *
     * @param path path to a directory that contents would be read, can not be <code>null</code>
     * @param filter an optional predicate to filter the stream of directory entries
     * @param action the function to process passed entries
     * @throws URISyntaxException in case of failing to access the package location
     * @throws IOException in case of failing to read the contents of the package location
     */
    private static void consumePackage(Path path, DirectoryStream.Filter<? super Path> filter, Consumer<Path> action)
            throws URISyntaxException, IOException {
        // Entries are not recursed into; subdirectories reach action like files. The stream closes
        // even if action throws.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
            ds.forEach(action);
        }
    }

    /**
     * Gets filesystem location of the class.
     *
     * @param clazz base class to get the location of
     * @return filesystem path to the code source, or <code>null</code> if location not found or path
     * can not be constructed
     */
    public static Path getPathLocation(Class<?> clazz) {
        File location = getFileLocation(clazz);
        return (location != null) ? getPathFromFile(location) : null;
    }

    /**
     * Gets filesystem location of the class.
     *
     * @param clazz base class to get the location of
     * @return filesystem path to the code source, or <code>null</code> if location not found or path
     * can not be constructed
     */
    public static File getFileLocation(Class<?> clazz) {
        URL url = getLocation(clazz);
        return (url != null) ? getFileFromUrl(url) : null;
    }

    /**
     * Gets URL location of the class.
     *
     * @param clazz the class
     * @return URL of base location of the class, or <code>null</code> if location not found
     */
    public static URL getLocation(Class<?> clazz) {
        // The code source is preferred. getResource is used when the code source is null or names
        // a directory lacking this class's .class file.
        URL url = getLocationUsingCodeSource(clazz);
        if (!isClassFileLocation(clazz, url)) {
            url = getLocationUsingResource(clazz);
        }
        return url;
    }

    /**
     * Determine if a <code>File</code> associated with a given URL is a <code>.class</code> file.
     *
     * @param clazz the target class
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return <code>true</code> if the file associated with the URL is a <code>.class</code> file, otherwise
     * <code>false</code>
     */
    private static boolean isClassFileLocation(Class<?> clazz, URL url) {
        if (url == null) {
            return false;
        }
        File file = getFileFromUrl(url);
        // Non-file URLs and plain files such as jars are accepted as they are. Only directories
        // are checked for the class file.
        if (file != null) {
            if (file.isDirectory()) {
                // Example: com/ellelia/selenic/util/ClassUtil.class under the directory, built
                // with the platform separator.
                String classFile = clazz.getName().replace('.', File.separatorChar) + NL_DOT_CLASS;
                File classLoc = new File(file, classFile);
                return classLoc.exists();
            }
        }
        return true;
    }

    /**
     * Gets a <code>File</code> based on the specified URL.
     *
     * @param url a URL of an object.
     * @return a <code>File</code> based on the specified URL.
     */
    private static File getFileFromUrl(URL url) {
        // URL.toURI() does not handle spaces and other illegal characters,
        // so fall back to the error-prone URL.getPath() to convert to a
        // filesystem path.
        File ret = null;
        // Only file: URLs are converted; any other scheme yields null.
        if (isFileUrl(url)) {
            try {
                ret = new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                // getPath leaves percent escapes such as %20 undecoded in the resulting path.
                ret = new File(url.getPath());
            }
        }
        return ret;
    }

    private static Path getPathFromFile(File file) {
        try {
            return file.toPath();
        } catch (InvalidPathException e) {
            // URL path not representable as filesystem path
            return null;
        }
    }

    /**
     * Gets the URL to the base directory or <code>JAR</code> file containing the specified class, using <code>Class.getResource</code>.
     *
     * <p>
     * Some containers may return valid URLs even if the class does not actually
     * exist on disk. Callers should use this method with caution.
     *
     * @param clazz the class to examine
     * @return the URL, or <code>null</code> if it was not possible to determine
     * one using <code>Class.getResource</code>.
     *
     */
    protected static URL getLocationUsingResource(Class<?> clazz) {
        // The leading slash makes the name absolute, so getResource does not prefix the class's
        // package.
        String internalName = '/' + clazz.getName().replace('.', '/') + NL_DOT_CLASS;
        URL url = clazz.getResource(internalName);
        if (url != null) {
            url = getClassBase(clazz, url);
        }
        return url;
    }

    /**
     * Gets the URL to the base directory or <code>JAR</code> file containing the general class location, using the code source.
     *
     * @param clazz the class to examine
     * @return the URL, or <code>null</code> if no suitable code source or
     * location of this class was found
     *
     */
    protected static URL getLocationUsingCodeSource(Class<?> clazz) {
        ProtectionDomain protectionDomain = clazz.getProtectionDomain();
        // A null code source gives null, which makes getLocation fall back to getResource.
        CodeSource sourceCode = protectionDomain.getCodeSource();

        if (sourceCode == null) {
            return null;
        }

        URL url = sourceCode.getLocation();
        if (url != null) {
            url = getClassBase(clazz, url);
        }
        return url;
    }

    /**
     * Attempt to fix a URL that contains illegal characters that prompt an 'URISyntaxException'
     * when calling URL.toURI().
     *
     * @param url a URL that represents a file
     * @return a fixed URL if indeeded it was necessary to fix it, the same URL otherwise
     */
    private static URL attemptFixMalformedUrl(URL url) {
        // Only spaces are repaired, so "file:/C:/My Docs/a.jar" becomes
        // "file:/C:/My%20Docs/a.jar". Any other illegal character leaves the URL unchanged.
        try {
            // first attempt to convert the URL to a URI
            url.toURI();
            return url;
        } catch (URISyntaxException e) {
            // somehow the URL contains some illegal characters that made 'toURI()' throw an exception
            // have to do some cleanup before we can try to convert it to URI
            try {
                // replaces spaces in the path of the URL
                return new URI(url.toExternalForm().replace(" ", NL_PERCENT_20)).toURL();
            } catch (IllegalArgumentException | MalformedURLException | URISyntaxException e1) {
                // last attempt failed, keep the original URL
                return url;
            }
        }
    }

    /**
     * Gets the base location of the given class.
     *
     * @param clazz the class
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return the class base URL if it can be determined, otherwise the same URL is returned
     *
     */
    private static URL getClassBase(Class<?> clazz, URL url) {
        // The steps run in order: a bundle URL becomes a file URL, a jar URL becomes its jar's
        // file URL, and only a file URL naming a .class file is reduced to its classes root. Each
        // step keeps the previous URL when its conversion gives null.
        url = attemptFixMalformedUrl(url);
        if (isBundleUrl(url)) {
            URL convertedUrl = convertBundleUrl(url);
            if (convertedUrl != null) {
                url = convertedUrl;
            }
        }
        if (isJarUrl(url)) {
            URL convertedUrl = convertJarUrl(url);
            if (convertedUrl != null) {
                url = convertedUrl;
            }
        }
        // For a jar or directory, getClassBase returns null, so the URL from the earlier steps is
        // kept.
        File file = getFileFromUrl(url);
        if (file != null) {
            URL convertedUrl = getClassBase(clazz, file);
            if (convertedUrl != null) {
                url = convertedUrl;
            }
        }
        return url;
    }

    /**
     * Determine if a URL represents a OSGi bundle.
     *
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return true if URL represents a OSGi bundle URL otherwise false
     */
    private static boolean isBundleUrl(URL url) {
        // The bundle: and bundleresource: schemes are treated alike.
        String location = url.toExternalForm();
        return location.startsWith(NL_BUNDLE_COLON) || location.startsWith(NL_BUNDLERESOURCE_COLON);
    }

    /**
     * Determine if a URL represents a Java Archive (JAR) file.
     *
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return <code>true</code> if the URL represents a JAR file, otherwise <code>false</code>
     */
    private static boolean isJarUrl(URL url) {
        return url.toExternalForm().startsWith(NL_JAR_COLON);
    }

    /**
     * Determine if a URL represents a file.
     *
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return true if URL represents a File, otherwise false
     */
    private static boolean isFileUrl(URL url) {
        return url.toExternalForm().startsWith(NL_FILE_COLON);
    }

    /**
     * Try to convert a Bundle URL obtained from 'getLocationUsingCodeSource' or 'getLocationUsingResource'
     * and convert them into a filesystem location.
     *
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return a file URL otherwise null
     */
    private static URL convertBundleUrl(URL url) {
        if (isBundleUrl(url)) {
            // The stream is opened only to learn which file backs it, read from private fields
            // through reflection. Any failure, such as a missing field, denied access or a failed
            // cast, is swallowed and gives null, so the caller keeps the bundle URL.
            try (InputStream is = url.openStream()) {
                String path = null;
                if (is instanceof FileInputStream) {
                    // FileInputStream's private "path" field holds the name it was opened with.
                    Field pathField = FileInputStream.class.getDeclaredField("path"); //$NON-NLS-1$
                    pathField.setAccessible(true);
                    path = (String) pathField.get(is);
                } else {
                    Field zipField = null;
                    if (is instanceof InflaterInputStream) {
                        // this$0 holds the enclosing instance of an inner stream class. Its value,
                        // like that of m_zipFileSnapshot, is cast to ZipFile.
                        zipField = is.getClass().getDeclaredField("this$0"); //$NON-NLS-1$
                    } else {
                        zipField = is.getClass().getDeclaredField("m_zipFileSnapshot"); //$NON-NLS-1$
                    }
                    zipField.setAccessible(true);
                    ZipFile zipFile = (ZipFile) zipField.get(is);
                    if (zipFile != null) {
                        path = zipFile.getName();
                    }
                }
                // A URL is returned only when the named file exists.
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        // convert the bundle URL to full filesystem URL
                        return file.toURI().toURL();
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Try to convert a JAR URL obtained from 'getLocationUsingCodeSource' or 'codeSource location'
     * and convert them into a filesystem location.
     *
     * @param url a URL, likely obtained using <code>getLocationUsingCodeSource</code> or
     * <code>getLocationUsingResource</code>
     * @return a file URL otherwise <code>null</code>
     */
    private static URL convertJarUrl(URL url) {
        if (isJarUrl(url)) {
            // For "jar:file:/a/b.jar!/x/Y.class", getFile gives "file:/a/b.jar!/x/Y.class", and
            // the part before "!/" is "file:/a/b.jar". Without "!/" the result is null.
            String spec = url.getFile();
            int separator = spec.indexOf("!/"); //$NON-NLS-1$
            if (separator >= 0) {
                try {
                    return new URL(spec.substring(0, separator));
                } catch (MalformedURLException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Determine the base location of the provided <code>Class</code> object from its <code>.class</code> file.
     *
     * @param clazz the class we're looking for
     * @param file a <code>File</code> pointing to the <code>.class</code> file of the class
     * @return a URL representing the base location of the class, or <code>null</code> if not found
     */
    private static URL getClassBase(Class<?> clazz, File file) {
        // Only an existing .class file qualifies. Jars and directories give null so that the
        // caller keeps its URL.
        if (file == null || !file.isFile() || !file.getName().endsWith(NL_DOT_CLASS)) {
            return null;
        }
        Package pkg = clazz.getPackage();
        if (pkg == null) {
            return null;
        }

        // Strip the class's package name from the directory path of the file
        String packageName = pkg.getName();
        // Limit -1 keeps empty elements, so the count matches the package's segments.
        String[] packageElements = packageName.split("\\.", -1); //$NON-NLS-1$
        // +1 to include the class's own name
        int toStrip = packageElements.length + 1;
        // Example: com.ellelia.selenic.util has 4 elements, so 5 levels are removed and
        // /out/com/ellelia/selenic/util/ClassUtil.class becomes /out. Stripping stops early at the
        // filesystem root.
        for (int i = 0; i < toStrip; i++) {
            File parent = file.getParentFile();
            if (parent == null) {
                break;
            }
            file = parent;
        }

        // Convert to a URL
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException|IllegalArgumentException e) {
            return null;
        }
    }
}
