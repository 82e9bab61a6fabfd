package com.ellelia.selenic.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Utility class for manipulating build information.
 *
 */
public final class BuildInfoUtil {
    /**
     * Empty string
     */
    private static final String EMPTY_STR = "";
    /**
     * Snapshot version number suffix.
     */
    private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";
    /**
     * Manifest in parsed form.
     */
    private static Manifest MANIFEST;

    private BuildInfoUtil() {}

    /**
     * Tries to parse the MANIFEST.MF file that can be found a couple of
     * directories cd..'ed from the current class.
     *
     * @return parsed manifest, or <code>null</code> if could not parse successfully
     */
    private static Manifest parseManifestFile() {
        // Resolving against the class's own resource URL works for both a jar entry and a loose
        // class file. Four ".." segments climb from util/ past com/ to the root that holds
        // META-INF.
        URL agentUrl = BuildInfoUtil.class.getResource(BuildInfoUtil.class.getSimpleName() + ".class");
        if (agentUrl == null) {
            return null;
        }
        // try to parse it as is located in a jar
        Manifest manifest = parseManifestFile(agentUrl, "../../../../META-INF/MANIFEST.MF");
        // Six segments land two levels above the classes root, such as the project directory when
        // classes sit in target/classes.
        if (manifest == null) {
            // if fail, try another location for the Manifest - then /target/classes dir if present
            manifest = parseManifestFile(agentUrl, "../../../../../../META-INF/MANIFEST.MF");
        }
        return manifest;
    }

    /**
     * Tries to parse the MANIFEST.MF file that is located in the provided relative path.
     *
     * @param context base of the URL, the relative URL will be resolved against
     * @param spec relative URL to resolve
     * @return parsed manifest, or <code>null</code> if could not parse successfully
     */
    private static Manifest parseManifestFile(URL context, String spec) {
        // A malformed URL and a missing or unreadable file both yield null, so the caller can try
        // the next location.
        URL manifestUrl = null;
        try {
            manifestUrl = new URL(context, spec);
        } catch (MalformedURLException e) {
            return null;
        }
        try (InputStream is = manifestUrl.openStream()) {
            return new Manifest(is);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the version of the agent or <code>null</code> if could not find it.
     * @return version of the agent or <code>null</code>
     */
    private static String getVersion() {
        // The parse is shared by all public getters. A null result is not remembered, so a failed
        // parse is retried on every call.
        if (MANIFEST == null) {
            MANIFEST = parseManifestFile();
        }
        if (MANIFEST == null) {
            return null;
        }
        // get bundle version
        String version = MANIFEST.getMainAttributes().getValue("Bundle-Version"); //$NON-NLS-1$
        if (version == null) {
            // if not found, try to fetch it from the plain version attribute
            version = MANIFEST.getMainAttributes().getValue("version"); //$NON-NLS-1$
        }
        // Example: "1.2.0-SNAPSHOT" becomes "1.2.0". The endsWith guard leaves other versions
        // untouched.
        if (version != null && version.endsWith(SNAPSHOT_SUFFIX)) {
            // remove the snapshot suffix if present
            version = version.replace(SNAPSHOT_SUFFIX, EMPTY_STR);
        }
        return version;
    }

    /**
     * Returns major and minor version of the agent (for example <i>5.2</i>)
     * @return version without bundle and build qualifiers
     */
    public static String getMajorMinorVersion() {
        String version = getVersion();
        if (version == null) {
            return null;
        }
        // Example: "5.2.1.v20200318" gives "5.2". A version without a dot is returned unchanged.
        String[] parts = version.split("\\.");
        if (parts.length >= 2) {
            version = parts[0] + '.' + parts[1];
        }
        return version;
    }

    /**
     * Returns the display version of the agent.
     * <p>In case it's a build version of the agent, read the full bundle version and
     * build suffix (for example <i>2018.2.3.20200318_200000</i>).
     * @return full version of the agent
     */
    public static String getDisplayVersion() {
        String version = getVersion();
        if (version == null) {
            return null;
        }
        // MANIFEST is non-null here, because getVersion returns non-null only after a successful
        // parse.
        String buildQualifier = MANIFEST.getMainAttributes().getValue("buildQualifier"); //$NON-NLS-1$
        if (buildQualifier == null) {
            return version;
        }
        // Example: "2018.2.3" and "20200318_200000" give "2018.2.3.20200318_200000".
        return version + '.' + buildQualifier;
    }
}
