package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Set;

/**
 * Violation reported by a test execution: the test, the test case, the execution category and the
 * properties (uuids, environment) of the run.
 */
public class ExecutionViolation extends AbstractViolation implements IExecutionViolation {

  private final String _sTestId;
  private final String _sTestCaseId;
  private final Set<String> _properties;
  private final String _sCategoryId;

  /**
   * @param testIdentifierAdapter adapts the test id to the current test identifier format; may be
   *          <code>null</code>
   */
  public ExecutionViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage,
    String sTestId, String sTestCaseId, Set<String> properties, String sCategoryId,
    ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    // The id is adapted once here; relocate uses the protected constructor so an id is never
    // adapted twice.
    this( sAnalyzerId, sLanguageId, location, sMessage, adaptTestId( sTestId, testIdentifierAdapter ), sTestCaseId,
      properties, sCategoryId );
  }

  /**
   * Creates the violation with a test id that is already adapted.
   */
  protected ExecutionViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage,
    String sTestId, String sTestCaseId, Set<String> properties, String sCategoryId ) {
    super( sAnalyzerId, sLanguageId, location, sMessage );
    _sTestId = sTestId;
    _sTestCaseId = sTestCaseId;
    // The set is kept as given, and relocated copies share it.
    _properties = properties;
    _sCategoryId = sCategoryId;
  }

  @Override
  public String getTestId() {
    return _sTestId;
  }

  @Override
  public String getTestCaseId() {
    return _sTestCaseId;
  }

  @Override
  public Set<String> getProperties() {
    return _properties;
  }

  @Override
  public String getCategoryId() {
    return _sCategoryId;
  }

  @Override
  public ExecutionViolation relocate( IResultLocation location ) {
    ExecutionViolation relocated = new ExecutionViolation( getAnalyzerId(), getLanguageId(), location, getMessage(),
      getTestId(), getTestCaseId(), getProperties(), getCategoryId() );
    copyAttributes( relocated );
    return relocated;
  }

  /**
   * An execution violation has no path, so it is returned unchanged.
   */
  @Override
  public ExecutionViolation relocatePath( IPathElement[] aPathElements ) {
    return this;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    // super.equals compares analyzer, message and location; the properties are not compared here.
    if( !(obj instanceof ExecutionViolation) || !super.equals( obj ) ) {
      return false;
    }
    ExecutionViolation violation = (ExecutionViolation)obj;
    return UObject.equals( _sTestId, violation._sTestId ) && UObject.equals( _sTestCaseId, violation._sTestCaseId )
      && UObject.equals( _sCategoryId, violation._sCategoryId );
  }

  @Override
  public int hashCode() {
    // Extends the parent hash with the same fields equals compares, so the two stay consistent.
    int result = super.hashCode();
    result = 31 * result + UObject.hashCode( _sTestId );
    result = 31 * result + UObject.hashCode( _sTestCaseId );
    result = 31 * result + UObject.hashCode( _sCategoryId );
    return result;
  }

  private static String adaptTestId( String sTestId, ITestIdentifierService.ITestIdentifierAdapter adapter ) {
    // A null id or a null adapter leaves the id unchanged.
    if( (adapter == null) || (sTestId == null) ) {
      return sTestId;
    }
    return adapter.adapt( sTestId );
  }

}
