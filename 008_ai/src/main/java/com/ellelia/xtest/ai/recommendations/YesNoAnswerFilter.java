package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.api.ai.recommendations.IBufferedRecommendationListener;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters LLM responses with looking for the pattern such as "1. Yes, Use {@code Objects.requireNonNull() } instead and returns:
 * "1. Use {@code Objects.requireNonNull() } instead"
 */
public class YesNoAnswerFilter implements IBufferedRecommendationListener.ILineFilter
{
  private final String _lineEnding;
  private final boolean _addEOLForLastLine;

  /**
   * Creates instance.
   *
   * @param lineEnding       symbol to put on the end of each filtered line
   * @param addEOLForLastLine if false, then last line will be returned without the line ending
   */
  public YesNoAnswerFilter(String lineEnding, boolean addEOLForLastLine)
  {
    _lineEnding = lineEnding;
    _addEOLForLastLine = addEOLForLastLine;
  }

  public YesNoAnswerFilter()
  {
    this("\n", true);
  }

  /**
   * Filters each line and joins them with the line ending. When addEOLForLastLine is false the
   * trailing ending is removed; an empty list gives an empty string.
   */
  public String processMultilineText(List<String> lines)
  {
    StringBuilder result = new StringBuilder();
    for( String line : lines ) {
      result.append(filter(line)).append(_lineEnding);
    }

    // The result length check stops an empty list from trimming, which would otherwise cut past
    // the start of the buffer.
    if( !_addEOLForLastLine && result.length() > 0 ) {
      // remove the line ending after the last line
      result.setLength(result.length() - _lineEnding.length());
    }

    return result.toString();
  }

  @Override
  public String filter(String line)
  {
    // pattern matches number on the beginning of the line, and any of Yes,No, or Yes. , No.
    // and captures the rest of the line
    Pattern pattern = Pattern.compile("^(\\d+\\.)\\s*(Yes,|No,|Yes\\.|No\\.)\\s*(.*)$");
    Matcher matcher = pattern.matcher(line);

    if( matcher.matches() ) {
      String numberSymbol = matcher.group(1);
      String restOfLine = matcher.group(3);
      // If the first character of remainder is lowercase, convert it to uppercase
      if( !restOfLine.isEmpty() && Character.isLowerCase(restOfLine.charAt(0)) ) {
        char upperCaseFirstChar = Character.toUpperCase(restOfLine.charAt(0));
        restOfLine = upperCaseFirstChar + restOfLine.substring(1); // first char + rest of line
      }
      return numberSymbol + " " + restOfLine;
    }

    return line;
  }
}
