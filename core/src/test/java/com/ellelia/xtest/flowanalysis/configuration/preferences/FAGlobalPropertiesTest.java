package com.ellelia.xtest.flowanalysis.configuration.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The flow analysis settings read from the test configuration.
 */
public class FAGlobalPropertiesTest {

  private static final String _PREFIX = "com.ellelia.xtest.checker.flowanalysis.";

  private static FAGlobalProperties create( String... aKeysAndValues ) {
    Properties testConfig = new Properties();
    for( int i = 0; i < aKeysAndValues.length; i += 2 ) {
      testConfig.setProperty( aKeysAndValues[i], aKeysAndValues[i + 1] );
    }
    // Only the test configuration varies; the second Properties is always empty.
    return new FAGlobalProperties( testConfig, new Properties(), new DefaultsProvider( "1.0" ) );
  }

  @Test
  public void depthOfAnalysisChoosesPathLimits() {
    // With no depth given, the limit is 100; depth 4 raises it to 350.
    assertEquals( 100, create().getMaxPathLength() );
    assertEquals( 350, create( _PREFIX + "depthOfAnalysis", "4" ).getMaxPathLength() );
    // no configuration for the depth: the explicit limit is used
    assertEquals( 77, create( _PREFIX + "depthOfAnalysis", "9", _PREFIX + "maxPathLength", "77" ).getMaxPathLength() );
  }

  @Test
  public void utaSwitchesOffGraphSwappingAndIncrementalAnalysis() {
    String[] aEnabled = { _PREFIX + "graphSwappingEnabled", "true", _PREFIX + "incrementalEnabled", "true" };
    FAGlobalProperties withoutUta = create( aEnabled );
    assertTrue( withoutUta.isGraphSwappingEnabled() );
    assertTrue( withoutUta.isIncrementalAnalysisEnabled() );

    // " TRUE " still counts as enabled, so this value is trimmed and compared without regard to
    // case.
    FAGlobalProperties withUta = create( aEnabled[0], aEnabled[1], aEnabled[2], aEnabled[3], "flowanalysis.uta.enabled", " TRUE " );
    assertFalse( withUta.isGraphSwappingEnabled() );
    assertFalse( withUta.isIncrementalAnalysisEnabled() );
  }

  @Test
  public void wrongValuesFallBackToDefaultsAndAreRecorded() {
    FAGlobalProperties properties = create( _PREFIX + "hotSpotTimeoutStrategy", " ticks ",
                                            _PREFIX + "depthOfAnalysis", "deep" );
    // " ticks " is trimmed and accepted, but "Ticks" below falls back to the time strategy, so
    // this value is case-sensitive. "deep" is not a number, so the depth defaults to 2.
    assertEquals( FAGlobalProperties.HOTSPOT_TIMEOUT_STRATEGY_TICKS, properties.getHotSpotTimeoutStrategy() );
    assertEquals( 2, properties.getDepthOfAnalysis() );
    // The entry records the rejected value and the default used in its place. The map is static,
    // so it may hold entries from earlier calls.
    assertArrayEquals( new String[] { "deep", "2" }, UProperties.getWrongValueMap().get( _PREFIX + "depthOfAnalysis" ) );

    properties = create( _PREFIX + "hotSpotTimeoutStrategy", "Ticks" );
    assertEquals( FAGlobalProperties.HOTSPOT_TIMEOUT_STRATEGY_TIME, properties.getHotSpotTimeoutStrategy() );
  }
}
