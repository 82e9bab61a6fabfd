package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.Difference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides unified diff parser implementation.
 */
public final class UniDiffParser {

   private UniDiffParser() {
      super();
   }

   /**
    * Parses the contents of a diff file, putting all differences in the List.
    *
    * @param outputFile the diff output file
    *
    * @return file diffs
    */
   public static List<Difference> parseDiffOutput( File outputFile ) throws IOException {
      // Reading may add no lines; an empty file gives an immutable empty list.
      List<String> lines = new ArrayList<>( 64 );
      FileUtil.readFile( outputFile, lines );
      if( lines.size() == 0 ) {
         return Collections.emptyList();
      }
      return parseDiffOutput( lines );
   }

   /**
    * Parses the contents of a diff file, putting all differences in the List.
    *
    * @param lines the diff output strings
    *
    * @return the list containing all file diffs
    */
   public static List<Difference> parseDiffOutput( List<String> lines ) {
      List<Difference> diffs = new ArrayList<Difference>();

      int lIdx = 0; // last read line from left diff file
      int rIdx = 0; // last read line from right diff file
      int addIdx = 0; // index of the first added line from right file
      int remIdx = 0; // index of the first removed line from left file
      boolean bLineAdded = false; // are any lines added?
      boolean bLineRemoved = false; // are any lines removed?

      // Mutates the caller's list, which must therefore be modifiable; the empty sentinel forces
      // the final pending block to be emitted.
      lines.add( "" ); // trailing line flushes the last pending difference

      boolean bHeader = true;
      for( String sLine : lines ) {
         // Lines before the first "@@" header are skipped.
         if( bHeader && !isDiffLine( sLine ) ) {
            continue; // unify diff may contain header with informative content 
         }
         bHeader = false;
         if( isDiffLine( sLine ) ) { // beginning of diff chunk
            addPendingDiff( diffs, bLineAdded, bLineRemoved, lIdx, rIdx, addIdx, remIdx );
            bLineAdded = false;
            bLineRemoved = false;
            try {
               // Only the start values are used; the counts are ignored. A malformed header is
               // logged and skipped, so the indexes keep their earlier values.
               int[] ranges = parseDiffLine( sLine );
               lIdx = ranges[0];
               rIdx = ranges[2];
               continue;
            }
            catch( NumberFormatException exc ) {
               Logger.getLogger().warn( exc );
               continue;
            }
         }
         else if( sLine.length() > 0 && sLine.charAt( 0 ) == '-' ) {
            // Records the first line of a run of removals; later removals in the same run only
            // advance lIdx.
            remIdx = bLineRemoved ? remIdx : lIdx;
            ++lIdx;
            bLineRemoved = true;
         }
         else if( sLine.length() > 0 && sLine.charAt( 0 ) == '+' ) {
            addIdx = bLineAdded ? addIdx : rIdx;
            ++rIdx;
            bLineAdded = true;
         }
         else if( sLine.length() > 0 && sLine.charAt( 0 ) == '\\' ) {
            continue; // "no newline at end of file" marker belongs to the previous line
         }
         else {
            // Any other line, including the trailing sentinel, closes the current block. For
            // example, with lIdx 10 after the '-' lines "-x" at 8 and "-y" at 9, the result is a
            // 'd' from 8 to 9.
            Difference diff = null; // possible diff
            if( bLineAdded && !bLineRemoved ) {
               // For an addition, both left bounds are the line before the insertion point.
               diff = new Difference( lIdx - 1, lIdx - 1, addIdx, rIdx - 1, 'a' );
            }
            else if( bLineRemoved && !bLineAdded ) {
               diff = new Difference( remIdx, lIdx - 1, rIdx - 1, rIdx - 1, 'd' );
            }
            else if( bLineAdded && bLineRemoved ) {
               diff = new Difference( remIdx, lIdx - 1, addIdx, rIdx - 1, 'c' );
            }
            if( diff != null ) {
               diffs.add( diff );
            }
            // A context line advances both sides by one.
            ++lIdx;
            ++rIdx;
            bLineRemoved = false;
            bLineAdded = false;
         }
      }
      return diffs;
   }

   private static void addPendingDiff( List<Difference> diffs, boolean bLineAdded, boolean bLineRemoved,
                                       int lIdx, int rIdx, int addIdx, int remIdx ) {
      if( bLineAdded && !bLineRemoved ) {
         diffs.add( new Difference( lIdx - 1, lIdx - 1, addIdx, rIdx - 1, 'a' ) );
      }
      else if( bLineRemoved && !bLineAdded ) {
         diffs.add( new Difference( remIdx, lIdx - 1, rIdx - 1, rIdx - 1, 'd' ) );
      }
      else if( bLineAdded && bLineRemoved ) {
         diffs.add( new Difference( remIdx, lIdx - 1, addIdx, rIdx - 1, 'c' ) );
      }
   }

   /**
    * Detects difference declaration in the line.
    * @return <code>true</code> if declaration was detected, <code>false</code> otherwise
    */
   private static boolean isDiffLine( String sLine ) {
      // Requires at least three characters, so a bare "@@" is not treated as a header.
      if( sLine.length() > 2 && sLine.charAt( 0 ) == '@' && sLine.charAt( 1 ) == '@' ) {
         return true;
      }
      return false;
   }

   /**
    * Parses header of unified diff chunk.
    * @param sLine header example '@@ -1,2 +1,3 @@'
    * @return left start, left count, right start, right count
    */
   private static int[] parseDiffLine( String sLine ) {
      Logger.getLogger().debug( "Parsing diff line: " + sLine ); //$NON-NLS-1$

      int[] ranges = new int[4];

      int atAtIndex = sLine.indexOf( _AT_AT );
      if( atAtIndex >= 0 ) {
         // Keeps only the text between the two "@@" markers, dropping trailing section text such
         // as a function name.
         sLine = sLine.substring( atAtIndex + _AT_AT.length() );
         atAtIndex = sLine.indexOf( _AT_AT );
         if( atAtIndex >= 0 ) {
            sLine = sLine.substring( 0, atAtIndex );
         }
         sLine = sLine.trim();
      }

      int index = sLine.indexOf( '+' );
      // Assumes the text starts with '-' and contains '+'; without '+', substring throws
      // StringIndexOutOfBoundsException, which the caller does not catch.
      String sLeft = sLine.substring( 1, index ).trim();
      String sRight = sLine.substring( index + 1 ).trim();

      // should handle: @@ -9,3 +1 @@
      // should handle: @@ -[start],[count] +[start],[count] @@
      index = sLeft.indexOf( ',' );
      if( index > 0 ) {
         ranges[0] = Integer.parseInt( sLeft.substring( 0, index ) );
         ranges[1] = Integer.parseInt( sLeft.substring( index + 1 ) );
      }
      else {
         ranges[0] = Integer.parseInt( sLeft );
         // With no count, the count slot gets the start value instead of 1.
         ranges[1] = ranges[0];
      }
      index = sRight.indexOf( ',' );
      if( index > 0 ) {
         ranges[2] = Integer.parseInt( sRight.substring( 0, index ) );
         ranges[3] = Integer.parseInt( sRight.substring( index + 1 ) );
      }
      else {
         ranges[2] = Integer.parseInt( sRight );
         ranges[3] = ranges[2];
      }
      return ranges;
   }

   //////////////////////////
   // Fields
   //////////////////////////

   private static String _AT_AT = "@@";
}
