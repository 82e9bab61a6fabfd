package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.common.process.OptionTokenizer;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 *         <p>
 *         Microsoft Visual C++ command line parsing utility
 *         </p>
 * 
 */
public class VcOptionsUtil {

  public interface IOption {
    boolean applyForVsVersion(int iVSVer);

    String getDefault();

    Object getConvertedOption(String sValue, Map<String, String> projectOptions);
  }

  public interface IVSVersionFilter {
    boolean accept(int iVSVer);
  }

  public static abstract class FilteredOption implements IOption {

    private IVSVersionFilter _filter = null;

    protected FilteredOption(IVSVersionFilter filter) {
      _filter = filter;
    }

    /**
     * Checks if option should be applied for specific Visual Studion version
     * @param iVSVer Visual Studio version
     * @return true is option should be applied; false otherwise
     */
    public boolean applyForVsVersion(int iVSVer) {
      // A null filter means the option applies to every Visual Studio version.
      if (_filter == null) {
        return true;
      } else {
        return _filter.accept(iVSVer);
      }
    }

  }

  public static class BoolOption extends FilteredOption {
    final String _sTrueValue;
    final String _sFalseValue;

    public BoolOption(String sTrueValue, String sFalseValue, IVSVersionFilter filter) {
      super(filter);
      _sTrueValue = sTrueValue;
      _sFalseValue = sFalseValue;
    }

    public BoolOption(String sTrueValue, String sFalseValue) {
      this(sTrueValue, sFalseValue, null);
    }

    public Object getConvertedOption(String sValue, Map<String, String> projectOptions) {
      // Only the exact string "true" selects the true value; null or any other text selects the
      // false value.
      if ("true".equals(sValue)) {
        return _sTrueValue;
      } else {
        return _sFalseValue;
      }
    }

    public String getDefault() {
      return null;// false
    }
  }

  public static class EnumOption extends FilteredOption {
    final String[] _asValues;
    final String _sDefault;

    public EnumOption(String[] asValues, String sDefault, IVSVersionFilter filter) {
      super(filter);
      _asValues = asValues;
      _sDefault = sDefault;
    }

    public EnumOption(String[] asValues, String sDefault) {
      this(asValues, sDefault, null);
    }

    public Object getConvertedOption(String sValue, Map<String, String> projectOptions) {
      // The value is an index into _asValues. A non-numeric or out-of-range value gives null.
      int idx = getInt(sValue);
      if (idx >= 0 && idx < _asValues.length) {
        return _asValues[idx];
      } else {
        return null;
      }
    }

    public String getDefault() {
      return _sDefault;
    }

    protected int getInt(String s) {
      if (s != null) {
        try {
          return Integer.parseInt(s);
        } catch (NumberFormatException e) {
          Logger.getLogger().warn("Failed to parse integer value: " + s);
        }
      }
      return -1;
    }
  }

  public static class ListOption extends FilteredOption {
    private final String _sPrefix;
    private final boolean _bSingleToken;

    @Override
    public String getDefault() {
      return null;
    }

    @Override
    public Object getConvertedOption(String sValue, Map<String, String> projectOptions) {
      return tokenizeValues(sValue, _sPrefix, _bSingleToken);
    }

    public ListOption(String sPrefix, IVSVersionFilter filter) {
      this(sPrefix, filter, false);
    }

    /**
     * Extracts options values and puts them as list of single options
     * 
     * @param sPrefix
     *          prefix that should be put before extracted options
     * @param filter
     *          visual studio code version filter
     * @param bAsSingleToken
     *          if true, list of single options with given prefix is created
     */
    public ListOption(String sPrefix, IVSVersionFilter filter, boolean bAsSingleToken) {
      super(filter);
      _sPrefix = sPrefix;
      _bSingleToken = bAsSingleToken;
    }
  }


  private VcOptionsUtil() {

  }

  private static final String HEADER_REGEXP = ".*\\.h|.*\\.hpp|.*\\.hxx|.*\\.hh";

  private static final String SOURCE_REGEXP = ".*\\.c|.*\\.cpp|.*\\.cxx|.*\\.cc";

  private static final Pattern HEADER_PATTERN = Pattern.compile(HEADER_REGEXP);

  private static final Pattern SOURCE_PATTERN = Pattern.compile(SOURCE_REGEXP);

  public static final String VS_CONFIG_KEY = "cpptest.input.msvc.config";

  public static final String VS_PLATFORM_KEY = "cpptest.input.msvc.platform";

  public static final String VS_COMPILER_KEY = "cpptest.input.msvc.compiler";

  public static final String VS_SOLUTION_NAME_KEY = "cpptest.input.msvc.solution";

  public static final String VS_SOLUTION_FILE_KEY = "cpptest.input.msvc.solution.file";

  public static final String VS_ADDITIONAL_COMPILER_OPTIONS = "cpptest.input.msvc.add.compiler.options";

  private static final String VS_DEFAULT_COMPILER = "cl.exe";

  private static final String PROJECT_PATH_PROPERTY = "@@vcPrjPath@@";


  /**
   * Splits file name extracting separate parts
   * 
   * @param sFileName
   *          source file to split
   * @return String[] where [0] - project file location; [1] - target configuration; [2] - target platform
   */
  public static String[] splitProjectFileName(String sFileName, String sExt) {

    String sConfig = null;
    String sPlatform = null;
    int idx = sFileName.indexOf('@');
    // A '@' at index 0 is not treated as a separator, so the whole name is checked as a file name.
    if (idx > 0) {
      // 1. Configuration and\or Platform specified
      String sConfigPlatform = sFileName.substring(idx + 1);
      sFileName = sFileName.substring(0, idx);
      // Without '|', the text after '@' is all configuration and the platform stays null.
      idx = sConfigPlatform.indexOf('|');
      if (idx >= 0) {
        // [projname.vcproj]@[configurationname|platform]
        sConfig = sConfigPlatform.substring(0, idx);
        sPlatform = sConfigPlatform.substring(idx + 1);
      } else {
        // [projname.vcproj]@[configurationname|]
        sConfig = sConfigPlatform;
      }
    }
    // if sFileName contains wrong extension, return null
    if (!sFileName.toLowerCase().endsWith(sExt.toLowerCase())) {
      return null;
    }
    return new String[] {sFileName, sConfig, sPlatform};
  }

  public static boolean isHeaderFile(String sFileName) {
    return HEADER_PATTERN.matcher(sFileName).matches();
  }

  public static boolean isSourceFile(String sFileName) {
    return SOURCE_PATTERN.matcher(sFileName).matches();
  }

  public static String getVsConfigurationName(Properties config) {
    return config.getProperty(VS_CONFIG_KEY);
  }

  public static String getVsPlatformName(Properties config) {
    return config.getProperty(VS_PLATFORM_KEY);
  }

  public static String getVsCompilerExecutable(Properties config) {
    return config.getProperty(VS_COMPILER_KEY, VS_DEFAULT_COMPILER);
  }

  /**
   * Allows to get additional Visual Studio Compiler options
   * @param config properties object that contains user defined compiler options
   * @return List of string value that represents additional compiler options 
   */
  public static List<String> getVsAdditionalCompilerOptions(Properties config) {

    String sAdditionalCompilerOptions = config.getProperty(VS_ADDITIONAL_COMPILER_OPTIONS);
    List<String> result = new ArrayList<String>();
    if (sAdditionalCompilerOptions == null) {
      return result;
    }
    OptionTokenizer tokenizer = new OptionTokenizer(sAdditionalCompilerOptions);
    while (tokenizer.hasNextOption()) {
      result.add(tokenizer.nextOption());
    }
    return result;
  }

  /**
   * Extracts options values and puts them as list of single options
   * 
   * @param sValue
   *          options' value
   * @param sPrefix
   *          options prefix
   * @return List<String> as defined by {@link #tokenizeValues(String, String, boolean)} function
   */
  public static Object tokenizeValues(String sValue, String sPrefix) {
    return tokenizeValues(sValue, sPrefix, false);
  }

  /**
   * Extracts options values
   * 
   * @param sValue
   *          options' value
   * @param sPrefix
   *          options prefix; when bSingleToken is set preffix is added before each value
   * @param bSingleToken
   *          if true, list of single options with given prefix is created
   * @return List<String>
   */
  public static Object tokenizeValues(String sValue, String sPrefix, boolean bSingleToken) {
    List<String> result = new ArrayList<String>();
    // A null value yields an empty list and never null.
    if (sValue != null) {
      StringTokenizer tokenizer = new StringTokenizer(sValue, ";");

      while (tokenizer.hasMoreTokens()) {
        String sToken = tokenizer.nextToken().trim();
        // The duplicate check runs on the trimmed token before it is unquoted. A token already in
        // the result is skipped, so a value repeated in the list is added only once. When a prefix
        // is added this check compares against the prefixed entries.
        if ((sToken.length() == 0) || result.contains(sToken)) {
          continue;
        }
        sToken = UString.unquote(sToken);
        // In single-token mode the prefix is joined onto each value, for example "/I" and "a;b"
        // give ["/Ia", "/Ib"]. Otherwise the prefix and the value become separate entries, giving
        // ["/I", "a", "/I", "b"].
        if (bSingleToken) {
          result.add(sPrefix + sToken);
        } else {
          result.add(sPrefix);
          result.add(sToken);
        }
      }
    }
    return result;
  }

  /**
   * Parses command line into the list of arguments Supports escape characters
   * 
   * @param sCmd
   *          command line to parse
   * @param bDoBashProcessing
   *          controls bash-style escape processing
   * @return String[] with parsed arguments; null if command line is null
   */
  public static String[] splitCommandLine(final String sCmd, boolean bDoBashProcessing) {

    // A null command line is logged and gives null, not an empty array.
    if (sCmd == null) {
      Logger.getLogger().error("Invalid (null) command line");
      return null;
    }

    OptionTokenizer tokenizer = new OptionTokenizer(sCmd, bDoBashProcessing);

    // The array is sized from the tokenizer's count before iteration, so that count has to match
    // the number of options the loop returns.
    String[] result = new String[tokenizer.getAvailCount()];
    int counter = 0;
    while (tokenizer.hasMoreElements()) {
      result[counter] = UString.unquote(tokenizer.nextOption());
      counter++;
    }

    return result;
  }


  /**
   * Searches for visual studio solution file in two top-most folders starting from project file passed as argument
   * 
   * @param projectFile
   *          project file to check
   * @param sSolutionName
   *          solution name to search
   * @return String location (without trailing path separator) if the solution file is found; null otherwise
   */
  public static String solutionLocation(File projectFile, String sSolutionName) {

    String result = null;

    // check if project file's parent contains solution file
    File dir = projectFile != null ? projectFile.getParentFile() : null;
    if (dir != null) {
      if (containsSolutionFile(dir, sSolutionName)) {
        result = dir.getPath();
      } else {
        // search solution in parent's parent
        File parentDir = dir.getParentFile();
        if (containsSolutionFile(parentDir, sSolutionName)) {
          result = parentDir.getPath();
        }
      }
    }
    return result;
  }

  public static String solutionLocation(String sSolutionFilePath, File projectFile, String sSolutionName) {
    // An explicit solution file path wins over the search. Its directory is returned even when no
    // file exists at that location.
    if (sSolutionFilePath != null) {
      File solutionDir = new File(sSolutionFilePath).getParentFile();
      if (solutionDir != null) {
        return solutionDir.getPath();
      }
    }
    return solutionLocation(projectFile, sSolutionName);
  }

  /**
   * Checks if folder specified contains solution file
   * 
   * @param dir
   *          folder to check
   * @param sSolutionName
   *          solution name to search
   * @return boolean
   */
  public static boolean containsSolutionFile(File dir, String sSolutionName) {
    boolean result = false;
    if ((dir != null) && dir.isDirectory()) {
      // The list is read only after isDirectory, but it could still be null if the listing fails.
      String[] dirFiles = dir.list();
      for (int i = 0; i < dirFiles.length; i++) {
        // The file names are matched by suffix and case-insensitively, so a name such as "MyApp"
        // also matches "OtherMyApp.sln".
        if (dirFiles[i].toLowerCase().endsWith(sSolutionName.toLowerCase() + ".sln")) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Checks if src path is an existing file with a parent folder
   * 
   * @param srcPath
   *          the path to check
   * @return parent folder location on success; null otherwise
   */
  public static String getInputDir(String srcPath) {
    String result = null;
    if (srcPath != null) {
      File file = new File(srcPath);
      // This returns null for missing paths and for directories.
      if (file.exists() && file.isFile()) {
        String parentPath = file.getParent();
        if (parentPath != null) {
          result = parentPath;
        }
      }
    }
    return result;
  }

  /**
   * Returns User directory resolved from MSBuild global macros
   * 
   * @return String
   */
  public static String getUserRootDir() {

    String sLocalAppData = CppTestEnvironmentUtil.getEnv("LOCALAPPDATA");
    if (sLocalAppData != null) {
      // C:\Users\<active directory ID>\AppData\Local + Microsoft\MSBuild\v4.0\
      File file = new File(sLocalAppData, "Microsoft\\MSBuild\\v4.0\\");
      if (file.exists()) {
        return file.getPath();
      }
    }
    // This warning is also logged when LOCALAPPDATA is set but the MSBuild directory does not
    // exist.
    Logger.getLogger().warn(
        "Can't resolve UserDirRoot property value, LOCALAPPDATA environment variable is not set.");

    return null;
  }

  /**
   * Builins property resolver for target file defined by File
   * 
   * @param file
   *          target file
   * @return BuiltInMacroResolver instance; this instance is always case insensitive
   */
  public static BuiltInMacroResolver getTargetFileBuiltinPropertiesResolver(File file) {
    // Passing true here means MSBuild macros that are not defined are left in the text as written.
    BuiltInMacroResolver resolver = new BuiltInMacroResolver(true);
    resolver.addVariable("MSBuildThisFileFullPath", file.getAbsolutePath());
    File parentFile = file.getParentFile();
    if (parentFile != null) {
      // A trailing backslash is appended because MSBuild's MSBuildThisFileDirectory includes the
      // separator.
      resolver.addVariable("MSBuildThisFileDirectory", parentFile.getAbsolutePath() + '\\');
    }
    resolver.addVariable("MSBuildThisFile", file.getName());
    resolver.addVariable("MSBuildThisFileName", IOUtil.removeFileExtension(file.getName()));

    return resolver;
  }

  /**
   * Converts Windows path separators to forward slashes
   */
  public static String prepareRelativePath(String sPath) {
    return sPath.replace('\\', '/');
  }


  /**
   * Gets currently processed project file from local properties; when property is not set null in
   * returned 
   * @param context service configuration context 
   * @return String if currently processed project file name is known; null otherwise
   */
  public static String getProjectPath(IResultsServiceContext context) {
    return context.getPreferences().getProperty(PROJECT_PATH_PROPERTY);
  }

  /**
   * Saves project path being currently processed as local variable
   * @param context service configuration context
   * @param sPath path to project file
   */
  public static void setProjectPath(IResultsServiceContext context, String sPath) {
    context.getPreferences().setProperty(PROJECT_PATH_PROPERTY, sPath);
  }

  public static class BuiltInMacroResolverWrapper implements IBuiltInMacroResolver {
    private final IBuiltInMacroResolver[] _resolvers;

    public BuiltInMacroResolverWrapper(IBuiltInMacroResolver... args) {
      _resolvers = args;
    }

    public boolean needResolving(String s) {
      for (IBuiltInMacroResolver resolver : _resolvers) {
        if (resolver.needResolving(s)) {
          return true;
        }
      }
      return false;
    }

    public String resolveVariables(String s, boolean bForceUndefinedVariables) {
      String sResult = s;
      // Resolvers run in order, each one working on the output of the previous one. needResolving
      // is true if any of them reports it.
      for (IBuiltInMacroResolver resolver : _resolvers) {
        sResult = resolver.resolveVariables(sResult, bForceUndefinedVariables);
      }
      return sResult;
    }

    public String resolveVariables(String s) {
      return resolveVariables(s, false);
    }
  }

  /**
   * 
   * Resolves $(name) and %(name) variables in a string expression using case insensitive lookup of
   * environment variables and added variables. Undefined variables are replaced with empty string
   * unless skipping undefined variables is enabled.
   * 
   * 
   */
  public static class BuiltInMacroResolver implements IBuiltInMacroResolver {

    private final Map<String, String> _variables = new HashMap<String, String>();

    private final boolean _bSkipUndefinedVariables;

    /**
     * Creates resolver object with specific variables always case insensitive
     * 
     * @param bSkipUndefinedVariables
     *          enables skipping undefined variables during resolve; that means unresolved variables will be left as it
     *          and not replaced with empty string
     */
    public BuiltInMacroResolver(boolean bSkipUndefinedVariables) {
      Map<String, String> env = CppTestEnvironmentUtil.getEnv();
      for (Map.Entry<String, String> entry : env.entrySet()) {
        // Environment names are lowercased so that lookups are case-insensitive. Variables added
        // later with the same name override the environment value.
        _variables.put(entry.getKey().toLowerCase(), entry.getValue());
      }
      _bSkipUndefinedVariables = bSkipUndefinedVariables;
    }

    public BuiltInMacroResolver() {
      this(false);
    }

    public void addVariable(String sName, String sValue) {
      // A null value removes the variable, including an environment variable of the same name.
      if (sValue == null) {
        _variables.remove(sName.toLowerCase());
      } else {
        _variables.put(sName.toLowerCase(), sValue);
      }
    }

    public void addAll(Map<String, String> variables) {
      for (Map.Entry<String, String> entry : variables.entrySet()) {
        addVariable(entry.getKey(), entry.getValue());
      }
    }

    public String resolveVariables(String s) {
      return resolveVariables(s, false);
    }

    /**
     * 
     * @param s
     *          input string
     * @param bForceUndefinedVariables
     *          enables replacing undefined variables regardless of _bSkipUndefinedVariables variable
     * @return String with replace values; always case insensitive
     */
    public String resolveVariables(String s, boolean bForceUndefinedVariables) {
      if (s == null) {
        return s;
      }
      int cnt = 0;
      // MAX_ITERATIONS caps the number of passes at 5, which ends the loop when variables refer to
      // each other in a cycle.
      while (cnt < MAX_ITERATIONS) {
        Matcher matcher = REGEXP.matcher(s);
        boolean bReplaced = false;
        // Each pass scans the string as it stood before any replacement; the matcher keeps working
        // on that original text while s is rewritten. Every occurrence of the matched text is
        // replaced at once, so a repeated variable is substituted in a single step.
        while (matcher.find()) {
          String sVariable = matcher.group(1);
          String sReplaceTo =
              _variables.get(sVariable.substring(2, sVariable.length() - 1).toLowerCase());
          // An undefined variable is left untouched only when the resolver skips undefined
          // variables and the caller has not forced replacement; in every other case it becomes
          // the empty string.
          if ((sReplaceTo == null) && _bSkipUndefinedVariables && !bForceUndefinedVariables) {
            // skip this iteration
            continue;
          }
          sReplaceTo = (sReplaceTo != null) ? sReplaceTo : ""; //$NON-NLS-1$
          s = s.replace(sVariable, sReplaceTo);
          bReplaced = true;
        }
        cnt++;
        // Another pass is made only when something was replaced and '$' or '%' still remains, so
        // values that themselves contain macros get expanded. Resolvers that skip undefined
        // variables always stop after one pass.
        if (!_bSkipUndefinedVariables && bReplaced) {
          if (needResolving(s)) {
            continue;
          }
        }
        break;
      }
      return s;
    }

    public boolean needResolving(String s) {
      return s.indexOf('$') >= 0 || s.indexOf('%') >= 0;
    }

    /**
     * The name part excludes both parentheses, so only innermost macros match. Nested forms such
     * as "$(A$(B))" get resolved from the inside out over successive passes.
     */
    private static final Pattern REGEXP = Pattern.compile("([%$]\\([^\\)\\(]*\\))");
    private static final int MAX_ITERATIONS = 5;
  }
}
