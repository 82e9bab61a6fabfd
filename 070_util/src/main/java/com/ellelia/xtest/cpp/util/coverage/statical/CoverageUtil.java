package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the coverage model; the Integer pool is a plain HashMap with no
 * synchronization.
 */
public class CoverageUtil
{

  /**
   * Grows with every distinct value passed in and is never cleared.
   */
  private static Map<Integer, Integer> _cache = new HashMap<>();

  /**
   * @return Integer object, acquired by pool. To be used with containers;
   */
  public static Integer getIntegerFromPool( int iVal )
  {
    // Returns the first Integer instance stored for a value, so equal ids share one boxed object
    // across all maps.
    Integer integerVal = Integer.valueOf( iVal );
    Integer fromCache = _cache.get( integerVal );
    if( fromCache == null ) {
      _cache.put( integerVal, integerVal );
      fromCache = integerVal;
    }
    return fromCache;
  }

  /**
   * @return FunctionID consisting of hex(hash(location + line))_mangledName
   */
  public static String createFunctionId( String sEor, String sLine, String sFunctionMangledName )
  {
    // Lowercasing on Windows lets paths that differ only in case give the same id there.
    if( UArch.archIsWindows() ) {
      sEor = sEor.toLowerCase();
    }
    // The hash is hex without leading zeros, so the prefix is between one and eight characters
    // long.
    return Integer.toHexString( ( sEor + sLine ).hashCode() ) + "_" + sFunctionMangledName;
  }

  /**
   * @return The mangled name or <code>null</code> if FunctionId doesn't contain mangled name.
   */
  public static String getMangledFunctionName( String sFunctionId )
  {
    // Splits at the first underscore, so underscores in the mangled name are kept.
    int idx = sFunctionId.indexOf( "_" );
    // A missing underscore or one at the very end gives no name and logs a warning.
    if( idx < 0 || idx == sFunctionId.length() - 1 ) {
      Logger.getLogger().warn( "Invalid functionId:" + sFunctionId );
      return null;
    }
    else {
      return sFunctionId.substring( idx + 1 );
    }
  }

  public static TestCaseIdentifier createTestCaseIdentifier( String sTestId, String sTestCaseId, String sTestProperties )
  {
    return new TestCaseIdentifierWithHashCode( sTestId, sTestCaseId, sTestProperties );
  }

  /**
   * Overrides calculating hash code: the hash is calculated only once, during creation.
   */
  private static class TestCaseIdentifierWithHashCode extends TestCaseIdentifier
  {

    private final int _iHashCode;

    public TestCaseIdentifierWithHashCode( String sTestId, String sTestCaseId, String sTestProperties )
    {
      super( sTestId, sTestCaseId, sTestProperties );
      // Computed once from the constructor arguments; relies on the parent's fields not changing
      // after construction.
      _iHashCode = super.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
      return _iHashCode;
    }

  }
}
