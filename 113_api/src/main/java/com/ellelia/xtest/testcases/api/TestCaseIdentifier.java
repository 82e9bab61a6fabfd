package com.ellelia.xtest.testcases.api;

/**
 * Identifies one test case: the id of the test, the id of the test case within the test (for
 * parameterized tests) and the test properties. Used as a key, e.g. for the coverage each test case
 * collected.
 */
public class TestCaseIdentifier {

  /**
   * Identifier of results not collected by any test case.
   */
  public static final TestCaseIdentifier NO_TEST_CASE_IDENTIFIER = new TestCaseIdentifier( "", null, null );

  /**
   * Equality and hash use all three fields, and a null field equals only another null, so
   * identifiers built from the same strings are the same map key.
   */
  private final String _sTestId;
  private final String _sTestCaseId;
  private final String _sTestProperties;

  /**
   * @param sTestId the test id, never <code>null</code>
   * @param sTestCaseId the test case id, or <code>null</code>
   * @param sTestProperties the test properties, or <code>null</code>
   */
  public TestCaseIdentifier( String sTestId, String sTestCaseId, String sTestProperties ) {
    _sTestId = sTestId;
    _sTestCaseId = sTestCaseId;
    _sTestProperties = sTestProperties;
  }

  /**
   * Returns the test id.
   */
  public String getTestId() {
    return _sTestId;
  }

  /**
   * Returns the test case id, or <code>null</code>.
   */
  public String getTestCaseId() {
    return _sTestCaseId;
  }

  /**
   * Returns the test properties, or <code>null</code>.
   */
  public String getTestProperties() {
    return _sTestProperties;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !(obj instanceof TestCaseIdentifier) ) {
      return false;
    }
    TestCaseIdentifier other = (TestCaseIdentifier)obj;
    return equals( _sTestId, other._sTestId ) && equals( _sTestCaseId, other._sTestCaseId )
      && equals( _sTestProperties, other._sTestProperties );
  }

  @Override
  public int hashCode() {
    // A null field counts as 0, in line with equals treating two nulls as equal; each earlier
    // field is multiplied by 31 before the next is added.
    int result = _sTestId == null ? 0 : _sTestId.hashCode();
    result = 31 * result + (_sTestCaseId == null ? 0 : _sTestCaseId.hashCode());
    return 31 * result + (_sTestProperties == null ? 0 : _sTestProperties.hashCode());
  }

  @Override
  public String toString() {
    // String.valueOf turns a null test id into the text "null" instead of throwing. The case id
    // follows the suite separator and the properties go in brackets, so ("T", "c", "p") gives T,
    // the separator, then "c [p]".
    StringBuilder sb = new StringBuilder( String.valueOf( _sTestId ) );
    if( _sTestCaseId != null ) {
      sb.append( ICoverageCons.SUITE_SEPARATOR ).append( _sTestCaseId );
    }
    if( _sTestProperties != null ) {
      sb.append( " [" ).append( _sTestProperties ).append( ']' );
    }
    return sb.toString();
  }

  private static boolean equals( String s1, String s2 ) {
    return s1 == null ? s2 == null : s1.equals( s2 );
  }

}
