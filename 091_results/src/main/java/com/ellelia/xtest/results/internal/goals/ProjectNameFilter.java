/*
 * Accepts a violation whose project name, taken from its location attributes, matches one of a
 * comma-separated set of wildcard patterns.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;

public class ProjectNameFilter extends ViolationsFilter {
  private final String _sProjNamePatterns;
  private final WildcardMatcher _matcher;
  public static final char PROJECT_NAME_SEPARATOR = ',';

  /**
    * Class constructor.
    *
    * @param sProjNamePatterns the project name patterns
    */
  public ProjectNameFilter(String sProjNamePatterns) {
    _sProjNamePatterns = sProjNamePatterns;
    // The two-argument tokenizer drops empty tokens, so "core,,ui" yields only "core" and "ui".
    String[] asProjNamePatterns = GoalsUtil.tokenizePattern(_sProjNamePatterns, PROJECT_NAME_SEPARATOR);
    _matcher = new WildcardMatcher(asProjNamePatterns);
  }

  public String getProjectNamePatterns() {
    return _sProjNamePatterns;
  }

  @Override
  public boolean accepts(IViolation violation) {
    ILocationAttributes locationAttributes = ResultLocationUtil.adoptToLocationAttributes(violation);
    // A violation without location attributes is matched as the empty project name, so only a
    // pattern that matches an empty string accepts it.
    String sProjectName = locationAttributes != null ? locationAttributes.getProjectName() : "";
    return _matcher.matches(sProjectName);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ProjectNameFilter)) {
      return false;
    }
    // Two filters are equal when their raw pattern strings are identical, which matches hashCode,
    // built from the same string.
    return _sProjNamePatterns.equals(((ProjectNameFilter)obj)._sProjNamePatterns);
  }

  @Override
  public int hashCode() {
    return _sProjNamePatterns.hashCode();
  }
}
