package com.ellelia.xtest.flowanalysis.precondition.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Whether the lines of one precondition path cover those of another.
 */
public class PreconditionPathTest {

  private static PreconditionPath path( Object... aFilesAndLines ) {
    HashMap<String, Set<Integer>> lines = new HashMap<String, Set<Integer>>();
    for( int i = 0; i < aFilesAndLines.length; i += 2 ) {
      lines.put( (String)aFilesAndLines[i], new HashSet<Integer>( Arrays.asList( (Integer[])aFilesAndLines[i + 1] ) ) );
    }
    return new PreconditionPath( lines, "FINISHED" );
  }

  @Test
  public void containsOnlyPathsWhoseLinesItCovers() {
    PreconditionPath path = path( "A", new Integer[] { 1, 2 }, "B", new Integer[] { 3 } );
    assertTrue( path.contains( path( "A", new Integer[] { 2 } ) ) );
    assertFalse( path.contains( path( "A", new Integer[] { 2, 5 } ) ) );
    // a file this path never visits
    assertFalse( path.contains( path( "A", new Integer[] { 2 }, "C", new Integer[] { 9 } ) ) );
    assertFalse( path.contains( path( "C", new Integer[] { 9 } ) ) );
  }
}
