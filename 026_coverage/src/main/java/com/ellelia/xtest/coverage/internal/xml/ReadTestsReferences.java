package com.ellelia.xtest.coverage.internal.xml;

import java.util.Map;

/**
 * Auxiliary class encapsulating functionality for storing mapping between 
 * framework test runs references and coverage report references and getting
 * test runs ids basing on corresponding report reference.<br>
 */
public class ReadTestsReferences
{
  private final Map<String,String> _testReferencesMap;
  private final Map<String,String> _testCasesReferencesMap;
  private final Map<String,String> _testPropertiesReferencesMap;
  
  /**
   * The maps are kept as given, not copied. Any later change to them by the caller shows through
   * the getters.
   */
  public ReadTestsReferences( Map<String,String> testRefsMap, 
                              Map<String,String> testCasesRefsMap,
                              Map<String,String> testPropertiesRefsMap )
  {
    _testReferencesMap = testRefsMap;
    _testCasesReferencesMap = testCasesRefsMap;
    _testPropertiesReferencesMap = testPropertiesRefsMap;
  }
  
  /**
   * Gets test id for a report reference id.
   * @param sTestRef report reference id
   * @return the related test id
   */
  public String getTestId( String sTestRef )
  {
    // Returns null when the reference is unknown. The same holds for the other two lookups.
    return _testReferencesMap.get( sTestRef );
  }
  
  /**
   * Gets test case id for a report reference id.
   * @param sTestCaseRef report reference id
   * @return the related test case id
   */
  public String getTestCaseId( String sTestCaseRef )
  {
    return _testCasesReferencesMap.get( sTestCaseRef );
  }
  
  /**
   * Gets test properties for a report reference id.
   * @param sTestPropertyRef report reference id
   * @return the related test properties
   */
  public String getTestProperties( String sTestPropertyRef )
  {    
    return _testPropertiesReferencesMap.get( sTestPropertyRef );
  }
}
