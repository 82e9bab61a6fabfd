package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility methods for manipulating text.
 */
public final class UReportTextUtil {
  
  private final static String URL_HTTP = "http://";
  private final static String URL_HTTPS = "https://";
  private final static String URL_MAILTO = "mailto:";
  private final static String URL_FTP = "ftp://";
  private final static String URL_FILE = "file://";
  private final static int URL_MIN_LENGTH = 9; 

  private UReportTextUtil() {}

  //////////////////////////////////////////////////////////////////////////////
  //
  // P U B L I C   M E T H O D S - Extension methods
  //
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Gets all lines.
   *
   * @param sText Text to be splitted into lines.
   * @param bAppendLineFeed If <code>true</code> then all lines will end with
   * \n character.
   * @return the lines.
   */
  public static List<String> getLines(String sText, boolean bAppendLineFeed) {
    // Null text yields an empty list rather than null.
    List<String> list = new ArrayList<String>();
    if (sText == null) {
      return list;
    }
    StringReader textReader= new StringReader(sText);
    BufferedReader br = new BufferedReader(textReader);
    String sLine = null;

    try {
      // BufferedReader accepts \n, \r and \r\n as line ends and drops them, so line feeds are only
      // added back when requested.
      while ((sLine = br.readLine()) != null) {
        list.add(bAppendLineFeed ? sLine + "\n" : sLine);
      }
    }
    catch( IOException e ) {
      Logger.getLogger().error(e);
    }

    return list;
  }

  /**
   * Gets last index of occurence of string.
   *
   * @param sText Test string to search for occurence.
   * @param sStr String to be searched.
   * @return last index of occurence of <code>sStr</code> in <code>sText</code>
   */
  public static int lastIndexOf(String sText, String sStr) {
    return sText.lastIndexOf(sStr);
  }

  /**
   * Gets size of list with strings.
   *
   * @param list List which size is to be returned.
   * @return the list size.
   */
  public static int getLinesSize(List<String> list) {
    return list.size();
  }

  /**
   * Gets string at given index position.
   *
   * @param list List from where the string is drawn.
   * @param lineNumber List position.
   * @return string at given index position.
   */
  public static String getLine(List<String> list, int lineNumber) {
    return list.get(lineNumber);
  }

  /**
   * Gets line statuses map.
   * @param sLineStatuses
   * @param sLines
   * @param length
   * @return line status map
   */
  public static List<Integer> getLineStatuses(String sLineStatuses, String sLines, int length) {
    // Statuses and lines are paired by position; extra tokens in the longer list are ignored. A
    // bad number stops parsing, keeping only the pairs read so far.
    StringTokenizer statuses = new StringTokenizer(sLineStatuses, ";");
    StringTokenizer lines = new StringTokenizer(sLines, ";");
    Map<Integer, Integer> statusesMap = new HashMap<Integer, Integer>();

    try {
      while (statuses.hasMoreTokens() && lines.hasMoreTokens()) {
        String sStatus = statuses.nextToken();
        String sLine = lines.nextToken();
  
        int line = Integer.parseInt(sLine);
        int status = Integer.parseInt(sStatus);
  
        statusesMap.put(line, status);
      }
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
    }

    // Builds one status per 1-based line; a line with no entry inherits the last status seen, and
    // lines before the first entry get 0. E.g. lines "2;5", statuses "3;7", length 6 give
    // [0,3,3,3,7,7].
    int status = 0;
    List<Integer> list = new ArrayList<Integer>(length);
    for (int i=0; i< length; i++ ) {
      Integer stat = statusesMap.get(i+1);
      if (stat != null) {
        status = stat;
      }
      list.add(status);
    }
    return list;
  }

  /**
   * Gets line status.
   *
   * @param list List with statuses.
   * @param lineNumber Position in list.
   * @return status for line at position <code>lineNumber</code> in list
   */
  public static int getLineStatus(List<?> list, int lineNumber) {
    // Entries may be strings or integers; anything unparsable or of another type counts as status
    // 0.
    Object obj = list.get(lineNumber);
    if (obj instanceof String) {
      String sVal = (String)obj;
      try {
        return Integer.parseInt(sVal);
      } catch (NumberFormatException nfe) {
        Logger.getLogger().warn(nfe);
        return 0;
      }
    }
    else if (obj instanceof Integer) {
      return ((Integer)obj).intValue();
    }
    else {
      return 0;
    }
  }

  /**
   * Splits text into pieces of URL links (http, https, ftp, mailto or file) or normal text.
   *
   * @param sText String to break into pieces.
   * @return tokens with substrings from original text.
   */
  public static List<TextInfo> splitText(String sText) {
    List<TextInfo> list = new ArrayList<TextInfo>();

    // first extract text between newlines
    StringTokenizer newlines = new StringTokenizer(sText, "\n");
    while (newlines.hasMoreTokens()) {
      String sLine = newlines.nextToken();

      // now find URLs for current line
      StringTokenizer spaces = new StringTokenizer(sLine, " \t");
      while (spaces.hasMoreTokens()) {
        String sElement = spaces.nextToken();
        // A token is flagged as a line break only when it ends its line and another line follows,
        // so the last line never carries a break.
        list.add(new TextInfo(isURL(sElement), !spaces.hasMoreTokens() && newlines.hasMoreTokens(), sElement));
      }
    }
    return list;
  }

  /**
   * Returns string with converted to uppercase for given char.
   *
   * @param sArg String to converted to uppercase.
   * @return string with converted to uppercase.
   */
  public static String uppercase(String sArg) {
    return sArg.toUpperCase();
  }

  /**
   * Checks that file exist.
   *
   * @param sPath Path to file to be tested.
   * @return <code>true</code> if file exists.
   */
  public static boolean fileExist(String sPath) {
    if ( sPath!=null && sPath.length()>0 ) {
      File file = new File(sPath);
      if (file.exists()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the percentage of view with respect to total
   *
   * @param sValue1 first value
   * @param sValue2 second value
   * @return This function returns the percent string,
   * fitted to one-fraction-decimal so it doesn't look like 100% for values over 99.95%
   */
  public static String getPercent(String sValue1, String sValue2) {
    // NumberFormat.getInstance uses the default locale, so the decimal separator follows the
    // platform locale.
    NumberFormat formatter = NumberFormat.getInstance();
    formatter.setMaximumFractionDigits(1);
    formatter.setGroupingUsed(false);  //remove thousand separator since we don't care about it here
    int value1 = 0;
    if (!UString.isEmptyTrimmed(sValue1)) {
      value1 = UInteger.parseInt(sValue1, 0);
    }
    int value2 = 0;
    if (!UString.isEmptyTrimmed(sValue2)) {
      value2 = UInteger.parseInt(sValue2, 0);
    }
     
    // Values that are missing or unparsable count as 0; a total of 0 gives "0".
    int total = value1 + value2;
    double percent = 0;
    if (total > 0) {
      percent = ((double)value1/total) * 100;
    }
    // Keeps a non-zero remainder from displaying as 100, e.g. 1999 of 2000 is 99.95 and shows as
    // 99.9 rather than 100.
    if (percent >= 99.95 && value2 != 0) {  //0.05 difference to avoid rounding up to 100
      percent -= 0.05;
    }
    return formatter.format(percent);
  }

  /**
   * Returns string with converted to lowercase for given char.
   *
   * @param sArg String to converted to lowercase.
   * @return string with converted to lowercase.
   */
  public static String lowercase(String sArg) {
    return sArg.toLowerCase();
  }

  /**
   * Gets size of list with text elements.
   *
   * @param list List which size is to be returned.
   * @return the list size.
   */
  public static int getListSize(List<TextInfo> list) {
    return list.size();
  }
  
  /**
   * Return a format of <code>sInput</code> string that is to use as argument for javascript, i.e.
   * <code>
   * "another way" +
   * "to keep some tabular data"+
   * in one line
   * </code>
   * of multiline string value.
   * 
   * @param sInput
   *          The string with multiline value. Must not be <code>null</code>.
   * @return A String with format of input string that is to use as argument for javascript
   */
  public static String makeJavascriptArg(String sInput) {
    String[] lines = UString.split(sInput);
    if (lines == null || lines.length == 0) {
      return "";
    }
    
    // Each line is quoted and joined with "+" at the start of the following line; quotes inside a
    // line are not escaped. E.g. "a" and "b" give "a" newline +"b" newline.
    final StringBuffer sbResult = new StringBuffer();
    appendLine(sbResult, lines[0]);
    sbResult.append(IStringConstants.LINE_SEPARATOR);
    if (lines.length == 1) {
      return sbResult.toString();
    }
    for (int i = 1; i < lines.length; i++) {
      sbResult.append("+");
      appendLine(sbResult, lines[i]);
      sbResult.append(IStringConstants.LINE_SEPARATOR);
    }
    
    return sbResult.toString();
  }

  private static void appendLine(StringBuffer sbResult, String sLine) {
    sbResult.append("\"");
    sbResult.append(sLine);
    sbResult.append("\"");
  }
  
  /**
   * Checks if given text-info element contains URL.
   *
   * @param list List with text parts.
   * @param index Position in list.
   * @return <code>true</code> if text-info element contains URL.
   */
  public static boolean isTextInfoURL(List<TextInfo> list, int index) {
    TextInfo textInfo = list.get(index);
    if (textInfo != null ) {
      return textInfo._bIsURL;
    }
    return false;
  }

  /**
   * Checks if given text-info element contains line break.
   *
   * @param list List with text parts.
   * @param index Position in list.
   * @return <code>true</code> if text-info element contains line break.
   */
  public static boolean isTextInfoLineBreak(List<TextInfo> list, int index) {
    TextInfo textInfo = list.get(index);
    if (textInfo != null ) {
      return textInfo._bIsLineBreak;
    }
    return false;
  }

  /**
   * Gets text from given text-info element.
   *
   * @param list List with text parts.
   * @param index Position in list.
   * @return the text from give position (<code>index</code>) in list.
   */
  public static String getTextInfoText(List<TextInfo> list, int index) {
    TextInfo textInfo = list.get(index);
    if (textInfo != null ) {
      return textInfo._sText;
    }
    return null;
  }

  /**
   * Extract the last path segment from a pathname.
   *
   * @param sPath A pathname
   * @return The last path segment from that pathname.
   */
  public static String getLastPathSegment( String sPath ) {
    if (sPath != null) {
      // Both '/' and '\\' count as separators. A separator at index 0 is left in place, so "/a" is
      // returned unchanged.
      int i = Math.max(sPath.lastIndexOf('/'), sPath.lastIndexOf('\\'));
      if (i > 0 && i < sPath.length()) {
        sPath = sPath.substring(i+1);
      }
    }
    return sPath;
  }
  
  private static boolean isURL(String sText) {
    if ( (sText.length() >= URL_MIN_LENGTH) && (
         (sText.startsWith(URL_HTTP)) ||
         (sText.startsWith(URL_HTTPS)) ||
         (sText.startsWith(URL_MAILTO)) ||
         (sText.startsWith(URL_FILE)) ||
         (sText.startsWith(URL_FTP)) ) ) {
      return true;
    }
    return false;
  }

  /**
   * One whitespace-separated token of text, with flags for a URL and for a line break after it.
   */
  public static final class TextInfo {
    private boolean _bIsURL = false;
    private boolean _bIsLineBreak = false;
    private String _sText = null;
    
    public TextInfo(boolean bIsURL, boolean bIsLineBreak, String sText) {
      _bIsURL = bIsURL;
      _bIsLineBreak = bIsLineBreak;
      _sText = sText;
    }
  }

}
