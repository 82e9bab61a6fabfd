package com.ellelia.xtest.flowanalysis.precondition.io.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates fields names and values using JSON quotation rules. Format: key[: value]
 */
public class UPreconditionJSONWriter {
  /**
   * Each nesting level adds exactly four spaces. For example, an indent of 4 spaces becomes 8.
   */
  public static String getNextIndent(final String sCurIndent) {
    return sCurIndent + "    ";
  }

  /**
   * Creates String field with name and assigns {@code value}
   * 
   * @param sKey key
   * @param value value
   * @return created String field
   */
  public static String createStringField(final String sKey, final String value) {
    StringBuilder sb = new StringBuilder();
    // Both the key and the value are quoted, so a value that is a number still comes out as a JSON
    // string.
    sb.append(JSONObject.quote(sKey)).append(": ").append(JSONObject.quote(value));
    return sb.toString();
  }

  /**
   * Creates Integer field with name and assigns {@code value}
   * 
   * @param sKey key
   * @param value value
   * @return created Integer field
   */
  public static String createIntField(final String sKey, final int value) {
    StringBuilder sb = new StringBuilder();
    // The number is written unquoted.
    sb.append(JSONObject.quote(sKey)).append(": ").append(value);
    return sb.toString();
  }

  /**
   * Creates Boolean field with name and assigns {@code value}
   * 
   * @param sKey key
   * @param value value
   * @return created Boolean field
   */
  public static String createBooleanField(final String sKey, final boolean value) {
    StringBuilder sb = new StringBuilder();
    // Written as the bare JSON literals true or false.
    sb.append(JSONObject.quote(sKey)).append(": ").append(value);
    return sb.toString();
  }

  /**
   * Assigns integer {@code list} to {@code sKey}. Example of formatted field:
   * "key": [1, 2, 3]
   * 
   * @param sKey key
   * @param list list to assign to key
   * @return created field with {@code list} value
   */
  public static String createIntArrayInLineField(final String sKey, final List<Integer> list) {
    // An empty list gives "[ ]" with a space, not "[]", so the output matches the other writers.
    if (list.size() == 0) {
      return createEmptyList(sKey);
    }
    StringBuilder sb = new StringBuilder();
    // The opening bracket follows the key with no inner space, unlike the empty form "[ ]".
    sb.append(JSONObject.quote(sKey)).append(": [");
    for (int i = 0; i < list.size(); ++i) {
      // Integers are appended as plain numbers with no quoting. For example, [1, 2] gives "key":
      // [1, 2].
      sb.append(list.get(i));
      // The separator is written only between elements, so no comma follows the last number.
      if (i < list.size() - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Assigns string {@code list} to {@code sKey}. Example of formatted field:
   * "key": ["one", "two", "three"]
   * 
   * @param sKey key
   * @param list list to assign to key
   * @return created field with {@code list} value
   */
  public static String createStringArrayInLineField(final String sKey, final List<String> list) {
    // Uses the same empty form as the integer variant.
    if (list.size() == 0) {
      return createEmptyList(sKey);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(JSONObject.quote(sKey)).append(": [");
    for (int i = 0; i < list.size(); ++i) {
      // Each element is passed through JSON quoting, so quotes and control characters inside it
      // are escaped.
      sb.append(JSONObject.quote(list.get(i)));
      if (i < list.size() - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Makes connection between {@code sKey} and elements from {@code list} and writes it to the
   * {@code wr}. Elements should implement {@link IJSONWritable} interface. Example of formatted
   * field: <br>
   * <code>
   *   "key": [<br>
   *     &nbsp; &nbsp; &nbsp; &nbsp; {<br>
   *     &nbsp; &nbsp; &nbsp; &nbsp; ... elements fields<br>
   *     &nbsp; &nbsp; &nbsp; &nbsp; },<br>
   *     &nbsp; &nbsp; &nbsp; &nbsp; ... other elements<br>
   *   \t &nbsp; &nbsp; &nbsp; &nbsp; ]
   * </code>
   * <p>
   * Elements are formatted using {@link IJSONWritable#write(String, Writer, int)} method.
   * 
   * @param sKey key
   * @param list list to assign to key
   * @param sCurIndent current indent
   * @param wr output writer
   * @param bLegacyAlwaysEndline if {@code true}, after the last element special characters \n and
   *          {@code sCurIndent} are appended before the closing bracket
   * @throws IOException
   */
  public static <T extends IJSONWritable> void writeArrayInNewLineField(final String sKey,
                                                                        final List<T> list,
                                                                        final String sCurIndent,
                                                                        final Writer wr,
                                                                        final boolean bLegacyAlwaysEndline)
    throws IOException {
    // The indent is written before the empty check, so an empty list is also indented: "
    // \"key\": [ ]" for a four-space indent.
    wr.write(sCurIndent);
    // An empty list is written on one line as "[ ]" with no newline, and the legacy flag is
    // ignored.
    if (list.size() == 0) {
      wr.write(createEmptyList(sKey));
      return;
    } else {
      // The key and the opening bracket end their own line, and the elements start on the next
      // one.
      wr.write(JSONObject.quote(sKey) + ": [\n");
    }
    String sNextIndent = getNextIndent(sCurIndent);
    for (int i = 0; i < list.size(); ++i) {
      // Elements are numbered from 1, not 0, and are written one indent level deeper than the key.
      list.get(i).write(sNextIndent, wr, i + 1);
      // The separator is written only between elements, so no comma follows the last one.
      if (i < list.size() - 1) {
        wr.write(",\n");
      }
    }
    // Without the legacy flag the closing bracket directly follows the last element's output, so
    // the last element is not followed by a newline and indent. Example: with indent "" the output
    // ends "}]" instead of "}\n]".
    if (bLegacyAlwaysEndline) {
      wr.write("\n" + sCurIndent);
    }
    wr.write("]");
  }

  /**
   * Creates an empty list.
   * 
   * @param sKey key
   * @return empty list, Example of formatted result: "key": [ ]
   */
  public static String createEmptyList(String sKey) {
    StringBuilder sb = new StringBuilder();
    // No indent or newline is added here; callers that need them write them themselves.
    sb.append(JSONObject.quote(sKey)).append(": [ ]");
    return sb.toString();
  }

  /**
   * Returns the string as a JSON string literal (quoted and escaped).
   */
  public static String quote(final String sValue) {
    return JSONObject.quote(sValue);
  }

  /**
   * Creates a field whose strings are written one per line, one indent level deeper than the key.
   * Example of formatted field: "key": [<br>"one",<br>"two"<br>]; an empty list gives "key": [ ].
   *
   * @param sKey key
   * @param list list to assign to key
   * @param sCurIndent current indent
   * @return created field with {@code list} value
   */
  public static String createStringArrayInNewLineField(final String sKey, final List<String> list, final String sCurIndent) {
    if (list.size() == 0) {
      // The empty form has no newline and no closing indent, unlike the non-empty form, which ends
      // at sCurIndent.
      return createEmptyList(sKey);
    }
    String sNextIndent = getNextIndent(sCurIndent);
    StringBuilder sb = new StringBuilder();
    sb.append(JSONObject.quote(sKey)).append(": [\n");
    for (int i = 0; i < list.size(); ++i) {
      // Each string gets its own line at the next indent, with its comma placed before the
      // newline.
      sb.append(sNextIndent).append(JSONObject.quote(list.get(i)));
      if (i < list.size() - 1) {
        sb.append(",");
      }
      sb.append("\n");
    }
    // The closing bracket is placed at sCurIndent, but the key line is not indented here, so the
    // caller must write that indent first.
    sb.append(sCurIndent).append("]");
    return sb.toString();
  }
}
