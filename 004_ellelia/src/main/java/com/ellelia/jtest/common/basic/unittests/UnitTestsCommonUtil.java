/*
 * Static helpers for scenario-outline text, where parameters appear as angle-bracket placeholders.
 * They turn a symbol-delimited segment into a regex, find a placeholder's span, join scenario and
 * step names, and URL-decode a URI.
 */
package com.ellelia.jtest.common.basic.unittests;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitTestsCommonUtil {

  public static final String HAS_TEST_CASES = "hasTestCases";
  /**
   * Greedy regex, so in a<x>b<y> it matches from the first < to the last >.
   */
  public static final String SO_PARAM = "<.*>";

  /**
   * Takes the segment between the symbol occurrences around idx, removes the symbol and turns
   * placeholders into .*. For example, input |a <n> b| with symbol | and idx 3 gives a .* b. There
   * must be a symbol at or before idx, or substring(-1) throws.
   */
  public static String extractSOPattern(String input, int idx, String symbol) {
    int next = input.indexOf(symbol, idx);
    int prev = input.lastIndexOf(symbol, idx);
    String pattern;
    if (next == -1) {
      pattern = input.substring(prev).replace(symbol, "").replaceAll(SO_PARAM, ".*");
    } else {
      pattern = input.substring(prev, next).replace(symbol, "").replaceAll(SO_PARAM, ".*");
    }
    return pattern;
  }

  public static int[] findScenarioOutlineParameter(String text, Integer idx) {
    Pattern pattern = Pattern.compile(SO_PARAM);
    Matcher matcher = pattern.matcher(text);
    // Searches from idx first; if idx is null or nothing matches there, it falls back to a search
    // from the start, since find(int) resets the matcher. An idx past the text length throws
    // IndexOutOfBoundsException.
    if (idx != null && matcher.find(idx) || matcher.find()) {
      return new int[]{matcher.start(), matcher.end()};
    }
    return new int[]{-1, -1};
  }

  /**
   * Writes the first event's scenario name, then every step name, each followed by a space. For
   * example, scenario S with steps A and B gives "S A B " with a trailing space, and an empty list
   * gives an empty string.
   */
  public static String createTextBasedName(List<TestEvent> testEvents) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < testEvents.size(); i++) {
      TestEvent testEvent = testEvents.get(i);
      if (i == 0) {
        sb.append(testEvent.getScenarioName()).append(" ");
      }
      sb.append(testEvent.getStepName()).append(" ");
    }
    return sb.toString();
  }

  public static String decodeUri(String uri, Consumer<Exception> exceptionConsumer) {
    if (uri == null) {
      return null;
    }
    try {
      // Uses the file.encoding system property, falling back to UTF-8 when it is unset. An
      // encoding unknown to the JVM is passed to exceptionConsumer, and the method returns null.
      return URLDecoder.decode(uri, System.getProperty("file.encoding", StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException e) {
      exceptionConsumer.accept(e);
    }
    return null;
  }


}
