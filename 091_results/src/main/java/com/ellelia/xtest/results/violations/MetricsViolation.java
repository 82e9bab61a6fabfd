package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IMetricsViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Violation of a metric threshold rule.
 */
public class MetricsViolation extends AbstractRuleViolation implements IMetricsViolation {

  public MetricsViolation( String sRuleId, String sAnalyzerId, IResultLocation location, String sMessage,
    String sLanguageId ) {
    super( sAnalyzerId, sLanguageId, location, sRuleId, sMessage );
  }

  @Override
  public MetricsViolation relocate( IResultLocation location ) {
    MetricsViolation relocated = new MetricsViolation( getRuleId(), getAnalyzerId(), location, getMessage(),
      getLanguageId() );
    // The copy also takes this violation's attributes, so relocating never drops them.
    copyAttributes( relocated );
    return relocated;
  }

  @Override
  public MetricsViolation relocatePath( IPathElement[] aPathElements ) {
    // The path elements are ignored and this same instance is returned, not a copy.
    return this;
  }

}
