/*
 * Reads single-line build metadata from text resources under /META-INF: the build id, feature id,
 * version, internal version and bundle version. When a resource is not on the classpath, it looks
 * for a file whose path is derived from the location of this class's .class file. The static
 * getters keep each value in a static field after the first read. getToolBuildId and
 * getToolFeatureId join the version with another id and wrap IOException in IllegalStateException.
 * read(File) loads a properties file and exposes two of its keys through IEtcVersion.
 */
package com.ellelia.jtest.common.basic.constants;

import com.ellelia.jtest.common.basic.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class BuildConsts
{
  /**
   * This constant defines the version of the XML schema which describe supported projects DB files contents.
   */
  public static final String SCHEMA_VERSION_SUPPORTED = "1.3";
  public static final String SCHEMA_VERSION = "1.3";

  public static final String VERSION_NOT_INITIALIZED = "10.0.0";
  private static final String _BUILD_ID_RESOURCE_PATH = "/META-INF/build.id.txt";
  private static final String _FEATURE_ID_RESOURCE_PATH = "/META-INF/feature.id.txt";
  private static final String _VERSION_RESOURCE_PATH = "/META-INF/version.txt";
  private static final String _INTERNAL_VERSION_RESOURCE_PATH = "/META-INF/internal.version.txt";
  private static final String _BUNDLE_VERSION_RESOURCE_PATH = "/META-INF/bundle.version.txt";

  /**
   * Each field stays null until its getter first gets a non-null line; a failed read leaves it
   * null, so the next call reads again.
   */
  private static String _JAR_BUILD_ID;
  private static String _JAR_FEATURE_ID;
  private static String _JAR_VERSION;
  private static String _JAR_INTERNAL_VERSION;
  private static String _JAR_BUNDLE_VERSION;

  /**
   * Delegates to a fresh instance. A version of "1.2" and a build id of "345" give "1.2-345".
   */
  public static String getToolBuildId() throws IllegalStateException {
    return new BuildConsts().getToolBuildIdImpl();
  }

  protected String getToolBuildIdImpl() {
    try {
      // The build id comes from the cached static getter, while the version is read from the
      // resource again on every call.
      return getVersionImpl() + "-" + getBuildId();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String getToolFeatureId() throws IllegalStateException {
    return new BuildConsts().getToolFeatureIdImpl();
  }

  protected String getToolFeatureIdImpl() throws IllegalStateException {
    try {
      // A version of "1.2" and a feature id of "7" give "1.2.7".
      return getVersionImpl() + "." + getFeatureIdImpl();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private String getFeatureIdImpl() throws IOException {
    return readResource(_FEATURE_ID_RESOURCE_PATH);
  }

  private String getVersionImpl() throws IOException {
    return readResource(_VERSION_RESOURCE_PATH);
  }

  private String getBuildIdImpl() throws IOException {
    return readResource(_BUILD_ID_RESOURCE_PATH);
  }

  /**
   * The whole file is loaded into the Properties before finally closes the stream, so the returned
   * object reads only from memory. Each of its getters returns null when its key is absent.
   */
  public static IEtcVersion read(File file) throws IOException {
    final Properties prop = new Properties();

    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      prop.load(stream);
      return new IEtcVersion() {

        @Override
        public String getVersion() {
          return prop.getProperty("jtestcli.version");
        }

        @Override
        public String getBuildId() {
          return prop.getProperty("jtestcli.build");
        }
      };
    } finally {
      IOUtil.close(stream);
    }
  }

  public static String getBuildId() throws IOException {
    if (_JAR_BUILD_ID == null) {
      _JAR_BUILD_ID = new BuildConsts().readResource(_BUILD_ID_RESOURCE_PATH);
    }

    return _JAR_BUILD_ID;
  }

  public static String getFeatureId() throws IOException {
    if (_JAR_FEATURE_ID == null) {
      _JAR_FEATURE_ID = new BuildConsts().readResource(_FEATURE_ID_RESOURCE_PATH);
    }

    return _JAR_FEATURE_ID;
  }

  public static String getVersion() throws IOException {
    if (_JAR_VERSION == null) {
      _JAR_VERSION = new BuildConsts().readResource(_VERSION_RESOURCE_PATH);
    }

    return _JAR_VERSION;
  }

  public static String getInternalVersion() throws IOException {
    if (_JAR_INTERNAL_VERSION == null) {
      _JAR_INTERNAL_VERSION = new BuildConsts().readResource(_INTERNAL_VERSION_RESOURCE_PATH);
    }

    return _JAR_INTERNAL_VERSION;
  }

  public static String getBundleVersion() throws IOException {
    if (_JAR_BUNDLE_VERSION == null) {
      _JAR_BUNDLE_VERSION = new BuildConsts().readResource(_BUNDLE_VERSION_RESOURCE_PATH);
    }

    return _JAR_BUNDLE_VERSION;
  }

  /**
   * Returns only the first line of the resource, or null if the resource is empty.
   */
  protected String readResource(String resourcePath) throws IOException {
    InputStream is = null;
    try {
      is = BuildConsts.class.getResourceAsStream(resourcePath);
      if (is == null) {
        //try to read from source directory
        URL url = BuildConsts.class.getResource(BuildConsts.class.getSimpleName() + ".class");
        // The regex cuts the path at the first ".basic/" and keeps ".basic". For example,
        // "/w/x.basic/bin/com/BuildConsts.class" with "/META-INF/version.txt" becomes
        // "/w/x.basic/META-INF/version.txt".
        File file = new File(url.getPath().replaceAll("\\.basic\\/.*", "\\.basic") + resourcePath);
        if (file.exists()) {
          is = new FileInputStream(file);
        }
      }
      if (is == null) {
        throw new IOException("Cannot access " + resourcePath);
      }
      // The bytes are decoded with the platform default charset.
      return new BufferedReader(new InputStreamReader(is)).readLine();
    } finally {
      if (is != null) {
        try {
          // Close failures are ignored, so they cannot replace the returned line or the
          // IOException being thrown.
          is.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  /**
   * Instances are created only here and in subclasses.
   */
  protected BuildConsts() {
  }

}
