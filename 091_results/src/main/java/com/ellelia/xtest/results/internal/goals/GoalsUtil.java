package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IGoalAttributes;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class GoalsUtil {

  private static final String GOAL_ID_PREFIX = "GOAL_"; //$NON-NLS-1$
  private static final char ESCAPE_CHAR = '\\';

  private GoalsUtil() {
  }

  /**
   * Returns goal attributes for the given violation.
   *
   * @param violation an IViolation instance
   * @return IGoalAttributes adapted by the goals processor, or null if no goals processor is available
   */
  public static IGoalAttributes getGoalAttributes(IViolation violation) {
    GoalsProcessor goalsProcessor = getGoalsProcessor();
    if (goalsProcessor == null) {
      return null;
    }
    return goalsProcessor.adapt(violation);
  }

  /**
   * Returns GoalsProcessor instance.
   *
   * @return Returns GoalsProcessor type ob object or null if non existent
   */
  public static GoalsProcessor getGoalsProcessor() {
    // Looks the processor up through the service registry on every call; the result is not cached.
    final String sFilter =
      ServiceUtil.createPropertyFilter("post.processor.id",
                                       "GoalsProcessor");
    List<IResultPostProcessorService> processors =
      ServiceUtil.getServices(IResultPostProcessorService.class, sFilter);
    for (IResultPostProcessorService processor : processors) {
      if (processor instanceof GoalsProcessor) {
        return (GoalsProcessor)processor;
      }
    }
    return null;
  }

  /**
   * Generate GoalId based on current system time in ms.
   *
   * @return GoalId
   */
  public static String generateUniqueGoalId() {
    // Ids made within the same millisecond are equal, so this is not unique under fast repeated
    // calls.
    return GOAL_ID_PREFIX + System.currentTimeMillis();
  }

  public static String[] tokenizePattern(String sPattern, char separator) {
    return tokenizePattern(sPattern, separator, false);
  }

  /**
   * Splits on separator, where a separator preceded by an odd number of backslashes is literal.
   * Backslashes are kept except the one escaping a separator. For "a\,b,c" with ',' the result is
   * ["a\,b"... rather "a,b" and "c"; "a\\,b" gives ["a\\", "b"]. Tokens are trimmed; empty ones
   * are kept only when bAcceptEmpty is true.
   */
  public static String[] tokenizePattern(String sPattern, char separator, boolean bAcceptEmpty) {
    List tokens = new ArrayList();

    StringBuffer sbToken = new StringBuffer();

    int escapes = 0;
    char nextChar;
    int length = sPattern.length();
    for (int i = 0; i < length; ++i) {
      nextChar = sPattern.charAt(i);
      if (ESCAPE_CHAR == nextChar) {
        ++escapes;
      }
      else if (separator == nextChar) {
        // An even count means the backslashes escape each other, so the separator ends the token.
        boolean bNameEnd = (escapes % 2) == 0;
        if (!bNameEnd) {
          //one extra character which needs to be append
          --escapes;
        }
        //append all additional characters
        for (int j = 0; j < escapes; ++j) {
          sbToken.append(ESCAPE_CHAR);
        }
        if (bNameEnd) {
          String sToken = sbToken.toString().trim();
          if (bAcceptEmpty || sToken.length() > 0) {
            tokens.add(sToken);
          }
          sbToken = new StringBuffer();
        }
        else {
          //append the separator character */
          sbToken.append(separator);
        }
        //reset number of escapes */
        escapes = 0;
      }
      else {
        //first append all eascaping char
        for (int j = 0; j < escapes; ++j) {
          sbToken.append(ESCAPE_CHAR);
        }
        //reset number of escapes */
        escapes = 0;
        //now append next char */
        sbToken.append(nextChar);
      }
    }
    //append additional char if available
    for (int i = 0; i < escapes; ++i) {
      sbToken.append(ESCAPE_CHAR);
    }
    String sToken = sbToken.toString().trim();
    if (bAcceptEmpty || sToken.length() > 0) {
      tokens.add(sToken);
    }
    return (String[])tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Tokenize values in integer list and returns it into list of Integer.
   *
   * @param values Values separated by ','
   * @return List of Integer values
   */
  public static List<Integer> tokenizeIntegerList(String values) {
    List<Integer> results = new ArrayList<>();
    StringTokenizer tokenizer = new StringTokenizer(values, ",");
    while (tokenizer.hasMoreTokens()) {
      String sValue = tokenizer.nextToken();
      if (UString.isEmptyTrimmed(sValue)) {
        continue;
      }
      try {
        int value = Integer.parseInt(sValue.trim());
        results.add(Integer.valueOf(value));
      }
      catch (NumberFormatException nfe) {
        Logger.getLogger().warn("Invalid goal level value:" + sValue);
        return null;
      }
    }
    return results;
  }
}
