package com.ellelia.xtest.common.variables;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class TimeVariableProviderTest {

  /** A pattern asking for a zone, which local time lacks, falls back to the default format. */
  @Test
  public void aPatternWithAZoneGivesTheDefaultFormat() {
    String sValue = new TimeVariableProvider().getResolver().resolveValue( "time", "yyyy-MM-dd HH:mm z",
      () -> new Properties() );
    assertTrue( sValue, sValue.matches( "\\d{4}-\\d{2}-\\d{2}" ) );
  }
}
