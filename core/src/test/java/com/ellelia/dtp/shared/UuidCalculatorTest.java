package com.ellelia.dtp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ellelia.dtp.shared.UuidCalculator.ViolationInfo;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class UuidCalculatorTest {

  @Test
  public void equalViolationsGetOwnStableUuids() {
    // Two equal violations must still get different UUIDs, yet the same list must give the same
    // UUIDs on every run. The first of the equal ones must keep the UUID it would get alone.
    List<String> uuids = UuidCalculator.calculateViolationUuids( Arrays.asList( info( "msg", "main" ), info( "msg", "main" ),
      info( "other", "main" ) ) );
    assertEquals( 3, uuids.size() );
    assertNotEquals( uuids.get( 0 ), uuids.get( 1 ) );
    assertNotEquals( uuids.get( 0 ), uuids.get( 2 ) );
    // a later run with the same violations gives the same UUIDs
    assertEquals( uuids, UuidCalculator.calculateViolationUuids( Arrays.asList( info( "msg", "main" ), info( "msg", "main" ),
      info( "other", "main" ) ) ) );
    // the first of the equal violations keeps its UUID when it is alone
    assertEquals( uuids.get( 0 ), UuidCalculator.calculateViolationUuids( Arrays.asList( info( "msg", "main" ) ) ).get( 0 ) );
  }

  @Test
  public void unbranchedUuidDoesNotDependOnTheBranch() {
    ViolationInfo onMain = info( "msg", "main" );
    ViolationInfo onDev = info( "msg", "dev" );
    assertNotEquals( UuidCalculator.calculateViolationUuids( Arrays.asList( onMain ) ),
      UuidCalculator.calculateViolationUuids( Arrays.asList( onDev ) ) );
    // The branch goes into the normal UUID but not into the unbranched one, which is built only
    // from the fields below.
    assertEquals( unbranched( onMain ), unbranched( onDev ) );
  }

  private static String unbranched( ViolationInfo vi ) {
    // Both violations pass the same fixed last argument, so only the branch differs between the
    // two calls.
    String sHash = UuidCalculator.calculateViolationServerHash( vi.getAnalysisType(), vi.getLineHash(), vi.getRuleHash(),
      vi.getMessage(), vi.getSeverity(), 0 );
    return UuidCalculator.calculateUnbranchedViolationUuid( vi.getAnalyzerName(), vi.getRuleId(), vi.getRuleCategory(),
      vi.getRuleSeverity(), vi.getUri(), vi.getProjectId(), vi.getResProjPath(), sHash );
  }

  private static ViolationInfo info( String sMessage, String sBranch ) {
    TreeMap<String, String> props = new TreeMap<String, String>();
    props.put( "url", "https://scm.example.com/repo" );
    // Only the message and the branch vary between calls, so any difference in UUIDs comes from
    // those two.
    return new ViolationInfo( "cpptest", "BD-PB-NP", "BD-PB", 1, "file:/src/a.cpp", "p1", "/p1/src/a.cpp", "git", props,
      "src/a.cpp", sBranch, "FA", "1a2b", null, sMessage, 1 );
  }
}
