/*
 * Tracks the outcome of a file suppression request. It starts with every selected violation
 * treated as suppressed and drops any violation reported through removeIncorrectViolation or
 * update. It also gathers failures from addSuppressionFailures and keeps suppression file
 * descriptors keyed by path. isAffected and getSuppressedViolations read the remaining set, and
 * getErrorMessage summarises failures only after a removal. The selected count is fixed at
 * construction and never shrinks.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SuppressedViolations implements IFileSuppressionsService.IFileSuppressionResult {

  private final Map<String, IFileSuppressionsService.SuppressionFileDescriptor> _suppressionFileDescriptors =
    new HashMap<String, IFileSuppressionsService.SuppressionFileDescriptor>();
  /**
   * Violations still treated as suppressed. getSuppressedViolations returns this live set, so
   * callers see later removals.
   */
  private final Set<IViolation> _suppressedViolations;
  private final Collection<IFileSuppressionFailure> _suppressionFailures =
    new ArrayList<IFileSuppressionFailure>();
  private final int _numberOfSelectedViolations;
  /**
   * Set only by removeIncorrectViolation. getErrorMessage returns text only when this flag is set
   * and failures were added.
   */
  private boolean _bIsIncorrect = false;

  public SuppressedViolations( Collection<IViolation> toSuppress ) {
    // The HashSet drops duplicates while the count uses the original size, so two equal violations
    // give a count of 2 but one set entry.
    _suppressedViolations = new HashSet<IViolation>( toSuppress );
    _numberOfSelectedViolations = toSuppress.size();
  }

  /**
   * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService.IFileSuppressionResult#isAffected(com.ellelia.xtest.results.api.IViolation)
   */
  @Override
  public boolean isAffected( IViolation violation ) {
    return _suppressedViolations.contains( violation );
  }

  /**
   * @see com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionsService.IFileSuppressionResult#getErrorMessage()
   */
  @Override
  public String getErrorMessage() {
    // Example: 2 failures among 5 selected violations format the plural pattern with 2 and 5. A
    // single failure gives the fixed message, and anything else returns null.
    if( _bIsIncorrect && !_suppressionFailures.isEmpty() ) {
      int numberOfFailures = _suppressionFailures.size();
      if( numberOfFailures == 1 ) {
        return Messages.SOME_VIOLATION_CANNOT_BE_SUPPRESS;
      }
      return MessageFormat.format( Messages.MORE_THAN_ONE_VIOLATIONS_CANNOT_BE_SUPPRESS,
        numberOfFailures, _numberOfSelectedViolations );
    }
    return null;
  }

  public void removeIncorrectViolation( IViolation violation ) {
    _bIsIncorrect = true;
    _suppressedViolations.remove( violation );
  }

  @Override
  public Collection<IFileSuppressionFailure> getSuppressionFailures() {
    return _suppressionFailures;
  }

  @Override
  public int getNumberOfSelectedViolations() {
    return _numberOfSelectedViolations;
  }

  /**
   * An empty collection leaves the incorrect flag unset.
   */
  void update( Collection<IViolation> violations ) {
    for( IViolation violation : violations ) {
      removeIncorrectViolation( violation );
    }
  }

  void addSuppressionFailures( Collection<IFileSuppressionFailure> failures ) {
    _suppressionFailures.addAll( failures );
  }

  public Collection<IViolation> getSuppressedViolations() {
    return _suppressedViolations;
  }

  @Override
  public IFileSuppressionsService.SuppressionFileDescriptor getSuppressionFileDescriptor( String sSuppressionFilePath ) {
    return _suppressionFileDescriptors.get( sSuppressionFilePath );
  }

  public void addSuppressionFileDescriptor(
    String sSuppressionFilePath, IFileSuppressionsService.SuppressionFileDescriptor descriptor ) {
    // A null descriptor is ignored, so an earlier descriptor for that path stays; paths never
    // added give null from getSuppressionFileDescriptor.
    if( descriptor != null ) {
      _suppressionFileDescriptors.put( sSuppressionFilePath, descriptor );
    }
  }
}
