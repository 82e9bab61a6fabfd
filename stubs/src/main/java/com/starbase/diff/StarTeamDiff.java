/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

import java.util.ArrayList;
import java.util.List;

/** Compares two texts line by line (longest common subsequence). */
public class StarTeamDiff {

  public EditList diff( ParsedCharSequence source, ParsedCharSequence target, BasicCompare compare ) throws DiffException {
    List<String> a = source._lines;
    List<String> b = target._lines;
    int n = a.size();
    int m = b.size();
    int[][] lcs = new int[n + 1][m + 1];
    for( int i = n - 1; i >= 0; i-- ) {
      for( int j = m - 1; j >= 0; j-- ) {
        lcs[i][j] = compare.equal( a.get( i ), b.get( j ) ) ? lcs[i + 1][j + 1] + 1 : Math.max( lcs[i + 1][j], lcs[i][j + 1] );
      }
    }
    List<Edit> edits = new ArrayList<Edit>();
    int i = 0;
    int j = 0;
    while( i < n || j < m ) {
      int i0 = i;
      int j0 = j;
      boolean bSame = i < n && j < m && compare.equal( a.get( i ), b.get( j ) );
      while( i < n && j < m && compare.equal( a.get( i ), b.get( j ) ) == bSame && bSame ) {
        i++;
        j++;
      }
      if( !bSame ) {
        while( (i < n || j < m) && !(i < n && j < m && compare.equal( a.get( i ), b.get( j ) )) ) {
          if( j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1]) ) {
            i++;
          }
          else {
            j++;
          }
        }
      }
      int action = bSame ? 0 : (i == i0 ? 1 : (j == j0 ? 2 : 3));
      edits.add( new Edit( action, i0 + 1, i, j0 + 1, j ) );
    }
    return new EditList( edits );
  }
}
