/*
 * Holds one test case outcome. The constructor fixes the test, the ids and the status; the
 * message, attributes and details are filled in afterwards. It reports the same fixed analyzer id
 * as DesktopUnitTestingViolation. It returns null for timing and properties, and for details until
 * one is added.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestCaseDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents desktop unit testing result provider result
 *
 */
public class DesktopUnitTestingResult implements IExecutionResult {

  public DesktopUnitTestingResult(DesktopUnitTestingTestCase test, String sTestCaseId, String sTestCaseName, Status status) {
    _test = test;
    _status = status;
    _sTestCaseId = sTestCaseId;
    _sTestCaseName = sTestCaseName;
  }

  
  @Override
  public void addAttribute( String sName, String sValue ) {
    _attributes.put(sName, sValue);
  }


  @Override
  public String getAttribute( String sName ) {
    return _attributes.get( sName );
  }


  @Override
  public Set<String> getAttributeNames() {
    // This is a key-set view of the live map, so it reflects later addAttribute calls.
    return _attributes.keySet();
  }
  

  public void setMessage(String sMessage) {
    _sMessage = sMessage;
  }
  
  
  /**
   * The list is created on the first detail, so a result without details keeps null rather than an
   * empty list.
   */
  public void addDetail(ITestCaseDetail detail) {
    if( _details == null ) {
      _details = new ArrayList<ITestCaseDetail>();
    }
    _details.add( detail );
  }


  @Override
  public String getAnalyzerId() {
    return "com.ellelia.xtest.cpp.integration.desktop.ut.analyzer";
  }
  

  @Override
  public String getMessage() {
    return _sMessage;
  }
  

  @Override
  public ITestCaseDetail[] getDetails() {
    // Null when addDetail was never called; otherwise a new array copied in insertion order.
    if(_details == null) {
      return null;
    }
    
    return _details.toArray( new ITestCaseDetail[_details.size()] );
  }
  

  @Override
  public Long getExecutionTime() {
    // TODO Currently timing information is not computed by desktop unit testing provider
    return null;
  }
  
  
  /**
   * No properties are kept, so callers get null rather than an empty set.
   */
  @Override
  public Set<String> getProperties() {
    return null;
  }


  @Override
  public Long getStartTime() {
    // TODO Currently timing information is not computed by desktop unit testing provider
    return null;
  }


  @Override
  public Status getStatus() {
    return _status;
  }


  @Override
  public ITestArtifact getTest() {
    return _test;
  }


  @Override
  public String getTestCaseId() {
    return _sTestCaseId;
  }
  

  @Override
  public String getTestCaseName() {
    return _sTestCaseName;
  }
  

  //
  // PRIVATE
  //
  private final Map<String, String> _attributes = new HashMap<String, String>();
  private final Status _status;
  private final DesktopUnitTestingTestCase _test;

  private String _sMessage = null;
  private List<ITestCaseDetail> _details = null;
  private String _sTestCaseId = null;
  private String _sTestCaseName = null;

}
