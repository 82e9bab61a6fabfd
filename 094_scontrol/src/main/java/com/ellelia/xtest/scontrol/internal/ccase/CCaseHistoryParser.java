/*
 * Parses cleartool lshistory output into HistoryTree objects. parseMultiFileOutput rejoins records
 * ending with the EOL marker, splits each at the last "@@" into file path and version text, and
 * groups the version texts per file. parseLines turns each group into a CCHistoryTree: it first
 * reads every line into maps of revisions and previous-version names, then links each revision to
 * its predecessor as a plain step or a branch. parseOutput expects output for exactly one file.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helper class for parsing clearcase <code>lshistory</code> command output.
 */

public final class CCaseHistoryParser
{
   private CCaseHistoryParser()
   {
      // prevent instantiation
   }

   /**
    * Get clearcase <code>lshistory</code> command format parameter (quoted)
    */

   static String getQuotedFormat()
   {
      // On Windows the format goes through CCaseUtil.quote; elsewhere single quotes keep it as one
      // shell argument.
      return SystemInfoUtil.isWindowsOS() //
         ? CCaseUtil.quote( HISTORY_FMT )
         : "'" + HISTORY_FMT + "'";
   }

   /**
    * Get modified clearcase <code>lshistory</code> command format parameter (quoted)
    * without checkin comment
    */

   static String getQuotedNoCommentFormat()
   {
      return SystemInfoUtil.isWindowsOS() ? CCaseUtil.quote( HISTORY_NCO_FMT ) : "'" + HISTORY_NCO_FMT + "'";
   }

   /**
    * Parses clearcase <code>lshistory</code> command output.
    * @param sOutput <code>lshistory</code> command output.
    * @return result of parsing. Return empty <code>HistoryTree</code> if the output
    *    does not describe exactly one file.
    */

   public static HistoryTree parseOutput( String sOutput )
   {
      Map<String,HistoryTree> historyMap = CCaseHistoryParser.parseMultiFileOutput( sOutput );
      // Zero files and several files both yield an empty tree after a warning.
      if( historyMap.size() != 1 ) {
         Logger.getLogger().warn( "Unexpected history map size: " + (historyMap.size()) );
         return new HistoryTree();
      }
      Iterator<HistoryTree> iter = historyMap.values().iterator();
      return iter.next();
   }

   /**
    * Parses output for multiple files. Result is a map, where source file path is a key and
    * history tree -- value.
    * @param sOutput clearcase command line output
    * @return map of history trees with revisions.
    */

   static Map<String,HistoryTree> parseMultiFileOutput( String sOutput )
   {
      Map<String,HistoryTree> result = new HashMap<String,HistoryTree>();
      Map<String,List<String>> linesMap = new HashMap<String,List<String>>();
      // Splitting on CR and LF also breaks records whose comments span lines, and it drops empty
      // lines.
      StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
      while( tokenizer.hasMoreTokens() ) {
         String sLine = tokenizer.nextToken();
         StringBuffer line = new StringBuffer( sLine );
         // Tokens are appended until the text ends with EOL, with nothing inserted between them,
         // so a multi-line comment arrives as one line without its breaks.
         while( tokenizer.hasMoreTokens() && !line.toString().endsWith( EOL ) ) {
            line.append( tokenizer.nextToken() );
         }
         // Cuts the EOL marker off the rebuilt record.
         sLine = line.substring( 0, line.length() - EOL.length() );
         // The last "@@" is used, so only the text after it is treated as version text.
         int idx = sLine.lastIndexOf( VERSION_SEPARATOR );
         String sFile = "";
         // With no "@@", or one at the very start, only lines beginning with a main-branch version
         // are kept, grouped under the empty path ""; every other such line is dropped.
         if( idx <= 0 ) {
            if( sLine.startsWith( "/main/" ) || sLine.startsWith( "\\main\\" ) ) {
               Logger.getLogger().warn( "History line contains no path: " + sLine );
            }
            else {
               Logger.getLogger().warn( "Invalid history line: " + sLine );
               continue;
            }
         }
         else {
            // line and sLine share the same text up to idx, so idx is valid in both.
            sFile = line.substring( 0, idx );
            sLine = sLine.substring( idx + VERSION_SEPARATOR.length() );
         }
         List<String> lines = linesMap.get( sFile );
         if( lines == null ) {
            lines = new ArrayList<String>( 256 );
            linesMap.put( sFile, lines );
         }
         lines.add( sLine );
      }

      Set<Map.Entry<String,List<String>>> entries = linesMap.entrySet();
      for( Map.Entry<String,List<String>> entry : entries ) {
         String sFile = entry.getKey();
         List<String> lines = entry.getValue();
         HistoryTree tree = parseLines( lines );
         result.put( sFile, tree );
      }
      return result;
   }

   /**
    * Two passes are needed because a revision's predecessor may appear on a later line; each
    * predecessor can only be looked up once every line is in revMap. The second pass visits
    * entries in HashMap order, not output order.
    */
   private static HistoryTree parseLines( List<String> lines )
   {
      HistoryTree tree = new CCHistoryTree();
      Map<String,Revision> revMap = new HashMap<String,Revision>( 64 );
      Map<String,String> prevMap = new HashMap<String,String>( 64 );
      for( String sLine : lines ) {
         parseRevisionLine( sLine, revMap, prevMap );
      }

      Set<Map.Entry<String,Revision>> entries = revMap.entrySet();
      for( Map.Entry<String,Revision> entry : entries ) {
         String sRevision = entry.getKey();
         Revision revision = entry.getValue();
         String sPrevRevision = prevMap.get( sRevision );
         Revision prevRevision = null;
         if( sPrevRevision != null ) {
            prevRevision = revMap.get( sPrevRevision );
         }
         if( prevRevision != null ) {
            // A predecessor on the same branch continues that branch; one on another branch makes
            // this revision the start of a new branch.
            if( isSameBranch( revision, prevRevision ) ) {
               tree.add( revision, prevRevision );
            }
            else {
               tree.addBranch( revision, prevRevision );
            }
         }
         else {
            // With no known predecessor, only a root revision as judged by CCaseUtil is added as a
            // plain root. Any other orphan, such as one whose predecessor was skipped, starts a
            // branch with no parent.
            if( CCaseUtil.isRootRevision( sRevision ) ) {
               tree.add( revision, null );
            }
            else {
               tree.addBranch( revision, null );
            }
         }
      }

      return tree;
   }

   /**
    * Splits a record on '|' into version, previous version, date, user and object id, with
    * everything after these as the comment. For "V|P|<date>|U|O|text" that gives version V,
    * previous P, user U, object id O and comment "text".
    */
   private static void parseRevisionLine( String sOutput, Map<String,Revision> revMap,
      Map<String,String> prevMap )
   {
      String sVersion = null;
      String sPreVersion = null;
      String sObjectId = null;
      String sUser = null;
      String sDate = null;
      String sComment = null;
      int index = 0;
      int index2 = sOutput.indexOf( '|' );
      // Here 0 means an empty version field and -1 means no separator; later fields search from
      // past 0, so there <= 0 can only mean the '|' is missing.
      if( index2 <= 0 ) {
         Logger.getLogger().debug( "Skipping history line: " + sOutput );
         return;
      }
      sVersion = sOutput.substring( index, index2 );
      index = index2 + 1;

      index2 = sOutput.indexOf( '|', index );
      if( index2 <= 0 ) {
         Logger.getLogger().warn( "Invalid format. Missing previous version in: " + sOutput );
         return;
      }
      sPreVersion = sOutput.substring( index, index2 );
      index = index2 + 1;

      index2 = sOutput.indexOf( '|', index );
      if( index2 <= 0 ) {
         Logger.getLogger().warn( "Invalid format. Missing date in: " + sOutput );
         return;
      }
      sDate = sOutput.substring( index, index2 );
      index = index2 + 1;

      index2 = sOutput.indexOf( '|', index );
      if( index2 <= 0 ) {
         Logger.getLogger().warn( "Invalid format. Missing user name in: " + sOutput );
         return;
      }
      sUser = sOutput.substring( index, index2 );
      index = index2 + 1;

      index2 = sOutput.indexOf( '|', index );
      if( index2 > 0 ) {
         sObjectId = sOutput.substring( index, index2 );
         index = index2 + 1;
      }
      else {
         // Without the object id separator the comment starts right after the user field, and the
         // object id stays null.
         Logger.getLogger().warn( "Invalid format. Missing object id in: " + sOutput );
      }

      // the rest will be a comment
      sComment = sOutput.substring( index );

      Date date = null;
      try {
         date = CCaseUtil.parseDate( sDate );
      }
      catch( ParseException e ) {
         Logger.getLogger().warn( "Problem with parsing date: " + e.getMessage() );
         return;
      }

      // Date parsing happens first, so a bad date is logged even for a revision that would be
      // skipped.
      if( skipRevision( sVersion ) ) {
         return;
      }

      // The Revision's name combines version and object id, while both maps are keyed by the bare
      // version, the form prevMap values are looked up in.
      RevisionSpec spec = new RevisionSpec( sVersion, sObjectId );

      Revision rev = new Revision( spec.toString(), date.getTime(), sUser, sComment );

      revMap.put( sVersion, rev );
      // An empty previous version leaves no prevMap entry, so parseLines treats the revision as
      // having no predecessor.
      if( UString.isNonEmpty( sPreVersion ) ) {
         prevMap.put( sVersion, sPreVersion );
      }
   }

   private static boolean isSameBranch( Revision rev1, Revision rev2 )
   {
      String rev1Branch = CCaseUtil.getBranchName( rev1.getName() );
      String rev2Branch = CCaseUtil.getBranchName( rev2.getName() );
      return rev1Branch.equals( rev2Branch );
   }

   /**
    * Drops checked-out versions, versions whose branch name is the whole string, and any whose
    * text after the branch name and one separator character is not an integer.
    */
   private static boolean skipRevision( String sRevision )
   {
      if( sRevision.endsWith( "CHECKEDOUT" ) ) {
         return true;
      }
      String sBranch = CCaseUtil.getBranchName( sRevision );
      if( sBranch.equals( sRevision ) ) {
         return true;
      }
      String sVersion = sRevision.substring( sBranch.length() + 1 );
      try {
         Integer.parseInt( sVersion );
         return false;
      }
      catch( NumberFormatException e ) {
         return true;
      }
   }

   // History tree that removes version 0 items from the returned history.
   private static final class CCHistoryTree extends HistoryTree
   {
      @Override
      public List<Revision> getHistory( String current )
      {
         // Keeps copies of only those revisions whose CCaseUtil.getVersion is not "0", then
         // returns getHead() of a new HistoryTree built from them.
         List<Revision> workingHistory = super.getHistory( current );
         List<Revision> modifiedHistory = new ArrayList<Revision>( workingHistory.size() );
         for( Revision rev : workingHistory ) {
            String sRevNumber = CCaseUtil.getVersion( rev.getName() );
            if( !"0".equals( sRevNumber ) ) {
               modifiedHistory.add( new Revision( rev.getName(), rev.getDate(), rev.getAuthor(), rev.getComment() ) );
            }
         }
         return new HistoryTree( modifiedHistory ).getHead();
      }

      private static final long serialVersionUID = 1L;
   }

   /**
    * Ends each record in the formats below, so parseMultiFileOutput can rejoin records split by
    * line breaks inside comments.
    */
   private static final String EOL = //
      "<eol>";

   private static final String HISTORY_FMT = //
      "%n|%PVn|%Nd|%u|%On|%c" + EOL + "\\n";

   /**
    * Same as HISTORY_FMT except that the last field is fixed blank text, so every parsed comment
    * is two spaces.
    */
   private static final String HISTORY_NCO_FMT = //
      "%n|%PVn|%Nd|%u|%On|  " + EOL + "\\n";

   /**
    * Separates the file path from the version text in each record.
    */
   private static final String VERSION_SEPARATOR = "@@";
}
