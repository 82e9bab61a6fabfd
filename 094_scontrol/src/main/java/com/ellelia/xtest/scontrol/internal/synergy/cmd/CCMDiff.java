/*
 * Runs a Synergy diff on one or two prepared paths and turns the text output into Difference
 * objects. diff() executes the command and parses each output line with DiffParser. When nothing
 * parses and the tool reports binary files, the two file names are taken from that message and the
 * contents are compared in memory. Each file is read from disk or, failing that, from the
 * repository using the path on the command line.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.DiffParser;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;
import com.ellelia.xtest.scontrol.util.RepositoryPathUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCMDiff extends CCMCommand {

   /**
    * Kept for the binary fallback, which needs repository access to fetch contents that are not on
    * disk.
    */
   private final SynergySourceControl _scontrol;

   private static final String DIFF = "diff";
   private static final String BINARY_FILES_OUTPUT = "Binary files";
   private static final String BINARY_FILES_PATTERN = "Binary files (.*) and (.*) differ";

   /**
    * The command becomes executable, diff and the single path prepared with no version, three
    * entries in all, so the binary fallback never runs for it.
    */
   public CCMDiff( SynergySourceControl sourceControl, String sPath1 ) throws SourceControlException {
      super( sourceControl, new String[]{ DIFF }, sPath1 );
      _scontrol = sourceControl;
   }

   public CCMDiff( SynergySourceControl sourceControl,
                   String sPath1,
                   String sRevision1,
                   String sPath2,
                   String sRevision2 ) throws SourceControlException {
      // Builds exactly four entries; the last two are the prepared paths with each revision joined
      // on by preparePath, and diffBinaryFiles reads them back from those positions.
      super( sourceControl.getPreferences(), new String[]{ getCCMExe( sourceControl.getPreferences() ),
                                                           DIFF,
                                                           SynergyUtil.preparePath( sourceControl, sPath1,
                                                                                    sRevision1 ),
                                                           SynergyUtil.preparePath( sourceControl, sPath2,
                                                                                    sRevision2 ) } );
      _scontrol = sourceControl;
   }

   public List<Difference> diff() throws SourceControlException {
      List<Difference> diffs = new ArrayList<Difference>();
      // A nonzero return code ends here with SourceControlException, since the inherited
      // isValidErrorCode accepts only zero.
      executeCommand();

      String sOutput = getStdOut();
      // Splitting on both CR and LF handles either line ending; blank lines and lines for which
      // parseDiffLine returns null are skipped.
      StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
      while( tokenizer.hasMoreTokens() ) {
         final String sToken = tokenizer.nextToken().trim();
         if( sToken.length() == 0 ) {
            continue;
         }

         final Difference diff = DiffParser.parseDiffLine( sToken );
         if( diff != null ) {
            diffs.add( diff );
         }
      }
      // ctool diff output for binary files looks like:
      // Binary files C:\...\old.java-2 and C:\...\new.java-3 differ
      if( diffs.isEmpty() && sOutput.indexOf( BINARY_FILES_OUTPUT ) >= 0 ) {
         try {
            // If the fallback fails, the exception is only logged and the empty list is returned.
            diffs = diffBinaryFiles( sOutput );
         }
         catch( Exception e ) {
            Logger.getLogger().warn( e.toString() );
         }
      }
      return diffs;
   }

   private List<Difference> diffBinaryFiles( String ccmDiffOutput ) throws IOException,
                                                                    SourceControlException {
      String[] command = getCommand();
      // Fewer than four entries means the one-path constructor was used, so there is no second
      // path to compare.
      if( command.length < 4 ) {
         return Collections.emptyList();
      }

      // Binary files C:\...\old.java-2 and C:\...\new.java-3 differ
      Pattern pattern = Pattern.compile( BINARY_FILES_PATTERN );
      // find() takes the first match anywhere in the output; for Binary files A-2 and B-3 differ
      // the groups are A-2 and B-3, and because the first group is greedy a name containing " and
      // " splits at the last such word.
      Matcher matcher = pattern.matcher( ccmDiffOutput );
      if( !matcher.find() ) {
         return Collections.emptyList();
      }
      if( matcher.groupCount() != 2 ) {
         return Collections.emptyList();
      }

      String firstPath = matcher.group( 1 );
      String secondPath = matcher.group( 2 );
      if( UString.isEmpty( firstPath ) || UString.isEmpty( secondPath ) ) {
         return Collections.emptyList();
      }

      Logger.getLogger().debug( "Trying manual diff..." );

      File firstFile = new File( firstPath );
      File secondFile = new File( secondPath );

      // Paths from the message are tried on disk first; the command-line paths, in the same order,
      // are the repository fallback.
      String sContent1 = getContent( _scontrol, firstFile, command[command.length - 2] );
      String sContent2 = getContent( _scontrol, secondFile, command[command.length - 1] );

      List<Difference> diffList = SourceControlUtil.diff( sContent1, sContent2 );
      Logger.getLogger().debug( "Manual diff result: " + diffList.size() );
      return diffList;
   }

   private static String getContent( ISourceControl scontrol, File file, String repositoryPath )
      throws IOException, SourceControlException {
      if( file.isFile() ) {
         return FileUtil.readFile( file );
      }

      IRepositoryProperties props = scontrol.getRepositoryDescription().getRepositoryProperties();
      IRepositoryPath path = RepositoryPathUtil.toRepositoryPath( props, repositoryPath );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      scontrol.getContent( path, out );
      // Bytes are decoded with the platform default charset.
      return out.toString();
   }

}
