package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.UJDK;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.base.nls.IntlUtil;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nativecode.NativeDLL;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.api.IReconfigurableFactory;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.codehaus.stax2.XMLOutputFactory2;

/**
 * Prepares the command line for report transformation in a separate VM,
 * based on the launch ini file.
 */
public final class TransformerLauncherCmdLine {

  public TransformerLauncherCmdLine(
    File xmlFile,
    File reportsLocation,
    IParasoftServiceContext context) {

    this(getPluginDirs(), xmlFile, reportsLocation, context);
  }

  public TransformerLauncherCmdLine(
    File[] pluginsDirs,
    File xmlFile,
    File reportsLocation,
    IParasoftServiceContext context) {

    _xmlFile = xmlFile;
    _reportsLocation = reportsLocation;
    _pluginsDirs = pluginsDirs;//would be good to assert valid directories
    _context = context;
  }

  /**
   * Builds array with arguments based on the launch ini file content.
   * @return command line arguments, can be null
   * @throws IOException
   */
  public String[] buildCommandLine() throws IOException {
    InputStream in = getLaunchIniResource();
    if (in == null) {
      return null;
    }
    // Closing the stream here is required because getIniContents, which would normally close it,
    // is never reached on this path.
    if (UArrays.isEmpty(_pluginsDirs)) {
      UIO.close(in);
      return null;
    }

    List<String> argsToRemove = new ArrayList<>();
    List<String> cmdLine = new ArrayList<>();

    //process launch ini file
    String sIni = getIniContents(in);
    String[] asLines = UIO.toLines(sIni, false);
    for (String sLine : asLines) {
      sLine = sLine.trim();
      // Each line is trimmed first, so indented comments are skipped too. Every remaining line
      // becomes exactly one command line argument.
      if (sLine.length() <= 0 || sLine.startsWith("#")) {
        //skip comments and empty lines
        continue;
      }

      sLine = replaceTokens(sLine, argsToRemove);
      // A line whose tokens all resolved to empty strings is dropped, and no blank argument is
      // passed.
      if (UString.isNonEmptyTrimmed(sLine)) {
        cmdLine.add(sLine);
      }
    }

    Logger.getLogger().debug("Cmd line: removing not needed params: " + argsToRemove);
    // removeAll drops every line equal to a removed flag such as "-cp" or "-Duser.country=". This
    // only works when the ini file puts each flag on its own line, since whole lines are compared
    // and a line like "-cp <CLASSPATH>" never matches. The value line that followed a removed flag
    // stays in the command line.
    cmdLine.removeAll(argsToRemove); // remove not needed args
    return UString.toArray(cmdLine);
  }

  /**
   * Returns the contents of the InputStream as string. Closes the InputStream.
   */
  private static String getIniContents(InputStream in) throws IOException {
    String sIni = null;
    try {
      // This decodes with the platform default charset, so the ini file must be written in the
      // encoding of the running VM.
      sIni = new String(UIO.toByteArray(in));
    } finally {
      UIO.close(in);
    }
    return sIni;
  }

  /**
   * This deletes the whole launcher storage dir, including the dumped settings and any extracted
   * bundles. Call it only after the child VM no longer needs them.
   */
  public void cleanup() {
    File dir = getLocalStorageDir();
    FileUtil.recursiveDelete(dir);
  }

  /**
   * Returns the plugin directories where there can be found plugins
   * required for XML files transformation.
   */
  private static File[] getPluginDirs() {
    List<File> result = new ArrayList<>();

    // Entries are separated by commas and URL-decoded, so a comma inside a path must be written as
    // %2C. The decode also turns a '+' into a space.
    String sPluginDirs = System.getProperty("report.plugin_dirs");
    Logger.getLogger().info("Transformer launcher report.plugin_dirs: " + sPluginDirs);

    if (sPluginDirs != null) {
      String[] pluginDirs = sPluginDirs.split(",");
      for (String sDir : pluginDirs) {
        try {
          sDir = URLDecoder.decode(sDir, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
          Logger.getLogger().warn(exc);
        }
        result.add(new File(sDir));
      }
    }

    String sInstallDirs = System.getProperty("felix.fileinstall.dir");
    Logger.getLogger().info("Transformer launcher felix.fileinstall.dir: " + sInstallDirs);

    // Entries from this property are not URL-decoded, unlike report.plugin_dirs. Both lists are
    // combined, and any duplicates are kept.
    if (sInstallDirs != null) {
      String[] pluginDirs = sInstallDirs.split(",");
      for (String sDir : pluginDirs) {
        result.add(new File(sDir));
      }
    }

    // Bundle locations are only guessed when neither system property gave a directory. Each
    // bundle's parent dir is added once, even when several of these classes come from the same
    // directory.
    if (result.isEmpty()) {
      // lets guess from libs bundles
      Class[] bundleClasses = new Class[] {
          ReportsUtil.class,
          LogFactory.class,
          IOUtils.class,
          XMLOutputFactory2.class,
          ServiceUtil.class,
          LoggingUtil.class,
          BundleUtil.class,
          IntlUtil.class
      };

      for (Class<?> clazz : bundleClasses) {
        // This assumes getBundleInfo returns non-null for each listed class. Only the location it
        // returns is checked for null.
        File pluginLoc = ServiceUtil.getServicesProvider().getBundleInfo(clazz).getLocation();
        Logger.getLogger().info("Bundle location for: " + clazz + " - " + pluginLoc);
        if (pluginLoc != null) {
          File pluginsDir = pluginLoc.getParentFile();
          if (!result.contains(pluginsDir)) {
            result.add(pluginsDir);
          }
        }
      }
    }

    Logger.getLogger().info("Transformer launcher plugin dirs: ");
    for (File file : result) {
      Logger.getLogger().info("    " + file.getAbsolutePath());
    }

    return result.toArray(new File[result.size()]);
  }

  private String buildClasspath() {
    StringBuilder sb = new StringBuilder();
    RequiredBundlesFilter bundlesFilter = getRequiredParasoftBundlesFilter();
    for (File dir : _pluginsDirs) {
      //we search plugins dir directly, no subdirs
      File[] plugins = dir.listFiles();
      if (plugins != null) {
        for (File file : plugins) {
          if (!bundlesFilter.accepts(file)) {
            continue;
          }

          if (isJarFile(file)) {
            // if jar libs (if exported libs not jar extraction is used)
            addClasspathEntry(sb, file);
          } else if (file.isDirectory()) {
            // for exploded bundles get their 'bin' dir
            File binFile = new File(file, BIN_DIR);
            if (binFile.isDirectory()) {
              addClasspathEntry(sb, binFile);
            }
          }
        }
      }
    }

    // Bundles that the filter only partly matched are appended after every perfectly matched
    // entry. An exact version match therefore comes earlier on the classpath and wins when the
    // same classes are found in both.
    for (File file : bundlesFilter.getNotPerfectlyMatched()) {
      if (isJarFile(file)) {
        // if jar libs (if exported libs not jar extraction is used)
        addClasspathEntry(sb, file);
      } else if (file.isDirectory()) {
        // for exploded bundles get their 'bin' dir
        File binFile = new File(file, BIN_DIR);
        if (binFile.isDirectory()) {
          addClasspathEntry(sb, binFile);
        }
      }
    }

    //include extracted libraries into classpath, in that case _extractedPluginsDir != null
    //all libs that we need are jars
    OSGiServicesProviderSimulator simulator =
        new VersionedOSGiServicesProviderSimulator(
            _pluginsDirs, getLocalStorageDir(), bundlesFilter);
    //unjar different bundle parts to separate dirs

    _extractedPluginsDir =
        simulator.extractJarBundles(new String[] {LIB_DIR, OS_DIR, METAINF_DIR, OSGIINF_DIR});

    File[] roots = null;
    if (_extractedPluginsDir != null) {
      roots = new File[] {_extractedPluginsDir};
    } else {
      //dirs or single dir?
      roots = _pluginsDirs;
    }

    // include libs from parasoft bundles to classpath
    for (File root : roots) {
      //subdirectories symbolize plugin with library files
      File[] plugins = root.listFiles();
      if (plugins != null) {
        for (File dir : plugins) {
          if (dir.isDirectory()) {
            if (bundlesFilter.accepts(dir)) {
              addLibsToClasspath(dir, sb);
            }
          }

        }
      }
    }
    return sb.toString();
  }

  /**
   * If input <code>bundleDir</code> points to Parasoft bundle
   * then the libs from its lib dir are added to classpath.
   * If input <code>bundleDir</code> points to third party bundle then
   * only libraries themselves are added to classpath not subdirs
   */
  private static void addLibsToClasspath(File bundleDir, StringBuilder classpath) {
    //dir - jar bundles are not supported
    File[] listFiles = bundleDir.listFiles();
    if (listFiles == null){
      return;
    }
    String sBundleName = bundleDir.getName();
    // A third-party bundle contributes only the jars directly inside it. A Parasoft bundle
    // contributes the jars of its lib subdirectory instead, through a recursive call. The lib dir
    // name does not start with "com.ellelia", so that call takes the third-party branch.
    if (!isParasoftBundle(sBundleName)) {
      //third party - add only jar entries
      for (File file : listFiles) {
        if (isJarFile(file)) {
          addClasspathEntry(classpath, file);
        }
      }
    } else {
      //we add only libs for parasoft bundles
      File libDir = new File(bundleDir, LIB_DIR);
      if (libDir.isDirectory()) {
        addLibsToClasspath(libDir, classpath);
      }
    }
  }

  /**
   * Returns the path which should be set as "java.library.path" to make it possible
   * to launch Parasoft report transformation.
   */
  private String getJavaLibraryPath() {
    File extractedPluginsDir = getExtractedPluginsDir();
    if (extractedPluginsDir == null) {
      Logger.getLogger().warn("Cannot find Common bundle location.");
      return "";
    }

    //Native libraries are looked up in the Common bundle.
    //If the naming convention changes we need to modify code here.
    File commonPlugin = new File(extractedPluginsDir, "com.ellelia.xtest.common");
    // The unversioned directory name is tried first. After that, the first directory named
    // "com.ellelia.xtest.common_*" in listing order is used, and that order is not defined when
    // several versions are present.
    if (!commonPlugin.isDirectory()) {
      commonPlugin = null;
      File[] files = extractedPluginsDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.toLowerCase().startsWith("com.ellelia.xtest.common_");
        }
      });
      if (files != null && files.length > 0) {
        for (File file : files) {
          if (file.isDirectory()) {
            commonPlugin = file;
            break;
          }
        }
      }
    }
    if (commonPlugin == null) {
      Logger.getLogger().warn("Cannot find Common bundle location.");
      return "";
    }

    //returns null if no dir
    File dir = BundleUtil.getBinaryDir(commonPlugin.getAbsolutePath(),
        new FilenameFilter() {

          @Override
          public boolean accept(File parentDir, String name) {
            // A binary dir matches only when its name contains "xtest" and its normalized path
            // ends with the OS/arch library dir for the current platform.
            if (!name.toLowerCase().contains("xtest")) {
              return false;
            }

            String sLibrariesOSDir = NativeDLL.getOSArchLibraryDir();
            String sDirPath = FileUtil.getNormalizedPath(parentDir);
            if (sDirPath.endsWith(sLibrariesOSDir)) {
              return true;
            }
            return false;
          }
        });

    // An empty result makes replaceTokens remove the -Djava.library.path= argument.
    return dir != null ? dir.getAbsolutePath() : "";
  }

  /**
   * Prepares storage dir and writes there a file containing the contents of
   * _context.getPreferences().
   * @return File with preferences
   * @throws IOException
   */
  private File dumpLocalSettings() throws IOException {
    // The same file name is rewritten on every call, and cleanup deletes it together with the
    // whole storage dir.
    File file = new File(getLocalStorageDir(), "ls.properties");

    Properties preferences = _context.getPreferences();
    //fill in CONFIG_URL and other variables

    Properties resolvedPreferences = new Properties();

    Enumeration<?> names = preferences.propertyNames();
    while (names.hasMoreElements()) {
      String sLocalSettingsKey = (String)names.nextElement();

      // Values are taken through the variables resolver instead of the raw preferences, so that
      // the child VM gets expanded values. A key whose resolved value is null would make
      // setProperty throw.
      String sResolvedValue =
          VariablesResolverUtil.getResolvedProperty(sLocalSettingsKey, _context);

      resolvedPreferences.setProperty(sLocalSettingsKey, sResolvedValue);
    }

    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      resolvedPreferences.store(out, "");
    } finally {
      UIO.close(out);
    }

    return file;
  }

  private File getExtractedPluginsDir() {
    if (_extractedPluginsDir != null) {
      return _extractedPluginsDir;
    }

    // This fallback assumes _pluginsDirs has at least one entry. buildCommandLine checks for that
    // before any token is replaced.
    return _pluginsDirs[0];
  }

  private File getLocalStorageDir() {
    File dir = FileUtil.getLocalStorageDir(_context, "com.ellelia.xtest.reports/launcher");

    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  private static boolean isParasoftBundle(String sBundleName) {
    if (sBundleName == null) {
      return false;
    }

    // A name must start with com.ellelia or com-parasoft to count, and any name containing
    // "javax" is excluded even when the prefix matches.
    if (!(sBundleName.startsWith("com.ellelia") || sBundleName.startsWith("com-parasoft")) ||
        sBundleName.contains("javax")) {
      return false;
    }

    return true;
  }

  private static ITypedFilter<String> isParasoftBundleFilter() {
    return new ITypedFilter<String>() {
      @Override
      public boolean accepts(String sBundleName) {
        return isParasoftBundle(sBundleName);
      }
    };
  }

  private static void addClasspathEntry(StringBuilder sb, File file) {
    // The path separator is added only between entries, so the result never starts or ends with
    // one.
    if (sb.length() > 0) {
      sb.append(File.pathSeparator);
    }
    sb.append(file.getAbsolutePath());
  }

  private static boolean isJarFile(File file) {
    // The extension is compared case-sensitively, so a file ending in ".JAR" is not treated as a
    // jar.
    if (file.isFile() && "jar".equals(FileUtil.getExtension(file))) {
      return true;
    }
    return false;
  }

  private InputStream getLaunchIniResource() throws IOException {
    //launch file set in preferences takes precedence
    String sIniFile = _context.getPreferences().getProperty("report.separate_vm.launch.file");
    // A path set in the preferences wins over every other source. If that file is missing, the
    // user is told and no fallback is tried, so buildCommandLine returns null.
    if (sIniFile != null) {
      File file = new File(sIniFile);
      if (!file.isFile()) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
        String message = NLS.getFormatted(Messages.NOT_EXISTING_LAUNCH_FILE, file.getAbsolutePath());
        console.writeln(message, MessageSeverity.HIGH);
        return null;
      }
      Logger.getLogger().warn("Separate VM launch ini file read from " + file.getAbsolutePath());
      return new FileInputStream(file);
    }

    // default file loaded as a class resource
    InputStream resourceStream =
        getClass().getResourceAsStream(DEFAULT_INI_FILE_NAME);
    if (resourceStream != null) {
      Logger.getLogger().debug("Using default separate VM launch ini file");
      return resourceStream;
    }

    //fall back to the file in the bundle dir
    File bundleLocation = ServiceUtil.getBundleLocation(getClass());
    // The last two fallbacks open the file without checking that it exists, so a missing file
    // surfaces as an IOException from buildCommandLine.
    if (bundleLocation != null && bundleLocation.isDirectory()) {
      File file = new File(bundleLocation, DEFAULT_INI_FILE_NAME);
      Logger.getLogger().debug("Separate VM launch ini file read from bundle dir: " + file.getAbsolutePath());
      return new FileInputStream(file);
    }

    // fall back to the file in the runtime dir
    File file = new File(DEFAULT_INI_FILE_NAME);
    Logger.getLogger().warn("Separate VM launch ini file read from runtime dir: " + file.getAbsolutePath());
    return new FileInputStream(file);
  }

  /**
   * @param sLine is a line to parse
   * @throws IOException
   */
  private String replaceTokens(String sLine, List<String> argsToRemove) throws IOException {
    // Tokens are replaced in a fixed order on the already-replaced line, so a value substituted
    // early (such as the classpath) is scanned again for the later tokens. A path that happened to
    // contain one of the later token strings would be rewritten too.
    if (sLine.contains(INI_TOKEN_JAVA)) {
      sLine = sLine.replace(INI_TOKEN_JAVA, UJDK.getCurrentJREExecutableCommand());
    }
    if (sLine.contains(INI_TOKEN_XMX)) {
      sLine = sLine.replace(INI_TOKEN_XMX, getXmxParameter());
    }
    if (sLine.contains(INI_TOKEN_CLASSPATH)) {
      // buildClasspath also sets _extractedPluginsDir as a side effect. Both
      // <LIBRARY_PATH_PROPERTY> and <PLUGINS_DIR> read that field, so they only see the extracted
      // dir when the <CLASSPATH> line comes earlier in the ini file. Otherwise they fall back to
      // _pluginsDirs[0]. Each <CLASSPATH> occurrence rebuilds the classpath and extracts the jar
      // bundles again.
      String classpath = buildClasspath();
      if (UString.isEmpty(classpath)) {
        argsToRemove.add(CLASSPATH_FLAG);
      }
      sLine = sLine.replace(INI_TOKEN_CLASSPATH, classpath);
    }
    if (sLine.contains(INI_TOKEN_ENCODING_PROPERTY)) {
      String sEncodingKey = "file.encoding";
      String encoding = System.getProperty(sEncodingKey);
      // An empty value still replaces the token, but the matching "-Dkey=" argument is queued for
      // removal so that the child VM does not get an empty property.
      if (encoding == null) {
        encoding = "";
      }
      if (UString.isEmpty(encoding)) {
        argsToRemove.add(createPropertyKey(sEncodingKey));
      }
      sLine = sLine.replace(INI_TOKEN_ENCODING_PROPERTY, encoding);
    }
    if (sLine.contains(INI_TOKEN_LANGUAGE_PROPERTY)) {
      String language = ULocale.getLanguage();
      if (language == null) {
        language = "";
      }
      if (UString.isEmpty(language)) {
        argsToRemove.add(createPropertyKey("user.language"));
      }
      sLine = sLine.replace(INI_TOKEN_LANGUAGE_PROPERTY, language);
    }
    if (sLine.contains(INI_TOKEN_LANGUAGE_FORMAT_PROPERTY)) {
      String format = PropertiesUtil.USER_LANGUAGE_FORMAT;
      if (format == null) {
        format = "";
      }
      if (UString.isEmpty(format)) {
        argsToRemove.add(createPropertyKey("user.language.format"));
      }
      sLine = sLine.replace(INI_TOKEN_LANGUAGE_FORMAT_PROPERTY, format);
    }
    if (sLine.contains(INI_TOKEN_COUNTRY_PROPERTY)) {
      String country = ULocale.getCountry();
      if (country == null) {
        country = "";
      }
      if (UString.isEmpty(country)) {
        argsToRemove.add(createPropertyKey("user.country"));
      }
      sLine = sLine.replace(INI_TOKEN_COUNTRY_PROPERTY, country);
    }
    if (sLine.contains(INI_TOKEN_VARIANT_PROPERTY)) {
      String variant = ULocale.getLocale().getVariant();
      if (variant == null) {
        variant = "";
      }
      if (UString.isEmpty(variant)) {
        argsToRemove.add(createPropertyKey("user.variant"));
      }
      sLine = sLine.replace(INI_TOKEN_VARIANT_PROPERTY, variant);
    }
    if (sLine.contains(INI_TOKEN_LIBRARY_PATH_PROPERTY)) {
      String libraryPath = getJavaLibraryPath();
      if (UString.isEmpty(libraryPath)) {
        argsToRemove.add(createPropertyKey("java.library.path"));
      }
      sLine = sLine.replace(INI_TOKEN_LIBRARY_PATH_PROPERTY, libraryPath);
    }
    if (sLine.contains(INI_TOKEN_DIAGNOSTICS_OFF_PROPERTY)) {
      String diagnosticsSettings = getDiagnosticsSettings();
      if (UString.isEmpty(diagnosticsSettings)) {
        argsToRemove.add(createPropertyKey("parasoft.diagnostics.off"));
      }
      sLine = sLine.replace(INI_TOKEN_DIAGNOSTICS_OFF_PROPERTY, diagnosticsSettings);
    }
    if (sLine.contains(INI_TOKEN_LOGGING_PROPERTY)) {
      String sLoggerConfig = "";
      boolean bVerboseLogging = false;
      ILoggerHandlerFactory handlerFactory = ParasoftLogger.getCurrentFactory();
      if (handlerFactory instanceof IReconfigurableFactory) {
        bVerboseLogging = ((IReconfigurableFactory)handlerFactory).isEnabled();
      }
      // The logging config is passed on only when verbose logging is enabled or the logger has a
      // custom configuration. Otherwise the property argument is removed.
      if (bVerboseLogging || ParasoftLogger.isCustomConfigured()) {
        sLoggerConfig = "/com/ellelia/xtest/logging/log4j/config/logging.reports.on.xml";
      }
      if (UString.isEmpty(sLoggerConfig)) {
        argsToRemove.add(createPropertyKey("parasoft.logging.config.jar.file"));
      }
      sLine = sLine.replace(INI_TOKEN_LOGGING_PROPERTY, sLoggerConfig);
    }
    if (sLine.contains(INI_TOKEN_LAUNCHER_NAME)) {
      sLine = sLine.replace(INI_TOKEN_LAUNCHER_NAME, TransformerLauncherMain.class.getName());
    }
    if (sLine.contains(INI_TOKEN_LOCALSETTINGS)) {
      sLine = sLine.replace(INI_TOKEN_LOCALSETTINGS, dumpLocalSettings().getAbsolutePath());
    }
    if (sLine.contains(INI_TOKEN_PLUGINS_DIR)) {
      sLine = sLine.replace(INI_TOKEN_PLUGINS_DIR, getExtractedPluginsDir().getAbsolutePath());
    }
    if (sLine.contains(INI_TOKEN_XML)) {
      sLine = sLine.replace(INI_TOKEN_XML, _xmlFile.getAbsolutePath());
    }
    if (sLine.contains(INI_TOKEN_OUT)) {
      sLine = sLine.replace(INI_TOKEN_OUT, _reportsLocation.getAbsolutePath());
    }
    if (sLine.contains(INI_TOKEN_CONFIG)) {
      // Without a test configuration context, both the -config flag and its emptied value line are
      // removed. A null URL is instead passed on as an empty value.
      if (_context instanceof ITestConfigurationServiceContext) {
        ITestConfiguration config = ((ITestConfigurationServiceContext)_context).getTestConfiguration();
        String configurationUrl = config.getConfigurationUrl();
        if (configurationUrl == null) {
          configurationUrl = "";
        }
        sLine = sLine.replace(INI_TOKEN_CONFIG, configurationUrl);
      } else {
        argsToRemove.add(CONFIG_FLAG);
        sLine = sLine.replace(INI_TOKEN_CONFIG, "");
      }
    }
    return sLine;
  }

  private String getXmxParameter() {
    String sXmxValue = VariablesResolverUtil.getResolvedProperty("report.separate_vm.xmx", _context);
    // The value is used as a JVM heap size suffix. When the preference is unset, the default gives
    // "-Xmx1024m".
    if (sXmxValue == null) {
      sXmxValue = "1024m";
    }
    return "-Xmx" + sXmxValue;
  }

  private static String createPropertyKey(String sKey) {
    // The result matches the text a "-Dkey=<TOKEN>" line has after an empty substitution, such as
    // "-Duser.country=", which is what removeAll compares against.
    return "-D" + sKey + '=';
  }

  private static String getDiagnosticsSettings() {
    return Boolean.TRUE.toString();
  }

  private final File _xmlFile;
  private final File _reportsLocation;
  private final File[] _pluginsDirs;
  private final IParasoftServiceContext _context;

  /**
   * Dir storing files in java.library.path. Files are unpacked from jars. It can be null in case
   * where we don't have bundle dirs structure and jar files are loaded.
   */
  private File _extractedPluginsDir = null;

  //Filter of required bundles
  static ITypedFilter<File> REQUIRED_BUNDLES = new RequiredBundlesFilter();

  /*
   * Command line key definitions
   */
  static final String CONFIG_FLAG = "-config";
  static final String LOCAL_SETTINGS_FLAG = "-ls";
  static final String REPORT_XML_FLAG = "-xml";
  static final String OUTPUT_LOC = "-out";
  static final String PLUGINS_DIR_FLAG = "-pluginsDir";
  static final String CLASSPATH_FLAG = "-cp";

  /*
   * Strings defining directories with plugin parts (class files, library files, etc.)
   */
  private static final String LIB_DIR = "lib";
  private static final String OS_DIR = "os";
  private static final String BIN_DIR = "bin";
  private static final String METAINF_DIR = "META-INF";
  private static final String OSGIINF_DIR = "OSGI-INF";

  private static final String DEFAULT_INI_FILE_NAME = "separate_vm.ini";

  //tokens to substitute in the launch ini file
  private static final String INI_TOKEN_JAVA = "<JAVA>";
  private static final String INI_TOKEN_XMX = "<XMX>";
  private static final String INI_TOKEN_CLASSPATH = "<CLASSPATH>";
  private static final String INI_TOKEN_ENCODING_PROPERTY = "<ENCODING_PROPERTY>";
  private static final String INI_TOKEN_LANGUAGE_PROPERTY = "<LANGUAGE_PROPERTY>";
  private static final String INI_TOKEN_LANGUAGE_FORMAT_PROPERTY = "<LANGUAGE_FORMAT_PROPERTY>";
  private static final String INI_TOKEN_COUNTRY_PROPERTY = "<COUNTRY_PROPERTY>";
  private static final String INI_TOKEN_VARIANT_PROPERTY = "<VARIANT_PROPERTY>";
  private static final String INI_TOKEN_LIBRARY_PATH_PROPERTY = "<LIBRARY_PATH_PROPERTY>";
  private static final String INI_TOKEN_DIAGNOSTICS_OFF_PROPERTY = "<DIAGNOSTICS_OFF_PROPERTY>";
  private static final String INI_TOKEN_LOCALSETTINGS = "<LOCALSETTINGS>";
  private static final String INI_TOKEN_PLUGINS_DIR = "<PLUGINS_DIR>";
  private static final String INI_TOKEN_XML = "<XML>";
  private static final String INI_TOKEN_OUT = "<OUTPUT_LOC>";
  private static final String INI_TOKEN_CONFIG = "<CONFIG>";
  private static final String INI_TOKEN_LAUNCHER_NAME = "<LAUNCHER_NAME>";
  private static final String INI_TOKEN_LOGGING_PROPERTY = "<LOGGING_PROPERTY>";

  private static RequiredBundlesFilter getRequiredParasoftBundlesFilter() {
    final IServicesProvider provider = ServiceUtil.getServicesProvider();
    IBundleInfo bundleInfo = provider.getBundleInfo(TransformerLauncherCmdLine.class);
    final String bundleVersion = bundleInfo != null ? bundleInfo.getVersion() : null;
    return new RequiredBundlesFilter(
        isParasoftBundleFilter(),
        new ITypedFilter<String>() {
          @Override
          public boolean accepts(String version) {
            //if product version is not known then we accept everything
            if (bundleVersion == null || version == null) {
              return true;
            }
            return bundleVersion.equals(version);
          }
        });
  }

}
