package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.FileMatcher;

import java.util.List;

/**
 * Holds definition of method for which preconditions should be collected.
 */
public abstract class PreconditionInput {

  /**
   * Creates new instance of PreconditionInput.
   * @param sEntryPointMethod to match entry point method, wildcard matcher is used
   * @param sEntryPointFileMatcher to match entry point file
   * @param sTargetObjectType to determine target class type name
   * @param sLinePointFileMatcher to match file for which conditions are collected
   * @param sMethodCallStrategies method call strategies, not used here
   */
  public PreconditionInput(String sEntryPointMethod,
                           String sEntryPointFileMatcher,
                           String sTargetObjectType,
                           String sLinePointFileMatcher,
                           List<String> sMethodCallStrategies) {
    // The raw strings are kept for the getters, while matching uses the matchers built below.
    _sEntryPointMethod = sEntryPointMethod;
    _sEntryPointFile = sEntryPointFileMatcher;
    _sTargetObjectType = sTargetObjectType;
    // Whitespace is stripped from the pattern here and from each signature in matchEntryPoint, so
    // spacing never affects a match.
    _entryPointMethodMatcher = new WildcardMatcher(cleanSignature(sEntryPointMethod));
    _entryPointFileMatcher = new FileMatcher(sEntryPointFileMatcher);
    _fileMatcher = new FileMatcher(sLinePointFileMatcher);
  }
  
  /**
   * Call to check if current line should be cached.
   */
  public abstract boolean matchLine(int line);
  
  /**
   * Returns an entry point method signature.
   */
  public String getEntryPointMethod() {
    return _sEntryPointMethod;
  }
  
  /**
   * Returns an entry point file.
   */
  public String getEntryPointFile() {
    return _sEntryPointFile;
  }
  
  /**
   * Returns an target object type (class name).
   */
  public String getTargetObjectType() {
    return _sTargetObjectType;
  }

  private String cleanSignature(String signature) {
    // Removes all whitespace, for example "foo(int, String)" becomes "foo(int,String)". A null
    // signature throws.
    return signature.replaceAll("\\s+", "");
  }
  
  /**
   * Returns <code>true</code> if signature of entry point method is matched.
   */
  public boolean matchEntryPoint(String signature) {
    signature = cleanSignature(signature);
    return _entryPointMethodMatcher.matches(signature);
  }
  
  /**
   * Returns <code>true</code> if tested file of entry point is matched, otherwise <code>false</code>
   */
  public boolean matchEntryFile(String sPath) {
    return _entryPointFileMatcher.matches(sPath);
  }
  
  /**
   * Returns <code>true</code> if tested file is matched, otherwise <code>false</code>
   */
  public boolean matchLineFile(String sPath) {
    return _fileMatcher.matches(sPath);
  }

  private final WildcardMatcher _entryPointMethodMatcher;
  private final FileMatcher _entryPointFileMatcher;
  private final FileMatcher _fileMatcher;
  private String _sEntryPointMethod;
  private String _sEntryPointFile;
  private String _sTargetObjectType;

  
  /**
   * Line value meaning the line is not known; specific-lines inputs never match it.
   */
  public static final int UNKNOWN_OUTPUTS = -1;
  
}
