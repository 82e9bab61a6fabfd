package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.internal.DiffParser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper class for parsing clearcase <code>diff</code> command output.
 */

public final class CCaseDiffParser
{
   private CCaseDiffParser()
   {
      // prevent instantiation
   }

   /**
    * Parse clearcase's <code>diff</code> output.
    *
    * @param sDiffOutput
    *     clearcase <code>diff</code> command output
    * @return
    *     list with differences (see {@link Difference}),
    *     or empty list in case if specified argument is
    *     <code>null</code> or there are no differences
    */

   public static List<Difference> parseDiffOutput( String sDiffOutput )
   {
      List<Difference> chunkList = new ArrayList<Difference>( 10 );
      if( sDiffOutput == null ) {
         return chunkList;
      }
      // Splitting on both CR and LF handles either line ending and drops empty lines.
      StringTokenizer tokenizer = new StringTokenizer( sDiffOutput, "\r\n" );
      while( tokenizer.hasMoreTokens() ) {
         String sLine = tokenizer.nextToken().trim();
         // Nothing after this message is parsed, so identical files give an empty list.
         if( sLine.startsWith( "Files are identical" ) ) {
            break;
         }
         // Lines that DiffParser cannot turn into a Difference (null) are skipped.
         Difference diff = DiffParser.parseDiffLine( sLine );
         if( diff != null ) {
            chunkList.add( diff );
         }
      }
      return chunkList;
   }
}
