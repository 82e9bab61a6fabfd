/*
 * Extends a functional test violation with details of a security finding. These are a category
 * object plus text fields for the instance URL, method, parameter, attack, evidence, confidence
 * and other information. The first fifteen constructor arguments go unchanged to
 * FunctionalTestViolation, and the last eight are kept here and exposed only through getters.
 * Equality and hashing start from the parent's results and then add all eight local fields, so a
 * match requires both the inherited state and every local field to agree.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;
import com.ellelia.xtest.results.api.IFunctionalTestSecurityViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Set;

public class FunctionalTestSecurityViolation extends FunctionalTestViolation implements IFunctionalTestSecurityViolation {

  public FunctionalTestSecurityViolation( String sAnalyzerId, String sLanguageId, IResultLocation location, String sMessage,
      String sTestId, String sTestCaseId, Set<String> properties, String sCategoryId,
      String violationDetails, String pageDescription, String toolSource, boolean isFatal, String linkableID, ITrafficDetails trafficDetails,
      ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter, IFunctionalSecurityCategory securityCategory, String instanceURL,
      String method, String parameter, String attack, String otherInfo, String confidence,
      String evidence ) {
    super( sAnalyzerId, sLanguageId, location, sMessage, sTestId, sTestCaseId, properties, sCategoryId, violationDetails,
        pageDescription, toolSource, isFatal, linkableID, trafficDetails, testIdentifierAdapter );
    _securityCategory = securityCategory;
    _instanceURL = instanceURL;
    _method = method;
    _parameter = parameter;
    _attack = attack;
    _otherInfo = otherInfo;
    _confidence = confidence;
    _evidence = evidence;
  }
  
  public IFunctionalSecurityCategory getSecurityCategory(){
    return _securityCategory;
  }
  
  public String getInstanceURL(){
    return _instanceURL;
  }
  
  public String getMethod(){
    return _method;
  }
  
  public String getParameter(){
    return _parameter;
  }
  
  public String getAttack(){
    return _attack;
  }
  
  public String getOtherInfo(){
    return _otherInfo;
  }
  
  public String getConfidence(){
    return _confidence;
  }
  
  public String getEvidence(){
    return _evidence;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    // Seeded with the parent hash, so the inherited fields, including traffic details and the
    // fatal flag, count before the eight local ones. A null local field adds 0.
    int result = super.hashCode();
    result = ( prime * result ) + ( ( _attack == null ) ? 0 : _attack.hashCode() );
    result = ( prime * result ) + ( ( _confidence == null ) ? 0 : _confidence.hashCode() );
    result = ( prime * result ) + ( ( _evidence == null ) ? 0 : _evidence.hashCode() );
    result = ( prime * result ) + ( ( _instanceURL == null ) ? 0 : _instanceURL.hashCode() );
    result = ( prime * result ) + ( ( _method == null ) ? 0 : _method.hashCode() );
    result = ( prime * result ) + ( ( _otherInfo == null ) ? 0 : _otherInfo.hashCode() );
    result = ( prime * result ) + ( ( _parameter == null ) ? 0 : _parameter.hashCode() );
    // Uses the category's own hashCode, which for FunctionalTestSecurityCategory ignores the
    // category's confidence. This violation's confidence is hashed separately above.
    result = ( prime * result ) + ( ( _securityCategory == null ) ? 0 : _securityCategory.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    // Parent equality runs first, and if it fails no local field is read.
    if( !super.equals( obj ) )
      return false;
    // The exact class test keeps a FunctionalTestSecurityViolation from equalling a plain
    // FunctionalTestViolation with the same inherited fields. This matches the parent's own class
    // check, so equals stays symmetric.
    if( getClass() != obj.getClass() )
      return false;
    FunctionalTestSecurityViolation other = (FunctionalTestSecurityViolation)obj;
    // Each field gets the same null-aware check: both null match, one null fails, and otherwise
    // equals decides.
    if( _attack == null ) {
      if( other._attack != null )
        return false;
    } else if( !_attack.equals( other._attack ) )
      return false;
    if( _confidence == null ) {
      if( other._confidence != null )
        return false;
    } else if( !_confidence.equals( other._confidence ) )
      return false;
    if( _evidence == null ) {
      if( other._evidence != null )
        return false;
    } else if( !_evidence.equals( other._evidence ) )
      return false;
    if( _instanceURL == null ) {
      if( other._instanceURL != null )
        return false;
    } else if( !_instanceURL.equals( other._instanceURL ) )
      return false;
    if( _method == null ) {
      if( other._method != null )
        return false;
    } else if( !_method.equals( other._method ) )
      return false;
    if( _otherInfo == null ) {
      if( other._otherInfo != null )
        return false;
    } else if( !_otherInfo.equals( other._otherInfo ) )
      return false;
    if( _parameter == null ) {
      if( other._parameter != null )
        return false;
    } else if( !_parameter.equals( other._parameter ) )
      return false;
    // Delegates to the category's equals. For FunctionalTestSecurityCategory, two categories that
    // differ only in confidence count as equal here.
    if( _securityCategory == null ) {
      if( other._securityCategory != null )
        return false;
    } else if( !_securityCategory.equals( other._securityCategory ) )
      return false;
    return true;
  }
  
  private IFunctionalSecurityCategory _securityCategory;
  private String _instanceURL;
  private String _method;
  private String _parameter;
  private String _attack;
  private String _otherInfo;
  /**
   * This violation's own confidence, kept apart from the one the security category holds. Unlike
   * that one, it takes part in equals and hashCode.
   */
  private String _confidence;
  private String _evidence;
}
