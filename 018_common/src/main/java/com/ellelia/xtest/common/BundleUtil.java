package com.ellelia.xtest.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads plug-in bundles (jars or folders with META-INF/MANIFEST.MF).
 */
public final class BundleUtil {

  private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
  private static final String BUNDLE_VERSION = "Bundle-Version";

  private BundleUtil() {
    // static helpers only
  }

  /**
   * @return the symbolic name of the bundle (without its directives), or <code>null</code> if the
   * file is no bundle
   */
  public static String getBundleName(File bundle) {
    String sName = getManifestAttribute(bundle, BUNDLE_SYMBOLIC_NAME);
    if (sName == null) {
      return null;
    }
    // Directives follow the name after ';', e.g. "a.b;singleton:=true" gives "a.b".
    int index = sName.indexOf(';');
    return ((index >= 0) ? sName.substring(0, index) : sName).trim();
  }

  /**
   * @return the version of the bundle, or <code>null</code> if the file is no bundle
   */
  public static String getBundleVersion(File bundle) {
    String sVersion = getManifestAttribute(bundle, BUNDLE_VERSION);
    return (sVersion == null) ? null : sVersion.trim();
  }

  /**
   * Looks for the folder of native binaries below the bundle folder.
   * @param sBundlePath bundle folder
   * @param filter accepts the binaries folder by its parent and name
   * @return the first accepted folder (searched breadth first), or <code>null</code> if there is none
   */
  public static File getBinaryDir(String sBundlePath, FilenameFilter filter) {
    java.util.LinkedList<File> dirs = new java.util.LinkedList<File>();
    dirs.add(new File(sBundlePath));
    while (!dirs.isEmpty()) {
      File dir = dirs.removeFirst();
      File[] children = dir.listFiles();
      // listFiles gives null for an unreadable folder or on an I/O error; such folders are
      // skipped.
      if (children == null) {
        continue;
      }
      for (File child : children) {
        if (child.isDirectory()) {
          // Each folder is tested when it is first met, so the shallowest accepted folder is
          // returned.
          if (filter.accept(dir, child.getName())) {
            return child;
          }
          dirs.add(child);
        }
      }
    }
    return null;
  }

  /**
   * Gives null for a missing file, a folder without META-INF/MANIFEST.MF, a jar without a
   * manifest, or a manifest that cannot be read (logged).
   */
  private static String getManifestAttribute(File bundle, String sAttribute) {
    if ((bundle == null) || !bundle.exists()) {
      return null;
    }
    try {
      Manifest manifest = null;
      if (bundle.isDirectory()) {
        File manifestFile = new File(bundle, JarFile.MANIFEST_NAME);
        if (manifestFile.isFile()) {
          try (InputStream in = new FileInputStream(manifestFile)) {
            manifest = new Manifest(in);
          }
        }
      } else {
        // A file that is not a jar fails to open with an IOException and so yields null.
        try (JarFile jar = new JarFile(bundle)) {
          manifest = jar.getManifest();
        }
      }
      if (manifest == null) {
        return null;
      }
      Attributes attributes = manifest.getMainAttributes();
      // Attribute names are matched without regard to letter case.
      return attributes.getValue(sAttribute);
    } catch (IOException e) {
      Logger.getLogger().warn("Cannot read the manifest of " + bundle, e);
      return null;
    }
  }
}
