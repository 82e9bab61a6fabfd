/*
 * Helpers for global rules that pull one symbol out of an internal rule message and record where
 * it was reported. handleCwc trims the symbol, swaps it for the analysis-wide pooled instance and
 * adds the location to its set. The two handleCwcOutcome overloads apply the pattern first and
 * differ only in whether they also index the symbol by reporting input. IResultComparator orders
 * finished violations by input name, then by start line.
 */
package com.ellelia.xtest.cpp.analyzer.global.util;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.results.api.IResult;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UGlobalStaticRules {

  /**
   * Being static, one pool serves every caller, so equal symbols from different rules and files
   * end up as the same String instance in the maps.
   */
  public static final ObjectPool<String> WHOLE_ANALYSIS_STRING_POOL = new ObjectPool<String>();

  /**
   * Returns the trimmed, pooled symbol. On null it returns null and on a blank symbol it returns
   * an empty string; both cases log a warning and leave the map untouched.
   */
  public static String handleCwc(
      String extSymbol,
      Pattern pattern,
      String sMessage,
      Map<String, Set<Location>> extSymbol2Location,
      ITestableInput input,
      SourceRange sourceRange) {
  
    if (extSymbol == null) {
      Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
      return extSymbol;
    }
  
    extSymbol = extSymbol.trim();
  
    if (extSymbol.length() == 0) {
      Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
      return extSymbol;
    }
  
    // Take the shared instance of the symbol from the analysis-wide pool
    extSymbol = WHOLE_ANALYSIS_STRING_POOL.get(extSymbol);
  
    Set<Location> locations = extSymbol2Location.get(extSymbol);
    if (locations == null) {
      extSymbol2Location.put(extSymbol, locations = new LinkedHashSet<Location>());
    }
    locations.add(new Location(input, sourceRange));
    return extSymbol;
  }

  public static void handleCwcOutcome(
      Pattern pattern,
      String sMessage,
      ITestableInput input,
      SourceRange sourceRange,
      Map<String, Set<Location>> extSymbol2Location,
      Map<ITestableInput, Set<String>> file2extSymbols) {

    Matcher matcher = pattern.matcher(sMessage);
    if (matcher.find()) {
      // Only the first capturing group is read, so a pattern with no groups makes group(1) throw
      // IndexOutOfBoundsException.
      String extSymbol = matcher.group(1);
      String resultExtSymbol = handleCwc(extSymbol, pattern, sMessage, extSymbol2Location, input, sourceRange);
  
      Set<String> extObjs = file2extSymbols.get(input);
      if (extObjs == null) {
        file2extSymbols.put(input, extObjs = new LinkedHashSet<String>());
      }
      // Whatever handleCwc returned is added, including null or an empty string from its warning
      // paths, so the input's set can hold entries with no matching key in the location map.
      extObjs.add(resultExtSymbol);
    }
  }

  public static void handleCwcOutcome(
      Pattern pattern,
      String sMessage,
      ITestableInput input,
      SourceRange sourceRange,
      Map<String, Set<Location>> extSymbol2Location) {

    // A message with no match is silently skipped, without the warning that handleCwc logs for a
    // bad group.
    Matcher matcher = pattern.matcher(sMessage);
    if (matcher.find()) {
      String extSymbol = matcher.group(1);
      handleCwc(extSymbol, pattern, sMessage, extSymbol2Location, input, sourceRange);
    }
  }

/**
 * Compares {@link IResult}.
 */
  public static class IResultComparator implements Comparator<IResult> {
    /**
     * Compares object using testable input name and start line.
     */
    @Override
    public int compare(IResult object1, IResult object2) {
      // Both results are cast to GlobalAnalysisViolation, so any other IResult type throws
      // ClassCastException. Names compare case-sensitively, so "B.cpp" sorts before "a.cpp".
      int result = ((GlobalAnalysisViolation)object1).getTestableInput().getName().compareTo(
        ((GlobalAnalysisViolation)object2).getTestableInput().getName());
      if (result != 0) {
        return result;
      }
      Integer line1 = ((GlobalAnalysisViolation)object1).getStartLine();
      Integer line2 = ((GlobalAnalysisViolation)object2).getStartLine();
      return line1.compareTo(line2);
    }
  }
}
