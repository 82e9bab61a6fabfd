package com.ellelia.xtest.results.info;

/**
 * Metric results IDs constants.
 */
public interface IMetricResultsConsts {

  //
  // Java Metric Consts
  //

  /**
   * Information object type: the number of methods with "Bugzilla" tag.
   */
  public static final int NUMBER_OF_METHODS_WITH_BUGZILLA_TAG = 0x000A;

  /**
   * Information object type: the number of methods with "Design By Contract" tag.
   */
  public static final int NUMBER_OF_METHODS_WITH_DBC_TAG = 0x000B;

  /**
   * Information object type: the number of methods with JUnit type.
   */
  public static final int NUMBER_OF_METHODS_WITH_JUNIT = 0x000C;

  /**
   * Information object type: the number of methods.
   */
  public static final int NUMBER_OF_METHODS = 0x000D;

  /**
   * Information object type: average number of code lines in all methods.
   */
  public static final int LINES_OF_CODES_IN_METHOD = 0x000E;

  /**
   * Information object type: the number of static methods.
   */
  public static final int NUMBER_OF_STATIC_METHODS = 0x000F;

  /**
   * Information object type: the number of classes.
   */
  public static final int NUMBER_OF_CLASSES = 0x0010;

  /**
   * Information object type: the number of instance fields.
   */
  public static final int NUMBER_OF_INSTANCE_FIELDS = 0x0011;

  /**
   * Information object type: the number of packages.
   */
  public static final int NUMBER_OF_PACKAGES = 0x0012;

  /**
   * Information object type: the number of overriden methods.
   */
  public static final int NUMBER_OF_OVERRIDEN_METHODS = 0x0014;

  /**
   * Information object type: the number of static fields.
   */
  public static final int NUMBER_OF_STATIC_FIELDS = 0x0015;

  /**
   * Information object type: the number of interfaces.
   */
  public static final int NUMBER_OF_INTERFACES = 0x0016;

  /**
   * Information object type: the number of subclasses.
   */
  public static final int NUMBER_OF_SUBCLASSES = 0x0017;

  /**
   * Information object type: the number of design by contract comments.
   */
  public static final int NUMBER_OF_DBC_DECLARATIONS = 0x0018;

  /**
   * Information object type: the number of JUnit methods.
   */
  public static final int NUMER_OF_JUNIT_METHODS = 0x0019;

  /**
   * Information object type: the number of problem reports.
   */
  public static final int NUMBER_OF_PRS = 0x001A;

  /**
   * Information object type: the number of protected classes.
   */
  public static final int NUMBER_OF_CLASSES_PROTECTED = 0x001B;

  /**
   * Information object type: the number of public classes.
   */
  public static final int NUMBER_OF_CLASSES_PUBLIC = 0x001C;

  /**
   * Information object type: the number of private classes.
   */
  public static final int NUMBER_OF_CLASSES_PRIVATE = 0x001D;

  /**
   * Information object type: the number of default classes.
   */
  public static final int NUMBER_OF_CLASSES_DEFAULT = 0x001E;

  /**
   * Information object type: the number of implementing classes.
   */
  public static final int NUMBER_OF_CLASSES_IMPLEMENTING = 0x001F;

  /**
   * Information object type: Martin's coupling instability metric.
   */
  public static final int MARTIN_COUPLINGS_INSTABILITY = 0x0020;

  /**
   * Information object type: the weighted methods of class.
   */
  public static final int WEIGHTED_METHODS_OF_CLASS = 0x0021;

  /**
   * Information object type: the cyclomatic complexity metric.
   */
  public static final int CYCLOMATIC_COMPLEXITY = 0x0022;

  /**
   * Information object type: Martin's afferent coupling metric.
   */
  public static final int MARTIN_AFFERENT = 0x0023;

  /**
   * Information object type: Martin's coupling distance metric.
   */
  public static final int MARTIN_COUPLINGS_DISTANCE = 0x0024;

  /**
   * Information object type: nested blocks depth.
   */
  public static final int NESTED_BLOCKS_DEPTH = 0x0025;

  /**
   * Information object type: the number of parameters in method.
   */
  public static final int NUM_OF_PARAMETERS = 0x0026;

  /**
   * Information object type: the number of code lines.
   */
  public static final int NUM_OF_CODE_LINES = 0x0027;

  /**
   * Information object type: specialization index metric.
   */
  public static final int SPECIALIZATION_INDEX = 0x0028;

  /**
   * Information object type: Martin's coupling abstactness metric.
   */
  public static final int MARTIN_COUPLINGS_ABSTRACTNESS = 0x0029;

  /**
   * Information object type: base classes depth.
   */
  public static final int INHERITANCE_DEPTH = 0x002A;

  /**
   * Information object type: lack of cohesion metric.
   */
  public static final int LACK_OF_COHESION = 0x002B;

  /**
   * Information object type: Martin's efferent coupling metric.
   */
  public static final int MARTIN_COUPLINGS_EFFERENT = 0x002C;

  /**
   * Information object type: maintainability metric.
   */
  public static final int MAINTAINABILITY_INDEX = 0x002D;

  /**
   * Information object type: the number of lines in file.
   */
  public static final int LINE_OF_CODES_IN_FILE = 0x002E;

  /**
   * Information object type: comment ratio metric. 
   */
  public static final int DOCUMENTATION_COMMENT_RATIO = 0x002F;
  /**
   * Information object type: implementation comment ratio metric. 
   */
  public static final int IMPLEMENTATION_COMMENT_RATIO = 0x0030;

  /**
   * Information object type: comment to code ratio metric. 
   */
  public static final int DOCUMENTATION_TRUE_COMMENT_RATIO = 0x0031;
  /**
   * Information object type: implementation comment to code ratio metric. 
   */
  public static final int IMPLEMENTATION_TRUE_COMMENT_RATIO = 0x0032;
  /**
   * Information object type: maximum nesting level metric. 
   */
  public static final int MAX_NUM_OF_LEVEL = 0x0033;
  /**
   * Information object type: number of class coupling metric. 
   */
  public static final int NUM_CLASS_COUPLING = 0x0034;
  /**
   * Information object type: response for class metric. 
   */
  public static final int RESPONSE_FOR_CLASS = 0x0035;
  /**
   * Information object type: fan out metric. 
   */
  public static final int FAN_OUT = 0x0036;
  /**
   * Information object type: max size operation metric. 
   */
  public static final int MAX_SIZE_OPERATION = 0x0037;
  /**
   * Information object type: the number of lines in type.
   */
  public static final int LINE_OF_CODES_IN_TYPE = 0x0038;
  /**
   * Information object type: number of statements. 
   */
  public static final int NUM_OF_STATEMENTS = 0x0039;
  /**
   * Information object type: number of all methods. 
   */
  public static final int NUM_OF_ALL_METHODS = 0x003A;
  /**
   * Information object type: number of operations. 
   */
  public static final int NUM_OF_OPERATIONS = 0x003B;
  /**
   * Information object type: blank lines of method metric. 
   */
  public static final int BLANK_LINES_IN_METHOD = 0x003C;
  /**
   * Information object type: blank lines of type metric. 
   */
  public static final int BLANK_LINES_IN_TYPE = 0x003D;
  /**
   * Information object type: comment lines of method metric. 
   */
  public static final int COMMENT_LINES_IN_METHOD = 0x003E;
  /**
   * Information object type: comment lines of type metric. 
   */
  public static final int COMMENT_LINES_IN_TYPE = 0x003F;
  /**
   * Information object type: the number of all fields. 
   */
  public static final int NUM_OF_FIELDS = 0x0040; 
  /**
   * Information object type: the number of package fields. 
   */
  public static final int NUM_OF_PKG_FIELDS = 0x0041;
  /**
   * Information object type: the number of private fields. 
   */
  public static final int NUM_OF_PRI_FIELDS = 0x0042;
  /**
   * Information object type: the number of protected fields. 
   */
  public static final int NUM_OF_PRO_FIELDS = 0x0043;
  /**
   * Information object type: the number of public fields. 
   */
  public static final int NUM_OF_PUB_FIELDS = 0x0044;
  /**
   * Information object type: the number of package methods. 
   */
  public static final int NUM_OF_PKG_METHODS = 0x0045;
  /**
   * Information object type: the number of private methods. 
   */
  public static final int NUM_OF_PRI_METHODS = 0x0046;
  /**
   * Information object type: the number of protected methods. 
   */
  public static final int NUM_OF_PRO_METHODS = 0x0047;
  /**
   * Information object type: the number of public methods. 
   */
  public static final int NUM_OF_PUB_METHODS = 0x0048;
  /**
   * Information object type: the number of lines in file.  
   */
  public static final int NUM_OF_LINES_IN_FILE = 0x0049;
  /**
   * Information object type: the number of lines in type.  
   */
  public static final int NUM_OF_LINES_IN_TYPE = 0x004A;
  /**
   * Information object type: the number of lines in method.  
   */
  public static final int NUM_OF_LINES_IN_METHOD = 0x004B;
  /**
   * Information object type: the number of constructors.  
   */
  public static final int NUM_OF_CONSTRUCTORS = 0x004C;
  /**
   * Information object type: the number of throw statements in method.  
   */
  public static final int NUM_OF_THROWS_IN_METHOD = 0x004D;
  /**
   * Information object type: the number of nested If statements in method.  
   */
  public static final int NESTED_IF_STATEMENTS = 0x004E;
  /**
   * Information object type: the number of nested Try statements in method.  
   */
  public static final int NESTED_TRY_STATEMENTS = 0x004F;
  /**
   * Information object type: the number of import statements in file.  
   */
  public static final int NUM_OF_IMPORT_STATEMENTS = 0x0050;
  /**
   * Information object type: the number of method invocations.  
   */
  public static final int NUM_OF_METHOD_INVOCATIONS = 0x0051;
  /**
   * Information object type: the number of return statements in method.  
   */
  public static final int NUM_OF_RETURN_STATEMENTS = 0x0052;
  /**
   * Information object type: the direct type metric. 
   */
  public static final int NUM_OF_DIRECT_TYPE = 0x0053;
  /**
   * Information object type: the NPath Complexity metric. 
   */
  public static final int NPATH_COMPLEXITY = 0x0054;
  /**
   * Information object type: the percentage of Javadoc declaration ratio. 
   */
  public static final int PERCENT_DECL_JAVADOC = 0x0055;
  /**
   * Information object type: comment ratio metric. 
   */
  public static final int IMPLEMENTATION_COMMENT_RATIO_CLASS = 0x0056;
  /**
   * Information object type: comment ratio metric. 
   */
  public static final int IMPLEMENTATION_TRUE_COMMENT_RATIO_CLASS = 0x0057;
  /**
   * Information object type: effective implementation lines in file. 
   */
  public static final int EFFECTIVE_CODE_LINES_FILE = 0x0058;
  /**
   * Information object type: effective implementation lines in method. 
   */
  public static final int EFFECTIVE_CODE_LINES_METHOD = 0x0059;
  /**
   * Information object type: effective implementation lines in class. 
   */
  public static final int EFFECTIVE_CODE_LINES_TYPE = 0x005A;

  /**
   * Information object type: inherited doc comment ratio metric. 
   */
  public static final int DOCUMENTATION_INHERITED_COMMENT_RATIO = 0x005B;
  /**
   * Information object type: inherited doc 'true' comment ratio metric. 
   */
  public static final int DOCUMENTATION_TRUE_INHERITED_COMMENT_RATIO = 0x005C;
  
  /**
   * Information object type: num string literals type metric. 
   */
  public static final int NUM_STRING_LITERALS_TYPE = 0x005D;
  
  /**
   * Information object type: num keyword new type metric. 
   */
  public static final int NUM_KEYWORD_NEW_TYPE = 0x005E;
  
  /**
   * Information object type: essential complexity metric. 
   */
  public static final int ESSENTIAL_COMPLEXITY = 0x005F;
  
  /**
   * Information object type: too many static imports metric.
   */
  public static final int TOO_MANY_STATIC_IMPORTS = 0x0060;
  
  /**
   * Information object type: percent of public members metric.
   */
  public static final int PERCENT_PUBLIC_MEMBERS_CLASS = 0x0061;
  
}
