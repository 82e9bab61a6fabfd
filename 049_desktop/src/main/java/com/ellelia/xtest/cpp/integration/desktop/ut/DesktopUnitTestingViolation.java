/*
 * Unit-test violation record: the message, category, location, test and test-case ids and
 * throwable are set once in the constructor and returned as is. Only the string attribute map
 * stays mutable. The analyzer id matches the one in DesktopUnitTestingResult, and getProperties
 * returns null.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut;

import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents result for desktop unit testing provider
 *
 */
public class DesktopUnitTestingViolation implements IUnitTestViolation {
  
  /**
   * 
   * @param sMessage
   * @param sCategory
   * @param resultLocation
   * @param sTestId
   * @param sTestCaseId
   * @param throwable
   */
  public DesktopUnitTestingViolation( String sMessage, String sCategory, IResultLocation resultLocation, String sTestId, String sTestCaseId,
                                      IThrowable throwable ) {
    _sMaessage = sMessage;
    _resultLocation = resultLocation;
    _sTestId = sTestId;
    _sTestCaseId = sTestCaseId;
    _throwable = throwable;
    _sCategory = sCategory;
  }


  @Override
  public String getAnalyzerId() {
    return "com.ellelia.xtest.cpp.integration.desktop.ut.analyzer";
  }


  @Override
  public IResultLocation getResultLocation() {
    // Returns whatever the creator passed, including null, since the constructor does no checks;
    // DesktopUnitTestingUtil.toResultLocation, for one, yields null for lines of 0 or less.
    return _resultLocation;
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
    // This is a key-set view of the live attribute map, so later addAttribute calls show up in it.
    return _attributes.keySet();
  }


  @Override
  public String getMessage() {
    return _sMaessage;
  }


  @Override
  public String getCategoryId() {
    // Returns the category as given; DesktopUnitTestingUtil.isFailureCategory treats any id
    // outside its fixed non-failure set as a failure.
    return _sCategory;
  }


  @Override
  public Set<String> getProperties() {
    return null;
  }


  @Override
  public String getTestCaseId() {
    return _sTestCaseId;
  }


  @Override
  public String getTestId() {
    return _sTestId;
  }


  @Override
  public IThrowable getThrowable() {
    // Returned unchecked, so this may be null when the creator passed none.
    return _throwable;
  }


  //
  // PRIVATE
  //
  private final String _sMaessage;
  private final IResultLocation _resultLocation;
  private final String _sTestId;
  private final String _sTestCaseId;
  private final Map<String, String> _attributes = new HashMap<String, String>();
  private final IThrowable _throwable;
  private final String _sCategory;
}
