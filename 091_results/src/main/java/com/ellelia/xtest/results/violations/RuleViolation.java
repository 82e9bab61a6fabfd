package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Plain coding standard violation: a rule reported at a location, in a namespace (package).
 */
public class RuleViolation extends AbstractRuleViolation {

  private final String _sNamespace;

  public RuleViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage,
    String sRuleId, String sNamespace ) {
    super( sAnalyzerId, sLanguageId, location, sRuleId, sMessage );
    _sNamespace = sNamespace;
  }

  @Override
  public String getNamespace() {
    return _sNamespace;
  }

  @Override
  public RuleViolation relocate( IResultLocation location ) {
    // The argument order differs from MetricsViolation's constructor: here the analyzer id comes
    // first and the rule id fifth.
    RuleViolation relocated = new RuleViolation( getAnalyzerId(), getLanguageId(), location, getMessage(), getRuleId(),
      getNamespace() );
    // Attributes are copied, so the relocated violation differs only in its location.
    copyAttributes( relocated );
    return relocated;
  }

  /**
   * A rule violation has no path, so it is returned unchanged.
   */
  @Override
  public RuleViolation relocatePath( IPathElement[] aPathElements ) {
    return this;
  }

}
