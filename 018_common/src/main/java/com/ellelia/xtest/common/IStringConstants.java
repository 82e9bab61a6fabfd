package com.ellelia.xtest.common;

import com.ellelia.xtest.common.text.UString;

/**
 * Constant strings to be used across the IDE.
 */
public interface IStringConstants
{
  String KEYWORD_CLASS = "class"; //$NON-NLS-1$
  String INT = "int"; //$NON-NLS-1$
  String NEW = "new"; //$NON-NLS-1$
  String INIT = "init"; //$NON-NLS-1$
  String MAIN_STR = "main"; //$NON-NLS-1$
  String THIS_KEYWORD = "this"; //$NON-NLS-1$
  String DEFAULT = "default"; //$NON-NLS-1$

  String DOUBLE_TAB = "\t\t"; //$NON-NLS-1$
  String TWO_SPACES = "  "; //$NON-NLS-1$
  String CHAR_AMPERSAND = "&"; //$NON-NLS-1$
  String CHAR_AT = "@"; //$NON-NLS-1$
  String CHAR_BACKSLASH = "\\"; //$NON-NLS-1$
  String CHAR_COLON = ":"; //$NON-NLS-1$
  String COLON_SP = ": "; //$NON-NLS-1$
  String CHAR_COMMA = ","; //$NON-NLS-1$
  String CHAR_DOLLAR = "$"; //$NON-NLS-1$
  String CHAR_DOT = "."; //$NON-NLS-1$
  String CHAR_DOT_SPACE = ". "; //$NON-NLS-1$
  String CHAR_EQUALS = "="; //$NON-NLS-1$
  String CHAR_EXCLAMATION = "!"; //$NON-NLS-1$
  String CHAR_FORWARDSLASH = "/"; //$NON-NLS-1$
  String CHAR_HASH = "#"; //$NON-NLS-1$
  String CHAR_QUESTION_MARK = "?"; //$NON-NLS-1$
  String CHAR_LEFT_BRACE = "{"; //$NON-NLS-1$
  String CHAR_RIGHT_BRACE = "}"; //$NON-NLS-1$
  String CHAR_LEFT_SQUARE_BRACKET = "["; //$NON-NLS-1$
  String CHAR_RIGHT_SQUARE_BRACKET = "]"; //$NON-NLS-1$
  String CHAR_LEFT_TRIANGLE_BRACKET = "<"; //$NON-NLS-1$
  String CHAR_RIGHT_TRIANGLE_BRACKET = ">"; //$NON-NLS-1$
  String CHAR_PIPE = "|"; //$NON-NLS-1$
  String CHAR_PLUS = "+"; //$NON-NLS-1$
  String CHAR_QUOTE = "\""; //$NON-NLS-1$
  String CHAR_SINGLE_QUOTE = "'"; //$NON-NLS-1$
  String CHAR_RETURN = "\r";  //$NON-NLS-1$
  String CHAR_LINEFEED = "\n"; //$NON-NLS-1$
  /**
   * Holds the two-character CR LF pair, not a lone '\r'; CHAR_RETURN is the single character.
   */
  String CARRIAGE_RETURN = "\r\n"; //$NON-NLS-1$
  String CHAR_SEMI_COLON = ";"; //$NON-NLS-1$
  /**
   * CHAR_SLASH and CHAR_FORWARDSLASH hold the same value.
   */
  String CHAR_SLASH = "/"; //$NON-NLS-1$
  String CHAR_SPACE = " "; //$NON-NLS-1$
  String CHAR_STAR = "*"; //$NON-NLS-1$
  String CHAR_ONE = "1"; //$NON-NLS-1$
  String CHAR_TAB = "\t"; //$NON-NLS-1$
  String CHAR_UNDERSCORE = "_"; //$NON-NLS-1$
  String DOUBLE_COLON = "::"; //$NON-NLS-1$
  String EMPTY = ""; //$NON-NLS-1$

  /**
   * The value comes from UString and is fixed once the interface is initialized.
   */
  String LINE_SEPARATOR = UString.getLineSeparator();
  /**
   * Read once from system properties when the interface is initialized. System.getProperty returns
   * null if a property is unset.
   */
  String FILE_SEPARATOR = System.getProperty( "file.separator" ); //$NON-NLS-1$
  String PATH_SEPARATOR = System.getProperty( "path.separator" ); //$NON-NLS-1$

  String TRUE = "true"; //$NON-NLS-1$
  String FALSE="false"; //$NON-NLS-1$
  String OFF = "OFF"; //$NON-NLS-1$
  String ON = "ON"; //$NON-NLS-1$
  String NO="no"; //$NON-NLS-1$
  String YES="yes"; //$NON-NLS-1$
  String ZERO = "0"; //$NON-NLS-1$
  /**
   * ONE and CHAR_ONE hold the same value.
   */
  String ONE = "1"; //$NON-NLS-1$

  String INITIALIZER = "Initializer"; //$NON-NLS-1$
  String METHOD = "Method"; //$NON-NLS-1$
  String FIELD = "Field"; //$NON-NLS-1$
  String PARAMETER = "Parameter"; //$NON-NLS-1$
  String LABEL = "Label"; //$NON-NLS-1$
  String CLASS = "Class"; //$NON-NLS-1$

  String FUNCTION = "Function"; //$NON-NLS-1$
  String VALUE = "VALUE"; //$NON-NLS-1$
  String TRUE_UPPER = "TRUE"; //$NON-NLS-1$
  String FALSE_UPPER = "FALSE"; //$NON-NLS-1$

  String ERROR = "ERROR"; //$NON-NLS-1$
  String ERRORS = "ERRORS"; //$NON-NLS-1$
  String SCOPE = "SCOPE"; //$NON-NLS-1$
  String PAREN_SEMI = ");"; //$NON-NLS-1$
  String RETURN_SP = "return "; //$NON-NLS-1$
  String PARENS = "()"; //$NON-NLS-1$
  String LEFT_PARENTHESIS = "("; //$NON-NLS-1$
  String RIGHT_PARENTHESIS = ")"; //$NON-NLS-1$
  String RIGHT_BRACE_SP = "} "; //$NON-NLS-1$
  String LEFT_BRACE_SPACES = " { "; //$NON-NLS-1$
  String COMMA_SP = ", "; //$NON-NLS-1$
  String AFTER = "AFTER"; //$NON-NLS-1$
  String BEFORE = "BEFORE"; //$NON-NLS-1$
  String ERROR_TYPE = "ERROR_TYPE"; //$NON-NLS-1$
  /**
   * As a regular expression, this matches any sequence of characters except line terminators.
   */
  String WILDCARD = ".*"; //$NON-NLS-1$

  String FIELD_LOWER = "field"; //$NON-NLS-1$
  String METHOD_LOWER = "method"; //$NON-NLS-1$
  String FILE_LOWER = "file"; //$NON-NLS-1$

  String EXTERNAL_SOURCES_FOLDER_NAME = "EXT"; //$NON-NLS-1$
  String JAR_EXT = ".jar"; //$NON-NLS-1$
  String ZIP_EXT = ".zip"; //$NON-NLS-1$
  String HTML_EXT = ".html"; //$NON-NLS-1$
  String TXT_EXT = ".txt"; //$NON-NLS-1$

  /**
   * Three ASCII dots, not the single ellipsis character.
   */
  String ELLIPSIS = "..."; //$NON-NLS-1$
  String SPACE_LBRACE = " {"; //$NON-NLS-1$

  /** Standard indentation for standard text editor. */
  String STANDARD_INDENT = "    "; //$NON-NLS-1$

  String ENABLED = "enabled"; //$NON-NLS-1$
  String UNKNOWN = "unknown"; //$NON-NLS-1$
  String XML_START_COMMENT = "<!--"; //$NON-NLS-1$
  String XML_END_COMMENT = "-->"; //$NON-NLS-1$
  String CHAR_HYPHEN = "-"; //$NON-NLS-1$
  String CHAR_SPACE_HYPHEN_SPACE = " - "; //$NON-NLS-1$
  String CHAR_PERCENT = "%"; //$NON-NLS-1$
  /**
   * Closes a quoted attribute and then the start tag, as in <a href="x">.
   */
  String QUOTE_XML_END_TAG = "\">"; //$NON-NLS-1$

  String REMOVE = "remove"; //$NON-NLS-1$
  String DESCRIPTION = "description"; //$NON-NLS-1$
  String NULL = "null"; //$NON-NLS-1$
  String NAME = "name"; //$NON-NLS-1$
  String LEFT_RIGHT_SQ_BRACKETS = "[]"; //$NON-NLS-1$
  String ADD = "add"; //$NON-NLS-1$
  String IMPORT_SP = "import "; //$NON-NLS-1$

  String TARGET = "target"; //$NON-NLS-1$
  String GET = "get"; //$NON-NLS-1$
  String VALUE_LC = "value"; //$NON-NLS-1$
  String WRAPPER = "WRAPPER"; //$NON-NLS-1$
  String SEVERITY = "severity"; //$NON-NLS-1$
  String TYPE = "type"; //$NON-NLS-1$
  String CONFIG = "config"; //$NON-NLS-1$

  /**
   * These are the Java signed and unsigned right shift operators.
   */
  String DOUBLE_GT = ">>"; //$NON-NLS-1$
  String TRIPLE_GT = ">>>"; //$NON-NLS-1$

  String HAS = "has"; //$NON-NLS-1$
  String IS = "is"; //$NON-NLS-1$

  /**
   * These message prefixes end in a space so the offending value can be appended directly.
   */
  String ILLEGAL_ARGUMENT = "Illegal argument: "; //$NON-NLS-1$
  String ILLEGAL_NEW_VALUE = "Illegal new value: "; //$NON-NLS-1$
  String ILLEGAL_PROPERTY = "Illegal property: "; //$NON-NLS-1$
  String NO_SUCH_COLUMN = "No such column: "; //$NON-NLS-1$

  String SPACE_PAREN = " ("; //$NON-NLS-1$
  String SPACE_STR = "Space"; //$NON-NLS-1$
  String TAB_STR = "Tab"; //$NON-NLS-1$
  String REPLACE = "REPLACE"; //$NON-NLS-1$
  String ERROR_SIDE = "ERROR_SIDE"; //$NON-NLS-1$
  String LEFT = "left"; //$NON-NLS-1$
  String RIGHT = "right"; //$NON-NLS-1$
  String DBC_RESULT_NOT_NULL = "$result!=null"; //$NON-NLS-1$

  String SPACES_PER_TAB = "SPACES_PER_TAB"; //$NON-NLS-1$
  String QUICKFIX_NUM = "QUICKFIX_NUM"; //$NON-NLS-1$
  String IS_QUICKFIXABLE = "IS_QUICKFIXABLE"; //$NON-NLS-1$
  String TAB_POLICY = "TAB_POLICY"; //$NON-NLS-1$
  String INSERT_POS = "INSERT_POS"; //$NON-NLS-1$
  String NODE_BEFORE = "NODE_BEFORE"; //$NON-NLS-1$
  String QUALIFIER = "QUALIFIER"; //$NON-NLS-1$
  String IMPORT_TO_ADD = "IMPORT_TO_ADD"; //$NON-NLS-1$
  String NEW_CAST = "NEW_CAST"; //$NON-NLS-1$

  String SINGLE_LINE_COMMENT_START = "//"; //$NON-NLS-1$
  String MULTI_LINE_COMMENT_START = "/*"; //$NON-NLS-1$
  String MULTI_LINE_COMMENT_END = "*/"; //$NON-NLS-1$
  String LOCALHOST = "localhost"; //$NON-NLS-1$
  String LOCALHOST_IP = "127.0.0.1"; //$NON-NLS-1$
  /**
   * The IPv6 loopback address, the counterpart of LOCALHOST_IP.
   */
  String LOCALHOST_IP6 = "::1"; //$NON-NLS-1$
  String PROTOCOL_TERMINATOR = "://"; //$NON-NLS-1$
  String SIGNATURE = "SIGNATURE"; //$NON-NLS-1$
  String XML = "xml"; //$NON-NLS-1$
  String REPORT = "report"; //$NON-NLS-1$
  String HTML = "html"; //$NON-NLS-1$
  String VOID_STR = "void"; //$NON-NLS-1$
  String DOT_SLASH = "./"; //$NON-NLS-1$

  // Charset names.
  String UTF_8 = "UTF-8"; //$NON-NLS-1$
  /**
   * Both are standard charsets that every Java platform must support.
   */
  String UTF_16 = "UTF-16"; //$NON-NLS-1$

  String ID = "id"; //$NON-NLS-1$

  String SYSTEM_IN = "System.in"; //$NON-NLS-1$
  String SYSTEM_OUT = "System.out"; //$NON-NLS-1$
  String SYSTEM_ERR = "System.err"; //$NON-NLS-1$

  String ANNOTATION_INTRO_SIGN = "***"; //$NON-NLS-1$
}
