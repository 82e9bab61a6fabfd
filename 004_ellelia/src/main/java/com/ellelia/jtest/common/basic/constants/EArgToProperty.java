/*
 * Maps each command-line switch to a property key and to a set of value kinds. The kinds tell
 * whether a switch takes one value, several values, an optional value, a boolean or a file path.
 * The constructor puts "-" in front of the switch name. encodeMultiplePart and decodeMultiplePart
 * escape a separator so that several values can share one string. cleanCmdLineArg normalises a
 * user-typed switch into the "-name" form.
 */
package com.ellelia.jtest.common.basic.constants;

import java.util.Arrays;
import java.util.EnumSet;

public enum EArgToProperty {

  CONFIGURATION("config", "jtest.configuration", EArgType.ONE_VALUE), 
  DATA("data", "jtest.data", EArgType.MULTIPLE_VALUE, EArgType.FILE_VALUE), 
  DATAUPDATE("data.update", "jtest.data.update", EArgType.MULTIPLE_VALUE), 
  LOCALSETTINGS("localsettings", "jtest.localsettings", EArgType.MULTIPLE_VALUE, EArgType.FILE_VALUE),
  SETTINGS("settings", "jtest.settings", EArgType.MULTIPLE_VALUE, EArgType.FILE_VALUE), 
  PROPERTY("property", "jtest.settings.property", EArgType.MULTIPLE_VALUE),
  RESOURCE("resource", "jtest.resource", EArgType.MULTIPLE_VALUE), 
  REPORT("report", "report.location", EArgType.ONE_VALUE, EArgType.FILE_VALUE), 
  PUBLISH("publish", "report.dtp.publish", EArgType.BOOLEAN_VALUE), 
  LISTCONFIGS("listconfigs", "jtest.listconfigs", EArgType.OPTIONAL_ONE_VALUE),
  SHOWSETTINGS("showsettings", "jtest.showsettings", EArgType.BOOLEAN_VALUE), 
  FAIL("fail", "jtest.fail", EArgType.BOOLEAN_VALUE), 
  MONITOR("monitor", "jtest.monitor", EArgType.BOOLEAN_VALUE), 
  SHOWDETAILS("showdetails", "jtest.showdetails", EArgType.BOOLEAN_VALUE), 
  ENCODEPASS("encodepass", "jtest.encodepass", EArgType.OPTIONAL_ONE_VALUE),
  INCLUDE("include", "jtest.include", EArgType.MULTIPLE_VALUE), 
  EXCLUDE("exclude", "jtest.exclude", EArgType.MULTIPLE_VALUE), 
  PREANALYSIS_INCLUDE("preanalysis.include", "jtest.preanalysis.include", EArgType.MULTIPLE_VALUE), 
  PREANALYSIS_EXCLUDE("preanalysis.exclude", "jtest.preanalysis.exclude", EArgType.MULTIPLE_VALUE), 
  AUTOCONFIG("autoconfig", "jtest.autoconfig", EArgType.ONE_VALUE), 
  MACHINEID("machineid", "jtest.machineid", EArgType.BOOLEAN_VALUE), 
  STATICCOVERAGE("staticcoverage", "jtest.staticcoverage", EArgType.ONE_VALUE, EArgType.FILE_VALUE),
  RUNTIMECOVERAGE("runtimecoverage", "jtest.runtimecoverage", EArgType.ONE_VALUE, EArgType.FILE_VALUE),
  SYSTEMPROPERTY("systemproperty", "jtest.systemproperty", EArgType.MULTIPLE_VALUE),
  
  PROJECT_LOCATION("project.location", "jtest.project.location", EArgType.ONE_VALUE),
  PROJECT_JSONPATH("project.jsonpath", "jtest.project.jsonpath", EArgType.ONE_VALUE),
  PROJECT_NAME("project.name", "jtest.project.name", EArgType.ONE_VALUE),
  PROJECT_ENCODING("project.encoding", "jtest.project.encoding", EArgType.ONE_VALUE),
  PROJECT_SOURCEPATH("project.sourcepath", "jtest.project.sourcepath", EArgType.MULTIPLE_VALUE),
  PROJECT_RESOURCEPATH("project.resourcepath", "jtest.project.resourcepath", EArgType.MULTIPLE_VALUE),
  PROJECT_SOURCELEVEL("project.sourcelevel", "jtest.project.sourcelevel", EArgType.ONE_VALUE),
  PROJECT_CLASSPATH("project.classpath", "jtest.project.classpath", EArgType.ONE_VALUE),
  PROJECT_CLASSPATH_JARS("project.classpath.jars.dir", "jtest.project.classpath.jars.dir", EArgType.MULTIPLE_VALUE),
  PROJECT_JAVAHOME("project.javahome", "jtest.project.javahome", EArgType.ONE_VALUE),
  PROJECT_JUNITOUTCOMES("project.junit.outcomes", "jtest.project.junit.outcomes", EArgType.MULTIPLE_VALUE),
  PROJECT_COMPILATION_CLASSES("project.compilation.classes", "jtest.project.compilation.classes", EArgType.ONE_VALUE),
  
  /**
   * Through the two-argument constructor, the given string becomes the property key and the switch
   * name is empty, so getCmdlineArg returns just "-".
   */
  INSTALLDIR("jtest.installdir", EArgType.ONE_VALUE, EArgType.FILE_VALUE),
  WORKSPACE_DIR("workspace", "jtest.workspace.dir", EArgType.ONE_VALUE, EArgType.FILE_VALUE),
  
  RUNTIME_CMDLINE("runtime.command_line", EArgType.ONE_VALUE),

  LAUNCHER_IDE("jtest.launcher.ide", EArgType.ONE_VALUE);


  /**
   * This is a compile-time constant, so the enum constructors can use it even though the constants
   * are built before the other static fields are initialised.
   */
  public static final String ARG_CHAR = "-";
  
  private final String _sCmdlineArg;
  private final String _sPropertyKey;
  private final EnumSet<EArgType> _types;

  private enum EArgType {
    ONE_VALUE, MULTIPLE_VALUE, NO_VALUE, BOOLEAN_VALUE, OPTIONAL_ONE_VALUE, FILE_VALUE
  };


  EArgToProperty(String cmdlineName, EArgType... types) {
    this("", cmdlineName, types);
  }
  
  EArgToProperty(String cmdlineName, String propertyKey, EArgType... types) {
    _sCmdlineArg = ARG_CHAR + cmdlineName;
    _sPropertyKey = propertyKey;
    // EnumSet.copyOf throws IllegalArgumentException on an empty collection, so every constant
    // must pass at least one EArgType.
    _types = EnumSet.copyOf(Arrays.asList(types));
  }

  public String getCmdlineArg() {
    return _sCmdlineArg;
  }

  public String getPropertyKey() {
    return _sPropertyKey;
  }

  public boolean isMultiple() {
    return _types.contains(EArgType.MULTIPLE_VALUE);
  }

  public boolean isFlag() {
    return _types.contains(EArgType.NO_VALUE);
  }

  public boolean isOptional() {
    return _types.contains(EArgType.OPTIONAL_ONE_VALUE);
  }
  
  public boolean isBooleanFlag() {
    return _types.contains(EArgType.BOOLEAN_VALUE);
  }
  
  public boolean isFile() {
    return _types.contains(EArgType.FILE_VALUE);
  }
  
  /**
   * "&" is escaped before the separator, which is matched as a regular expression. With ",",
   * "a,b&c" becomes "a&separator;b&amp;c", and a literal "&separator;" in a value turns into
   * "&amp;separator;".
   */
  public static String encodeMultiplePart(String value, String separator) {
    return value.replaceAll("&", "&amp;").replaceAll(separator, "&separator;");
  }
  
  /**
   * The reverse of encodeMultiplePart: the separator placeholder is restored first, and "&amp;" is
   * unescaped last.
   */
  public static String decodeMultiplePart(String value, String separator) {
    // This applies to the example above: "a&separator;b&amp;c" turns back into "a,b&c", and
    // "&amp;separator;" turns back into "&separator;" because its "&" is restored only after the
    // placeholder step.
    return value.replace("&separator;", separator).replaceAll("&amp;", "&");
  }

  /**
   * The leading-"-" test runs before trimming, so " -x" is returned unchanged. Otherwise the
   * argument is trimmed and lowercased, every "-" and "_" is removed, and one "-" is put back in
   * front. For example, "--Data_Update" becomes "-dataupdate", while dots are kept, so
   * "-Data.Update" becomes "-data.update".
   */
  public static String cleanCmdLineArg(String arg){
    if (arg == null || arg.length() == 0 || !arg.startsWith(ARG_CHAR)) {
      return arg;
    }
    String result = arg.trim().toLowerCase();
    for(String s : _CMD_LINE_SWITCH_CHARS_TO_SKIP){
      result = result.replaceAll(s, "");
    }
    return ARG_CHAR + result;
  }
  
  /**
   * This array is initialised during class initialisation, which runs after the constants are
   * built; no constant uses it.
   */
  private static final String[] _CMD_LINE_SWITCH_CHARS_TO_SKIP = new String[] { ARG_CHAR, "_" };
  
}
