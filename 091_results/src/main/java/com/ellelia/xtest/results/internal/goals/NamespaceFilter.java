/*
 * Accepts a violation when its namespace matches one of a comma-separated list of wildcard
 * patterns. The pattern string is split once in the constructor, and the unsplit text is kept for
 * equality and hashing.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.results.api.ILanguageViolation;
import com.ellelia.xtest.results.api.IViolation;

public class NamespaceFilter extends ViolationsFilter {
  private final String _sNamespacePatterns;
  private final WildcardMatcher _matcher;
  public static final char NAMESPACE_SEPARATOR = ',';

  /**
   * Class constructor.
   *
   * @param sNamespacePatterns the namespaces patterns
   */
  public NamespaceFilter(String sNamespacePatterns) {
    _sNamespacePatterns = sNamespacePatterns;
    // Empty tokens are kept, so "a.*,,b" gives "a.*", "" and "b"; a backslash before a comma keeps
    // the comma inside a pattern, so "a\,b" stays the single token "a,b".
    String[] asNamespacePatterns =
      GoalsUtil.tokenizePattern(_sNamespacePatterns, NAMESPACE_SEPARATOR, true);
    _matcher = new WildcardMatcher(asNamespacePatterns);
  }

  public String getNamespacePatterns() {
    return _sNamespacePatterns;
  }

  @Override
  public boolean accepts(IViolation violation) {
    String sNamespace = null;
    // Only language violations carry a namespace; any other violation reaches acceptsNamespace
    // with null and is rejected.
    if (violation instanceof ILanguageViolation) {
      sNamespace = ((ILanguageViolation)violation).getNamespace();
    }
    return acceptsNamespace(sNamespace);
  }

  public boolean acceptsNamespace(String sPackageName) {
    if (sPackageName == null) {
      return false;
    }
    return _matcher.matches(sPackageName);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof NamespaceFilter)) {
      return false;
    }
    // Equality compares the raw pattern text, so "a, b" and "a,b" are different filters even
    // though trimming gives them the same tokens.
    return _sNamespacePatterns.equals(((NamespaceFilter)obj)._sNamespacePatterns);
  }

  @Override
  public int hashCode() {
    return _sNamespacePatterns.hashCode();
  }
}
