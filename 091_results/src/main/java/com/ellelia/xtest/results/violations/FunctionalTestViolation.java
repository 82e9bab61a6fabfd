/*
 * Adds functional-test details to an ExecutionViolation: violation details text, page description,
 * tool source, a fatal flag, a linkable identifier and traffic details. The constructor passes the
 * identifying arguments and the test identifier adapter to ExecutionViolation and keeps the six
 * extra values here. Subclasses such as FunctionalTestSecurityViolation extend both the
 * constructor and the equality chain.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Set;

public class FunctionalTestViolation extends ExecutionViolation implements IFunctionalTestViolation {

  public FunctionalTestViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage,
      String sTestId, String sTestCaseId, Set<String> properties, String sCategoryId,
      String violationDetails, String pageDescription, String toolSource, boolean isFatal, String linkableID, ITrafficDetails trafficDetails,
      ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    super( sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties, sCategoryId,
        testIdentifierAdapter );
    _violationDetails = violationDetails;
    _pageDescription = pageDescription;
    _toolSource = toolSource;
    _isFatal = isFatal;
    _linkableID = linkableID;
    _trafficDetails = trafficDetails;
  }
  
  public String getToolSource(){
    return _toolSource;
  }
  
  public String getDetails(){
    return _violationDetails;
  }
  
  public String getPageDescription(){
    return _pageDescription;
  }
  
  public boolean isFatal(){
    return _isFatal;
  }
  
  public String getLinkableID(){
    return _linkableID;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the fatal flag
    // always changes the hash.
    result = ( prime * result ) + ( _isFatal ? 1231 : 1237 );
    result = ( prime * result ) + ( ( _linkableID == null ) ? 0 : _linkableID.hashCode() );
    result = ( prime * result ) + ( ( _pageDescription == null ) ? 0 : _pageDescription.hashCode() );
    result = ( prime * result ) + ( ( _trafficDetails == null ) ? 0 : _trafficDetails.hashCode() );
    result = ( prime * result ) + ( ( _toolSource == null ) ? 0 : _toolSource.hashCode() );
    result = ( prime * result ) + ( ( _violationDetails == null ) ? 0 : _violationDetails.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    // Parent equality decides first. The class check below then stops a subclass instance from
    // matching a plain FunctionalTestViolation.
    if( !super.equals( obj ) )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    FunctionalTestViolation other = (FunctionalTestViolation)obj;
    if( _isFatal != other._isFatal )
      return false;
    // The remaining fields are compared through UObject.equals, in the same order that hashCode
    // folds them.
    if( !UObject.equals( _linkableID, other._linkableID ) )
      return false;
    if( !UObject.equals( _pageDescription, other._pageDescription ) )
      return false;
    if( !UObject.equals( _trafficDetails, other._trafficDetails ) )
      return false;
    if( !UObject.equals( _toolSource, other._toolSource ) )
      return false;
    if( !UObject.equals( _violationDetails, other._violationDetails ) )
      return false;
    return true;
  }

  public ITrafficDetails getTrafficDetails() {
    return _trafficDetails;
  }
  
  /**
   * Not final, unlike the fields below. The null initializer runs right after the super call and
   * before the constructor body, so the constructor's assignment is the value that remains.
   */
  private ITrafficDetails _trafficDetails = null;
  
  final private String _violationDetails;
  final private String _pageDescription;
  final private String _toolSource;
  final private boolean _isFatal;
  final private String _linkableID;
}
