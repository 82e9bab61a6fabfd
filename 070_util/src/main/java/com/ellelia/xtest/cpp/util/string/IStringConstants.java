/*
 * Shared string literals used across the code: language keywords, punctuation, property and marker
 * names, file extensions and loopback host names. Fields of an interface are implicitly public
 * static final. Those set from literals are compile-time constants copied into every class that
 * uses them, so changing one means recompiling those classes. LINE_SEPARATOR, FILE_SEPARATOR and
 * PATH_SEPARATOR are instead computed once, when the interface is initialized.
 */
package com.ellelia.xtest.cpp.util.string;

public interface IStringConstants {
  // common keywords
  String KEYWORD_CLASS = "class";
  String INT = "int";
  String NEW = "new";
  String INIT = "init";
  String MAIN_STR = "main";
  String THIS_KEYWORD = "this";
  String DEFAULT = "default";

  // non-printing chars
  String DOUBLE_TAB = "\t\t";
  String TWO_SPACES = "  ";

  // printing single chars
  String CHAR_AMPERSAND = "&";
  String CHAR_AT = "@";
  /**
   * Java escape for a single backslash character; the string has length 1.
   */
  String CHAR_BACKSLASH = "\\";
  String CHAR_COLON = ":";
  String COLON_SP = ": ";
  String CHAR_COMMA = ",";
  String CHAR_DOLLAR = "$";
  String CHAR_DOT = ".";
  String CHAR_DOT_SPACE = ". ";
  String CHAR_EQUALS = "=";
  String CHAR_EXCLAMATION = "!";
  String CHAR_FORWARDSLASH = "/";
  String CHAR_HASH = "#";
  String CHAR_QUESTION_MARK = "?";
  String CHAR_LEFT_BRACE = "{";
  String CHAR_RIGHT_BRACE = "}";
  String CHAR_LEFT_SQUARE_BRACKET = "[";
  String CHAR_RIGHT_SQUARE_BRACKET = "]";
  String CHAR_LEFT_TRIANGLE_BRACKET = "<";
  String CHAR_RIGHT_TRIANGLE_BRACKET = ">";
  String CHAR_PIPE = "|";
  String CHAR_PLUS = "+";
  String CHAR_QUOTE = "\"";
  String CHAR_SINGLE_QUOTE = "'";
  /**
   * CHAR_RETURN is a lone carriage return, while CARRIAGE_RETURN below is the two-character CR LF
   * pair.
   */
  String CHAR_RETURN = "\r";
  String CHAR_LINEFEED = "\n";
  String CARRIAGE_RETURN = "\r\n";
  String CHAR_SEMI_COLON = ";";
  /**
   * Same value as CHAR_FORWARDSLASH, so the two compare equal.
   */
  String CHAR_SLASH = "/";
  String CHAR_SPACE = " ";
  String CHAR_STAR = "*";
  /**
   * Same value as ONE further down.
   */
  String CHAR_ONE = "1";
  String CHAR_TAB = "\t";
  String CHAR_UNDERSCORE = "_";

  String DOUBLE_COLON = "::";

  // other strings
  String EMPTY = "";
  /**
   * Taken from the line.separator system property, falling back to a line feed when that property
   * is unset.
   */
  String LINE_SEPARATOR = UString.getLineSeparator();
  /**
   * System.getProperty returns null for an unset property, and in that case this constant is null
   * too.
   */
  String FILE_SEPARATOR = System.getProperty("file.separator");
  String PATH_SEPARATOR = System.getProperty("path.separator");
  String PARASOFT_PREFIX = "com.ellelia";
  String TRUE = "true";
  String FALSE = "false";
  String OFF = "OFF";
  String ON = "ON";
  String NO = "no";
  String YES = "yes";
  String ZERO = "0";
  String ONE = "1";

  String INITIALIZER = "Initializer";
  String METHOD = "Method";
  String FIELD = "Field";
  String PARAMETER = "Parameter";
  String LABEL = "Label";
  String CLASS = "Class";
  String FUNCTION = "Function";
  String VALUE = "VALUE";
  String TRUE_UPPER = "TRUE";
  String FALSE_UPPER = "FALSE";
  String ERROR = "ERROR";
  String WARNING = "WARNING";
  String INFO = "INFO";
  String ERRORS = "ERRORS";
  String SCOPE = "SCOPE";
  String PAREN_SEMI = ");";
  String RETURN_SP = "return ";
  String PARENS = "()";
  String LEFT_PARENTHESIS = "(";
  String RIGHT_PARENTHESIS = ")";
  String RIGHT_BRACE_SP = "} ";
  String LEFT_BRACE_SPACES = " { ";
  String COMMA_SP = ", ";
  String AFTER = "AFTER";
  String BEFORE = "BEFORE";
  String ERROR_TYPE = "ERROR_TYPE";
  /**
   * As a regular expression this matches any run of characters other than line terminators, not a
   * literal dot followed by a star.
   */
  String WILDCARD = ".*";
  String FIELD_LOWER = "field";
  String METHOD_LOWER = "method";
  String FILE_LOWER = "file";
  String JAR_EXT = ".jar";
  String ZIP_EXT = ".zip";
  String HTML_EXT = ".html";
  String TXT_EXT = ".txt";
  String ELLIPSIS = "...";
  String SPACE_LBRACE = " {";
  /**
   * Four spaces, twice TWO_SPACES.
   */
  String STANDARD_INDENT = "    ";
  String ENABLED = "enabled";
  String UNKNOWN = "unknown";

  // xml
  String XML_START_COMMENT = "<!--";
  String XML_END_COMMENT = "-->";
  String CHAR_HYPHEN = "-";
  String QUOTE_XML_END_TAG = "\">";
  String REMOVE = "remove";
  String DESCRIPTION = "description";
  String NULL = "null";
  String NAME = "name";
  String LEFT_RIGHT_SQ_BRACKETS = "[]";
  String ADD = "add";
  String IMPORT_SP = "import ";
  String TARGET = "target";
  String GET = "get";
  String VALUE_LC = "value";
  String WRAPPER = "WRAPPER";
  String SEVERITY = "severity";
  String TYPE = "type";
  String CONFIG = "config";

  // operator names
  String DOUBLE_GT = ">>";
  /**
   * The unsigned right shift operator, next to the signed shift above.
   */
  String TRIPLE_GT = ">>>";
  String HAS = "has";
  String IS = "is";

  String ILLEGAL_ARGUMENT = "Illegal argument: ";
  String ILLEGAL_NEW_VALUE = "Illegal new value: ";
  String ILLEGAL_PROPERTY = "Illegal property: ";
  String NO_SUCH_COLUMN = "No such column: ";
  String SPACE_PAREN = " (";
  String SPACE_STR = "Space";
  String TAB_STR = "Tab";
  String REPLACE = "REPLACE";
  String ERROR_SIDE = "ERROR_SIDE";
  String LEFT = "left";
  String RIGHT = "right";
  String DBC_RESULT_NOT_NULL = "$result!=null";

  // quick fix property names
  String SPACES_PER_TAB = "SPACES_PER_TAB";
  String QUICKFIX_NUM = "QUICKFIX_NUM";
  String IS_QUICKFIXABLE = "IS_QUICKFIXABLE";
  String TAB_POLICY = "TAB_POLICY";
  String INSERT_POS = "INSERT_POS";
  String NODE_BEFORE = "NODE_BEFORE";
  String QUALIFIER = "QUALIFIER";
  String IMPORT_TO_ADD = "IMPORT_TO_ADD";
  String NEW_CAST = "NEW_CAST";

  // comment tags
  String SINGLE_LINE_COMMENT_START = "//";
  String MULTI_LINE_COMMENT_START = "/*";
  String MULTI_LINE_COMMENT_END = "*/";

  String LOCALHOST = "localhost";
  String LOCALHOST_IP = "127.0.0.1";
  /**
   * IPv6 loopback address, the counterpart of LOCALHOST_IP.
   */
  String LOCALHOST_IP6 = "::1";
  String PROTOCOL_TERMINATOR = "://";
  String SIGNATURE = "SIGNATURE";
  String XML = "xml";
  String HTML = "html";

  String VOID_STR = "void";

  String DOT_SLASH = "./";
  /**
   * A charset name that Charset.forName accepts on every Java platform.
   */
  String UTF = "UTF-8";
  String ID = "id";

  String SYSTEM_IN = "System.in";
  String SYSTEM_OUT = "System.out";
  String SYSTEM_ERR = "System.err";

}
