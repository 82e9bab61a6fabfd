/*
 * Turns cleartool annotate output into FileAnnotations, with one entry added per annotated source
 * line, and reads two output forms. parseOutput handles output produced with getQuotedFormat. It
 * checks the path line for a cleartool error and reads the '+' heading lines into a map from bare
 * version name to AnnotationLine. It then looks up each data line's version in that map.
 * parseLongOutput handles the long form: header blocks of revision fields plus comment lines, then
 * a body after BODY_SEPARATOR whose lines name revisions. No state is kept between calls; each
 * method builds its own maps.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper class for parsing clearcase <code>annotate</code> command output.
 */

public final class CCaseAnnotationsParser
{
   private CCaseAnnotationsParser()
   {
      // prevent instantiation
   }

   /**
    * Get clearcase <code>annotate</code> format parameter (quoted).
    * Heading lines have the form: "+&lt;version&gt;|&lt;date&gt;|&lt;author&gt;|&lt;version&gt;|&lt;object id&gt;"
    * @return clearcase <code>annotate</code> format.
    */

   static String getQuotedFormat()
   {
      // On Windows the format goes through CCaseUtil.quote; elsewhere single quotes keep it as one
      // shell argument for cleartool.
      return SystemInfoUtil.isWindowsOS() //
         ? CCaseUtil.quote( ANNOTATE_FORMAT )
         : "'" + ANNOTATE_FORMAT + "'";
   }

   /**
    * Parses clearcase <code>annotate</code> command output.
    * @param sAnnotateOutput <code>annotate</code> command output.
    * @param bOutputHasData flag indicating if annotate output contains data lines. In some
    *    cases, i.e elements were added, but neither committed nor checked in, it doesn't have.
    * @return result of parsing.
    */

   public static FileAnnotations parseOutput( String sAnnotateOutput, boolean bOutputHasData )
      throws SourceControlException
   {
      // The result starts empty and is returned unchanged on null output or when the first line is
      // a cleartool error, so those cases give no annotations instead of an exception.
      FileAnnotations annots = new FileAnnotations();
      if( sAnnotateOutput == null ) {
         Logger.getLogger().warn( "Incomplite annotate parameters." );
         return annots;
      }
      int idx = 0;
      // The first non-empty line is the element's path, used here only for the error check; empty
      // output makes getLine throw SourceControlException at this point.
      List<String> lines = CCaseUtil.getNonEmptyLines( sAnnotateOutput, true );
      String sFullPath = getLine( lines, idx );
      idx++;
      if( isErrorLine( sFullPath ) ) {
         return annots;
      }
      // A separator line must follow the path; anything else means the output does not have the
      // expected layout.
      String sLine = getLine( lines, idx );
      idx++;
      if( !sLine.startsWith( SECTION_SEPARATOR ) ) {
         throw new SourceControlException( "Invalid annotate output. Section separator expected." );
      }
      Map<String,FileAnnotations.AnnotationLine> revMap = new HashMap<String,FileAnnotations.AnnotationLine>();
      // The returned index is the first line not starting with '+', which is where
      // parseDataSection expects its two separator lines.
      idx = parseHeadingSection( lines, idx, revMap );
      // When the element has no data lines, only the heading section is read and annots stays
      // empty.
      if( bOutputHasData ) {
         parseDataSection( lines, idx, annots, revMap );
      }
      return annots;
   }

   /**
    * Unlike parseOutput this never throws: for empty, error or malformed input it logs and returns
    * whatever was gathered.
    */
   static FileAnnotations parseLongOutput( String sLongOutput )
   {
      FileAnnotations annotations = new FileAnnotations();
      List<String> lines = CCaseUtil.getNonEmptyLines( sLongOutput, true );
      int linesSize = lines.size();
      if( linesSize == 0 ) {
         Logger.getLogger().warn( "Empty 'annotate -long' output" );
         return annotations;
      }
      String sFirstLine = lines.get( 0 );
      if( isErrorLine( sFirstLine ) ) {
         Logger.getLogger().warn( "Error during annotations: " + sFirstLine );
         return annotations;
      }
      // Header phase: each parsed header line opens a block whose following lines, up to the next
      // separator, become that revision's comment.
      int idx = 1;
      Map<String,Revision> revisionsMap = new HashMap<String,Revision>();
      while( idx < linesSize ) {
         String sLine = lines.get( idx );
         // BODY_SEPARATOR itself starts with SECTION_SEPARATOR, so it has to be tested first or
         // the body would be skipped as an ordinary section break.
         if( sLine.startsWith( BODY_SEPARATOR ) ) {
            break;
         }
         else if( sLine.startsWith( SECTION_SEPARATOR ) ) {
            idx++;
         }
         else {
            // An unparsable header line is skipped on its own; the lines after it are then tried
            // as header lines too.
            Revision revision = parseLongFormatHeaderLine( sLine );
            if( revision == null ) {
               idx++;
               Logger.getLogger().warn( "Cannot parse long format line: " + sLine );
            }
            else {
               idx++;
               // Comment lines are joined with the platform line separator; the inner loop also
               // stops at BODY_SEPARATOR since it begins with SECTION_SEPARATOR.
               StringBuffer comment = new StringBuffer();
               for( ; idx < linesSize && !(lines.get( idx ).startsWith( SECTION_SEPARATOR )); idx++ ) {
                  if( comment.length() > 0 ) {
                     comment.append( IStringConstants.LINE_SEPARATOR );
                  }
                  comment.append( lines.get( idx ) );
               }
               revision.setComment( comment.toString() );
               // Keyed by the parsed revision name, which body lines are looked up against; a
               // repeated name keeps the last block.
               revisionsMap.put( revision.getName(), revision );
            }
         }
      }
      // Several consecutive body separator lines are all consumed.
      for( ; idx < linesSize && (lines.get( idx ).startsWith( BODY_SEPARATOR )); idx++ ) {
         // consume body separator
      }
      // Held across iterations: a body line whose revision comes back null reuses the previous
      // line's annotation, and lines before any named revision get none and are not added.
      FileAnnotations.AnnotationLine annotationLine = null;
      for( ; idx < linesSize; idx++ ) {
         String sLine = lines.get( idx );
         String sRevision = getRevisionFromLongFormatBodyLine( sLine );
         if( sRevision != null ) {
            Revision revision = revisionsMap.get( sRevision );
            if( revision != null ) {
               annotationLine = new FileAnnotations.AnnotationLine( //
                  revision.getName(), //
                  revision.getDate(), //
                  revision.getAuthor() );
            }
            else {
               // A body revision with no header block is recorded as locally modified, so the body
               // line still gets an entry.
               annotationLine = FileAnnotations.LOCALLY_MODIFIED;
               Logger.getLogger().warn( "Invalid revision name: " + sRevision );
            }
         }
         if( annotationLine != null ) {
            annotations.addLineAnnotation( annotationLine );
         }
      }
      return annotations;
   }

   /**
    * Running past the end becomes SourceControlException, so truncated output fails with a clear
    * message.
    */
   private static String getLine( List<String> lines, int idx )
      throws SourceControlException
   {
      if( idx >= lines.size() ) {
         throw new SourceControlException( "Invalid annotate output. Line expected." );
      }
      return lines.get( idx );
   }

   private static boolean isErrorLine( String sLine )
   {
      if( sLine.startsWith( "cleartool: Error:" ) ) {
         return true;
      }
      return false;
   }

   /**
    * Reads consecutive heading lines from startIdx, passing each without its leading '+' to
    * parseHeadingLine. Returns the index of the first line that does not start with '+', or the
    * list size if every remaining line is a heading.
    */
   private static int parseHeadingSection( List<String> lines, int startIdx,
      Map<String,FileAnnotations.AnnotationLine> revMap ) throws SourceControlException
   {
      String sLine = null;
      int idx = startIdx;
      while( idx < lines.size() ) {
         sLine = getLine( lines, idx );
         idx++;
         if( UString.isEmptyTrimmed( sLine ) ) {
            // skip empty lines
            continue;
         }
         if( sLine.charAt( 0 ) != '+' ) {
            // Steps back so the returned index points at the non-heading line, which
            // parseDataSection reads as its first separator.
            idx--;
            break;
         }
         parseHeadingLine( sLine.substring( 1 ), revMap );
      }
      return idx;
   }

   /**
    * Requires two separator lines at startIdx, then maps each following line that starts with '+'
    * or '.' to an AnnotationLine from annotateMap, stopping at the first other line and returning
    * its index.
    */
   private static int parseDataSection( List<String> lines, int startIdx,
      FileAnnotations annots, Map<String,FileAnnotations.AnnotationLine> annotateMap )
      throws SourceControlException
   {
      String sLine = null;
      int idx = startIdx;
      // check separator line
      for( int i = 0; i < 2; i++ ) {
         sLine = getLine( lines, idx );
         idx++;
         if( !sLine.startsWith( SECTION_SEPARATOR ) ) {
            throw new SourceControlException( "Invalid annotate output. Section separator expected." );
         }
      }
      String sCurrentVersion = null;
      while( idx < lines.size() ) {
         sLine = getLine( lines, idx );
         if( (sLine.charAt( 0 ) == '+') || (sLine.charAt( 0 ) == '.') ) {
            idx++;
            StringTokenizer st = new StringTokenizer( sLine, "|" );
            if( st.hasMoreTokens() ) {
               String sVersion = st.nextToken().trim();
               // A first field of "." marks a line from the same version as the one before, so
               // sCurrentVersion carries over; otherwise the leading '+' is cut off to get the
               // version name. If the very first data line is ".", sCurrentVersion is still null
               // and the line is recorded as locally modified.
               if( !".".equals( sVersion ) ) {
                  sCurrentVersion = sVersion.substring( 1 );
               }
               if( annotateMap.get( sCurrentVersion ) != null ) {
                  annots.addLineAnnotation( annotateMap.get( sCurrentVersion ) );
               }
               else {
                  // Versions with no heading entry fall back to LOCALLY_MODIFIED, including those
                  // whose heading line was incomplete and so never stored.
                  Logger.getLogger().warn( "Version " + sCurrentVersion
                     + " is missing in header section!!" );
                  annots.addLineAnnotation( FileAnnotations.LOCALLY_MODIFIED );
               }
            }
            else {
               Logger.getLogger().warn( "Invalid annotation line: " + sLine );
               annots.addLineAnnotation( FileAnnotations.LOCALLY_MODIFIED );
            }
         }
         else {
            // stop at the first line that is not an annotation line
            break;
         }
      }
      return idx;
   }

   /**
    * Splits a heading line, already stripped of its '+', on '|' into date, author, version name
    * and object id, in that order. Missing fields are only logged. An entry is stored only when
    * name, author and date are all non-empty; a missing object id still yields an entry built with
    * a null id.
    */
   private static void parseHeadingLine( String sLine,
      Map<String,FileAnnotations.AnnotationLine> revMap ) throws SourceControlException
   {
      String sDate = null;
      String sAuthor = null;
      String sName = null;
      String sObjectId = null;
      StringTokenizer st = new StringTokenizer( sLine, "|" );
      if( st.hasMoreTokens() ) {
         sDate = st.nextToken().trim();
      }
      else {
         Logger.getLogger().warn( "Invalid heading format - date expected in line: " + sLine );
      }
      if( st.hasMoreTokens() ) {
         sAuthor = st.nextToken().trim();
      }
      else {
         Logger.getLogger().warn( "Invalid heading format - author expected in line: " + sLine );
      }
      if( st.hasMoreTokens() ) {
         sName = st.nextToken().trim();
      }
      else {
         Logger.getLogger().warn( "Invalid heading format - version expected in line: " + sLine );
      }
      if( st.hasMoreTokens() ) {
         sObjectId = st.nextToken().trim();
      }
      else {
         Logger.getLogger().warn( "Missing ObjectID in annotate heading line: " + sLine );
      }
      if( UString.isNonEmpty( sName ) && UString.isNonEmpty( sAuthor ) && UString.isNonEmpty( sDate ) ) {
         Date date = null;
         try {
            date = CCaseUtil.parseDate( sDate );
         }
         catch( ParseException e ) {
            // An unparsable date aborts the whole parse, whereas missing fields only skip the
            // entry.
            throw new SourceControlException( e.getMessage(), e );
         }
         RevisionSpec spec = new RevisionSpec( sName, sObjectId );
         // The annotation's name is the RevisionSpec text of version and object id, but the map
         // key below is the bare version name, since data lines are looked up by version alone.
         FileAnnotations.AnnotationLine rev = new FileAnnotations.AnnotationLine( //
            spec.toString(), //
            date.getTime(), //
            sAuthor );
         revMap.put( sName, rev );
      }
   }

   /**
    * Splits a long-format header line on whitespace: first token date, third author, fifth
    * revision name, with the second and fourth skipped. For "D X user1 Y /main/4" that gives date
    * D, author user1 and name /main/4. A date that fails to parse leaves the date at 0 and only
    * logs, but a missing author or name returns null.
    */
   private static Revision parseLongFormatHeaderLine( String sLine )
   {
      Revision revision = null;
      long lDate = 0;
      String sName = null;
      String sAuthor = null;
      StringTokenizer tokenizer = new StringTokenizer( sLine );
      String sDate = tokenizer.nextToken();
      if( tokenizer.hasMoreTokens() ) {
         tokenizer.nextToken();
      }
      if( tokenizer.hasMoreTokens() ) {
         sAuthor = tokenizer.nextToken();
      }
      if( tokenizer.hasMoreTokens() ) {
         tokenizer.nextToken();
      }
      if( tokenizer.hasMoreTokens() ) {
         sName = tokenizer.nextToken();
      }
      try {
         Date date = CCaseUtil.parseLongDate( sDate );
         lDate = date.getTime();
      }
      catch( ParseException e ) {
         Logger.getLogger().warn( e );
      }
      if( sName != null && sAuthor != null ) {
         // The empty comment is replaced by parseLongOutput once the block's comment lines have
         // been read.
         revision = new Revision( sName, lDate, sAuthor, "" );
      }
      return revision;
   }

   /**
    * Returns the fourth whitespace-separated token of a body line as its revision name. Returns
    * null when the second token is "." (the caller then reuses the previous line's revision) or
    * when the line has too few tokens.
    */
   private static String getRevisionFromLongFormatBodyLine( String sLine )
   {
      String sRevision = null;
      StringTokenizer tokenizer = new StringTokenizer( sLine );
      tokenizer.nextToken(); // skip first token
      if( !tokenizer.hasMoreTokens() ) {
         Logger.getLogger().warn( "Unexpected annotate -long body line: " + sLine );
         return sRevision;
      }
      String sToken = tokenizer.nextToken();
      if( ".".equals( sToken ) ) {
         return sRevision;
      }
      if( tokenizer.hasMoreTokens() ) {
         tokenizer.nextToken(); // skip token preceding the revision
      }
      if( tokenizer.hasMoreTokens() ) {
         sRevision = tokenizer.nextToken();
      }
      else {
         Logger.getLogger().warn( "Unexpected annotate -long body line: " + sLine );
      }
      return sRevision;
   }

   /**
    * Output produced with this format is what parseHeadingLine and parseDataSection split on '|'.
    */
   private static final String ANNOTATE_FORMAT = //
      "+%Vn|,+%Nd|%u|%Vn|%On\\n";

   /**
    * Any line beginning with these six dashes counts as a section break, including BODY_SEPARATOR.
    */
   private static final String SECTION_SEPARATOR = //
      "------";

   /**
    * Also begins with SECTION_SEPARATOR, so any check for it must come before a check for
    * SECTION_SEPARATOR.
    */
   private static final String BODY_SEPARATOR = //
      "-----------------------------------";
}
