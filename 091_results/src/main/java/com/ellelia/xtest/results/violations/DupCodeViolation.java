/*
 * Holds a duplicated-code rule violation with its duplicate path elements, and builds relocated
 * copies that swap either the location or the path elements while keeping rule, analyzer, message,
 * language and attributes.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Duplicated code violation: the rule, its location and the duplicates as path elements.
 */
public class DupCodeViolation extends AbstractRuleViolation implements IDupCodeViolation {

  private final IPathElement[] _aPathElements;

  public DupCodeViolation( String sRuleId, String sAnalyzerId, IResultLocation location, String sMessage,
    String sLanguageId, IPathElement[] aPathElements ) {
    super( sAnalyzerId, sLanguageId, location, sRuleId, sMessage );
    // A null array becomes IPathElement.EMPTY, so getPathElements never returns null.
    _aPathElements = aPathElements != null ? aPathElements : IPathElement.EMPTY;
  }

  @Override
  public IPathElement[] getPathElements() {
    return _aPathElements;
  }

  @Override
  public DupCodeViolation relocate( IResultLocation location ) {
    DupCodeViolation relocated = new DupCodeViolation( getRuleId(), getAnalyzerId(), location, getMessage(),
      getLanguageId(), getPathElements() );
    // The constructor sets only the core fields, so any other attributes reach the copy only
    // through copyAttributes.
    copyAttributes( relocated );
    return relocated;
  }

  @Override
  public DupCodeViolation relocatePath( IPathElement[] aPathElements ) {
    // A null array passed here also becomes EMPTY through the constructor.
    DupCodeViolation relocated = new DupCodeViolation( getRuleId(), getAnalyzerId(), getResultLocation(),
      getMessage(), getLanguageId(), aPathElements );
    copyAttributes( relocated );
    return relocated;
  }

}
