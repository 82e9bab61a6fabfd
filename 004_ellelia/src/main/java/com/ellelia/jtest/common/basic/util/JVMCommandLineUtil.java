/*
 * Breaks a JVM option string into tokens and classifies each one. split walks the line one
 * character at a time and cuts at whitespace outside double quotes. For each token it builds a
 * VMArgument that records where the token starts. The VMArgument constructor then strips the -XX:,
 * -X, -D or - prefix to set the type, and splits the rest at the first '=' into key and value.
 */
package com.ellelia.jtest.common.basic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for parse Java VMArgument
 */
public class JVMCommandLineUtil {

  public enum EJVMOptionType {
    X, // -X
    XX, // -XX:
    D, // -D
    COMMON, // -
    NONE; // any other not starting with '-' argument
  }

  public static class VMArgument {

    /** Original value of the option with whitespaces */
    public final String sToken;
    /** Position where the option is situated in command line. */
    public final int iPosition;

    private EJVMOptionType _type = EJVMOptionType.NONE;
    private String _sKey = null;
    private String _sValue = null;

    VMArgument(String sToken, int iPosition) {
      this.sToken = sToken;
      this.iPosition = iPosition;
      init();
    }

    public EJVMOptionType getType() {
      return _type;
    }

    public String getKey() {
      return _sKey;
    }

    public String getValue() {
      return _sValue;
    }

    private void init() {
      String sSplittedToken = sToken;
      // -XX: must be tested before -X. Otherwise -XX:+UseG1GC would be typed X with key
      // X:+UseG1GC. A bare -XX with no colon still falls to X with key X.
      if (sSplittedToken.startsWith("-XX:")) {
        _type = EJVMOptionType.XX;
        sSplittedToken = sSplittedToken.substring("-XX:".length());
      }
      else if (sSplittedToken.startsWith("-X")) {
        _type = EJVMOptionType.X;
        sSplittedToken = sSplittedToken.substring("-X".length());
      }
      else if (sSplittedToken.startsWith("-D")) {
        _type = EJVMOptionType.D;
        sSplittedToken = sSplittedToken.substring("-D".length());
      }
      else if (sSplittedToken.startsWith("-")) {
        _type = EJVMOptionType.COMMON;
        sSplittedToken = sSplittedToken.substring("-".length());
      }

      // Only the first '=' splits the text, so -Da=b=c gives key a and value b=c. Without an '='
      // the value stays null. Quotes are kept, so -Dk="a b" gives the value "a b" with its quotes.
      int iIndex = sSplittedToken.indexOf("=");
      if (iIndex < 0) {
        _sKey = sSplittedToken;
      }
      else {
        _sKey = sSplittedToken.substring(0, iIndex);
        _sValue = sSplittedToken.substring(iIndex + 1);
      }
    }

    @Override
    public String toString() {
      return "{pos=" + iPosition + ":" + //
          "type=" + getType().name() + ":" + //
          "key=" + getKey() + ":" + //
          "value=" + getValue() + "}";
    }
  }

  /**
   * Splits full JVM line into separate options. Generates list of the VMArguments
   **/
  public static List<VMArgument> split(String sOptionLine) {
    List<VMArgument> cVMArguments = new ArrayList<>();
    if (sOptionLine == null || sOptionLine.trim().isEmpty()) {
      return cVMArguments;
    }

    Integer iOptionStart = null;
    boolean bNextOptionBegin = false;
    boolean bInQuote = false;
    for (int i = 0; i < sOptionLine.length(); i++) {
      char c = sOptionLine.charAt(i);
      // The start is recorded before the quote test, so a token may begin with a quote.
      if (iOptionStart == null && !Character.isWhitespace(c)) {
        iOptionStart = i;
        bNextOptionBegin = false;
      }

      boolean bEscapedQuote = false;
      if (i > 0) {
        char cPrev = sOptionLine.charAt(i - 1);
        bEscapedQuote = cPrev == '\\';
      }

      // A quote right after a backslash does not toggle quoting, so \" inside a quoted value keeps
      // the token open.
      if (c == '"' && !bEscapedQuote) {
        bInQuote = !bInQuote;
      }

      if (Character.isWhitespace(c) && !bInQuote) {
        bNextOptionBegin = true;
      }

      // For -Xmx512m -Dfoo="a b" x, the space at index 8 closes -Xmx512m at position 0. The space
      // inside the quotes is ignored, and the space at 20 closes the -D token at position 9. The x
      // is added after the loop as type NONE with key x.
      if (bNextOptionBegin && iOptionStart != null) {
        String sToken = sOptionLine.substring(iOptionStart, i);
        cVMArguments.add(new VMArgument(sToken, iOptionStart));
        iOptionStart = null;
        bNextOptionBegin = false;
      }
    }
    // Adds the last token when the line does not end in whitespace, including a tail whose quote
    // is never closed.
    if (iOptionStart != null) {
      String sToken = sOptionLine.substring(iOptionStart);
      cVMArguments.add(new VMArgument(sToken, iOptionStart));
    }

    return cVMArguments;
  }

}
