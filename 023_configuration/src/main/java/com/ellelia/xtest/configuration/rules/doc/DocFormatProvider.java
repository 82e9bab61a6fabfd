/*
 * Builds HTML documentation pages for rules by reading a bundled template, swapping custom tags
 * such as <STRONG> in the body text for styled HTML, and filling the $TITLE, $HEADING, $RULE and
 * $TEXT placeholders. Instance methods report the custom-format flag and recognise marker tags at
 * the start of a line. Static helpers extract a rule id from an .html path and test whether a line
 * looks like a heading.
 */
package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocFormatProvider implements IDocFormatProvider {

  /**
   * Only stored and returned here; the static formatting methods do not read it.
   */
  private boolean _useCustomFormat = false;

  private static final Map<String, String> TEMPLATE_MARKERS = new HashMap<String, String>();
  private static final Map<String, String> STYLES = new HashMap<String, String>();
  private static final String[] MARKERS = { "CUSTOMFORMAT", "PARAGRAPH", "CODEBLOCK", "KEYWORD",
    "PREFORMATTED", "STRONG", "BR" };
  /**
   * Matches a whole line such as "<!--CUSTOMFORMAT  -->", with optional whitespace before the
   * closing "-->".
   */
  private final Pattern _ptMainMarker = Pattern.compile("^<!--" + MARKERS[0] + "\\s*-->$");
  private static final Pattern PATTERN_RULE = Pattern.compile("([\\w\\.]+)\\.html$");

  static {
    TEMPLATE_MARKERS.put("title", "$TITLE"); //$NON-NLS-1$
    TEMPLATE_MARKERS.put("heading", "$HEADING"); //$NON-NLS-1$
    TEMPLATE_MARKERS.put("rule", "$RULE"); //$NON-NLS-1$
    TEMPLATE_MARKERS.put("text", "$TEXT"); //$NON-NLS-1$
    STYLES.put("STRONGOpen", "<h3 class=\"dtH3\">");
    STYLES.put("STRONGClose", "</h3>");
    STYLES.put("PARAGRAPHOpen", "<div class=\"paragraph\">");
    STYLES.put("PARAGRAPHClose", "</div>");
    STYLES.put("CODEBLOCKOpen", "<PRE class=\"syntax\">");
    STYLES.put("CODEBLOCKClose", "</PRE>");
    STYLES.put("KEYWORDOpen", "<font style=\"font-family: Courier\">");
    STYLES.put("KEYWORDClose", "</font>");
    STYLES.put("PREFORMATTEDOpen", "<pre>");
    STYLES.put("PREFORMATTEDClose", "</pre>");
  }

  @Override
  public boolean useCustomFormat() {
    return _useCustomFormat;
  }

  @Override
  public void useCustomFormat(boolean use) {
    _useCustomFormat = use;
  }

  @Override
  public String[] getMarkers() {
    // Returns a copy, so callers cannot change the shared marker array.
    return MARKERS.clone();
  }

  @Override
  public boolean isMainMarker(String txt ) {
    return _ptMainMarker.matcher(txt).matches();
  }

  @Override
  public boolean isMarker(String text) {
    for (String element : MARKERS) {
      // Accepts opening, closing or self-closing tags at the start of the text, e.g. "</KEYWORD>",
      // "<BR/>" or "<BR >". Any text may follow the tag.
      Pattern pattern = Pattern.compile("^</?" + element + "\\s*/?>");
      Matcher match = pattern.matcher(text);
      if (match.find()) {
        return true;
      }
    }
    return false;
  }

  public static String getFinallFileFormat(String title, String heading, String rule, String text)
  throws IOException {
    StringBuffer templateFile = readTemplateFile();
    // The body text is converted before it is inserted. Because $TEXT is filled last, a "$TITLE"
    // written in the body stays literal.
    StringBuffer textBuffer = replaceMarkers(text);
    text = textBuffer.toString();
    String tmpMarker = TEMPLATE_MARKERS.get("title");
    replaceInBuffer(title, tmpMarker, templateFile);
    tmpMarker = TEMPLATE_MARKERS.get("heading");
    replaceInBuffer(heading, tmpMarker, templateFile);
    tmpMarker = TEMPLATE_MARKERS.get("rule");
    replaceInBuffer(rule, tmpMarker, templateFile);
    tmpMarker = TEMPLATE_MARKERS.get("text");
    replaceInBuffer(text, tmpMarker, templateFile);
    return templateFile.toString();
  }

  private static StringBuffer replaceMarkers(String text) {
    StringBuffer textBuffer = new StringBuffer(text);
    for (String element : MARKERS) {
      // CUSTOMFORMAT and BR have no style entries, so those tags stay in the text unchanged.
      if (STYLES.containsKey(element + "Open")) {
        String replaceText = STYLES.get(element + "Open");
        // Only the exact form "<STRONG>" is replaced; "<STRONG >" is not.
        String marker = '<' + element + '>';
        replaceInBuffer(replaceText, marker, textBuffer);
        replaceText = STYLES.get(element + "Close");
        marker = "</" + element + '>';
        replaceInBuffer(replaceText, marker, textBuffer);
      }
    }
    return textBuffer;
  }

  private static void replaceInBuffer(String value, String marker, StringBuffer buffer) {
    int index = buffer.indexOf(marker);
    // Each pass searches again from the start of the buffer, so every occurrence is replaced, e.g.
    // both copies of $TITLE in a template.
    for (; index > -1; index = buffer.indexOf(marker)) {
      buffer.replace(index, index + marker.length(), value);
    }
  }

  private static StringBuffer readTemplateFile() throws IOException {
    InputStream res = null;
    BufferedReader reader = null;
    try {
      res = DocFormatProvider.class.getResourceAsStream("res/template.html");
      reader = new BufferedReader(new InputStreamReader(res, EncodingUtil.getNativeEncoding()));
      StringBuffer buf = new StringBuffer();
      // Each line gets LINE_SEPARATOR appended, so the result ends with a separator.
      while (reader.ready()) {
        buf.append(reader.readLine());
        buf.append(IStringConstants.LINE_SEPARATOR);
      }
      return buf;
    }
    catch (FileNotFoundException e) {
      // A FileNotFoundException is logged and the method returns null. Other IOExceptions
      // propagate to the caller.
      Logger.getLogger().error(e);
    }
    finally {
      // Closing the reader also closes the wrapped stream, so res is closed directly only when the
      // reader was never created.
      if (reader != null) {
        reader.close();
      }
      else if (res != null) {
        res.close();
      }
    }
    return null;
  }

  public static String getRuleIDFromPath(String path) {
    Matcher match = PATTERN_RULE.matcher(path);
    // For "rules/java.naming.html" the first match starts at "java", so group 1 is "java.naming".
    // If the path has no match, group throws IllegalStateException.
    match.find();
    return match.group(1);
  }
  
  public static boolean isHeading(String text) {
    // The whole text must be at least one non-'<' character, then "[", text, "-", one digit and
    // "]". For example, "Naming [NM-1]" matches, but "Naming [NM-12]" fails.
    return Pattern.matches("[^\\<]+?\\[[^\\<]+?\\-[0-9]\\]", text);
  }
  
}
