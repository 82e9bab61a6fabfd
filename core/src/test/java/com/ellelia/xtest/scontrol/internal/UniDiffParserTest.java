package com.ellelia.xtest.scontrol.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Unified diff output is turned into line ranges.
 */
public class UniDiffParserTest {

  @Test
  public void zeroContextHunksGiveOneChangeEach() {
    // "git diff -U0" of a ten line file whose lines 2 and 9 were changed
    assertEquals( "[2,2c2,2, 9,9c9,9]", UniDiffParser.parseDiffOutput( new ArrayList<String>( Arrays.asList(
      "--- a/f", "+++ b/f", "@@ -2 +2 @@", "-2", "+X", "@@ -9 +9 @@", "-9", "+Y" ) ) ).toString() );
  }
}
