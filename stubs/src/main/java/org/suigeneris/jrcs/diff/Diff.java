/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff;

import org.suigeneris.jrcs.diff.delta.AddDelta;
import org.suigeneris.jrcs.diff.delta.ChangeDelta;
import org.suigeneris.jrcs.diff.delta.Chunk;
import org.suigeneris.jrcs.diff.delta.DeleteDelta;

/** Computes the differences between two sequences (equal elements by equals()). */
public class Diff {

  /**
   * @return the deltas that turn the original sequence into the revised one
   */
  public static Revision diff( Object[] orig, Object[] rev ) throws DifferentiationFailedException {
    if( orig == null || rev == null ) {
      throw new NullPointerException();
    }
    int n = orig.length;
    int m = rev.length;
    // lcs[i][j]: length of the longest common subsequence of orig[i..] and rev[j..]
    int[][] lcs = new int[n + 1][m + 1];
    for( int i = n - 1; i >= 0; i-- ) {
      for( int j = m - 1; j >= 0; j-- ) {
        lcs[i][j] = equal( orig[i], rev[j] ) ? lcs[i + 1][j + 1] + 1 : Math.max( lcs[i + 1][j], lcs[i][j + 1] );
      }
    }
    Revision revision = new Revision();
    int i = 0;
    int j = 0;
    while( i < n || j < m ) {
      if( i < n && j < m && equal( orig[i], rev[j] ) ) {
        i++;
        j++;
        continue;
      }
      int i0 = i;
      int j0 = j;
      // a run of differing elements ends at the next element of the common subsequence
      while( i < n || j < m ) {
        if( i < n && j < m && equal( orig[i], rev[j] ) ) {
          break;
        }
        if( j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1]) ) {
          i++;
        }
        else {
          j++;
        }
      }
      Chunk original = new Chunk( orig, i0, i - i0 );
      Chunk revised = new Chunk( rev, j0, j - j0 );
      if( original.size() == 0 ) {
        revision.addDelta( new AddDelta( original, revised ) );
      }
      else if( revised.size() == 0 ) {
        revision.addDelta( new DeleteDelta( original, revised ) );
      }
      else {
        revision.addDelta( new ChangeDelta( original, revised ) );
      }
    }
    return revision;
  }

  private static boolean equal( Object a, Object b ) {
    return a == null ? b == null : a.equals( b );
  }
}
