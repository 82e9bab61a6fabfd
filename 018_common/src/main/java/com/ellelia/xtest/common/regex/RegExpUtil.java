package com.ellelia.xtest.common.regex;

import com.ellelia.xtest.common.text.StringUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RegExpUtil {

  /**
   * Static utility class; no instances.
   */
  private RegExpUtil() {
    // do nothing
  }

  /**
   * Returns false only for a PatternSyntaxException; any other exception from Pattern.compile is
   * thrown to the caller.
   */
  public static boolean isRegexpValid(String regexp) {
    try {
      Pattern.compile(regexp);
    } catch (PatternSyntaxException pse) {
      return false;
    }
    return true;
  }

  /**
   * Performs escaping for a string so that it will be treated as raw input when
   * it is used as regular expression string <p> By default java String methods
   * can treat backslash as escape character when dealing with regular
   * expressions. Method also escapes characters that can be treated as special
   * in regular expressions but are ignored inside [] brackets
   *
   * @param sSource string, that should be used as regular expression string
   *                without any special characters.
   * @return the same string where all regular expression special metacharacters
   * are escaped. Escaped metacharacters * have exactly the same meaning as
   * before escaping.
   */
  public static String escape(String sSource) {
    // Null passes through as null.
    if (sSource == null) {
      return null;
    }
    // The backslash must be escaped first. Otherwise the backslashes added by later replacements
    // would be doubled again, e.g. "+" would end up as "\\+" instead of "\+".
    sSource = StringUtil.replaceAll(sSource, "\\", "\\\\");
    sSource = StringUtil.replaceAll(sSource, "+", "\\+");
    sSource = StringUtil.replaceAll(sSource, ".", "\\.");
    sSource = StringUtil.replaceAll(sSource, "[", "\\[");
    sSource = StringUtil.replaceAll(sSource, "]", "\\]");
    sSource = StringUtil.replaceAll(sSource, "*", "\\*");
    sSource = StringUtil.replaceAll(sSource, "$", "\\$");
    sSource = StringUtil.replaceAll(sSource, "^", "\\^");
    sSource = StringUtil.replaceAll(sSource, "?", "\\?");
    sSource = StringUtil.replaceAll(sSource, "|", "\\|");
    return sSource;
  }

  /**
   * Performs escaping for single character so that it escaped string will be
   * treated as raw input when it is used as regular expression string <p> By
   * default java String methods can treat backslash as escape character when
   * dealing with regular expressions. Method also escapes characters that can
   * be treated as special in regular expressions but are ignored inside []
   * brackets
   *
   * @param source char, that should be used as regular expression string
   *               without any special characters.
   * @return the same string where all regular expression special metacharacters
   * are escaped. Escaped metacharacters have exactly the same meaning as
   * before escaping.
   */
  public static String escape(char source) {
    // This handles the same ten characters as escape(String), plus parentheses and braces. Every
    // other character is returned
    // unchanged as a one-character string.
    String result = null;
    if (source == '\\') {
      result = "\\\\";
    } else if (source == '+') {
      result = "\\+";
    } else if (source == '.') {
      result = "\\.";
    } else if (source == '[') {
      result = "\\[";
    } else if (source == ']') {
      result = "\\]";
    } else if (source == '*') {
      result = "\\*";
    } else if (source == '$') {
      result = "\\$";
    } else if (source == '^') {
      result = "\\^";
    } else if (source == '?') {
      result = "\\?";
    } else if (source == '|') {
      result = "\\|";
    } else if (source == '(' || source == ')' || source == '{' || source == '}') {
      result = "\\" + source;
    } else {
      result = String.valueOf(source);
    }
    return result;
  }

}
