package com.ellelia.xtest.results.internal.goals;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GoalsUtilTest {

  @Test
  public void integerListWithSpacesAfterCommasIsRead() {
    // Spaces after the commas are skipped, giving the integers 1, 2 and 3.
    assertEquals( Arrays.asList( 1, 2, 3 ), GoalsUtil.tokenizeIntegerList( "1, 2, 3" ) );
  }
}
