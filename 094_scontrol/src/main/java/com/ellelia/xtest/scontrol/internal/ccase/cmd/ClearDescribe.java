/*
 * Runs cleartool describe with a format string, either on one path or on a batch of files, and
 * returns the trimmed output. Single-path queries run from the VOB root given by the repository
 * properties. The batch query runs from a caller-given directory, and its output is parsed line by
 * line into a map from each file to its revision and object id.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;
import com.ellelia.xtest.scontrol.internal.ccase.RevisionSpec;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Wrapper for "cleartool describe" command.
 */
public class ClearDescribe
{
  /**
   * Constructor
   */
  public ClearDescribe( IScmPreferences prefs, IRepositoryProperties props )
  {
    // Fails at once for any other property type, because the cast below, the extended naming
    // suffix and the VOB root lookup all need the ClearCase properties class.
    if( !(props instanceof CCaseRepositoryProperties) ) {
      throw new IllegalArgumentException( "Expected CCaseRepositoryProperties. Got: " + props ); //$NON-NLS-1$
    }
    _prefs = prefs;
    _props = (CCaseRepositoryProperties)props;
  }


  public String getVersion( String sPath ) throws SourceControlException
  {
    String sFmt = "%Vn"; //$NON-NLS-1$
    return describe( sPath, sFmt );
  }


  public String getPreviousVersion( String sPath ) throws SourceControlException
  {
    String sFmt = "%PVn"; //$NON-NLS-1$
    return describe( sPath, sFmt );
  }


  /** file-version information if file is checked out */
  public String getCheckoutVersionInfo( String sPath ) throws SourceControlException
  {
    String sFmt = "%f"; // file-version information if file is checked out //$NON-NLS-1$
    return describe( sPath, sFmt );
  }


  /**
   * Describe version of file in VOB using OSI (object selection initiative) format
   */
  public String getFullVersionedPathForObjectID( String sObjectId ) throws SourceControlException
  {
    // The syntax of an OSI is oid:object-id@vob-selector
    // F8683EBC.36820C8C.324C.05:90:EC:38:00:00
    final String sPath = MessageFormat.format( "oid:{0}", new Object[] { sObjectId } );
    // %n = Full version-extended pathname
    final String sFormat = "%n";
    return describe( sPath, sFormat );
  }


  public Map<File,RevisionSpec> getRevisionSpecs( File[] files, File runDir ) throws SourceControlException
  {
    Map<File,RevisionSpec> result = new HashMap<File,RevisionSpec>();
    // Each file gives one record of extended name, pipe, object id; the backslash-n is passed as
    // literal text for cleartool to turn into a line break between records.
    String sOut = describe( files, runDir, "%Xn|%On\\n" );
    if( UString.isEmpty( sOut ) ) {
      return result;
    }
    StringTokenizer tokenizer = new StringTokenizer( sOut, "\r\n" );
    while( tokenizer.hasMoreElements() ) {
      String sLine = tokenizer.nextToken().trim();
      if( UString.isEmpty( sLine ) ) {
        continue;
      }

      // A line that does not split into exactly two pipe-separated parts is logged and skipped, so
      // one odd line does not fail the whole batch.
      String[] nameVersionId = sLine.split( "\\|" );
      if( nameVersionId.length != 2 ) {
        Logger.getLogger().warn( "Unexpected status line: " + sLine ); //$NON-NLS-1$
        continue;
      }

      // The suffix splits name from version: with a suffix such as @@, src/Foo.java@@/main/3 gives
      // path src/Foo.java and revision /main/3; without the suffix the revision is empty.
      String extSuffix = _props.getExtendedNamingSuffix();
      TwoString fileSpec = CCaseUtil.parseFileSpec( nameVersionId[0], extSuffix );

      String sRelPath = fileSpec.getFirstString();
      String sRevision = fileSpec.getSecondString();

      // A trailing separator plus dot, as in sub/dir/., is cut off so the key becomes sub/dir.
      if( sRelPath.endsWith( "\\." ) || sRelPath.endsWith( "/." ) ) {
        sRelPath = sRelPath.substring( 0, sRelPath.length() - 2 );
      }

      File file = new File( runDir, sRelPath );

      String sObjectId = nameVersionId[1].trim();
      RevisionSpec spec = new RevisionSpec( sRevision, sObjectId );
      // If two lines resolve to the same file, the later one replaces the earlier entry.
      result.put( file, spec );
    }

    return result;
  }


  public String getElementType( String sPath ) throws SourceControlException
  {
    return describe( sPath, "%[type]p" ); //$NON-NLS-1$
  }


  ////////////////////////////////////////////////////////////////////////////////

  public String describe( String sPath, String sFmt ) throws SourceControlException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add( "describe" );
    cmd.add( "-fmt" ); //$NON-NLS-1$
    cmd.add( sFmt );
    CleartoolCommand.appendPathArg( cmd, sPath );

    String[] asCommand = UString.toArray( cmd );
    // Every single-path describe runs from the VOB root, so a relative sPath is resolved against
    // that directory.
    String sRunDir = _props.getVobRootDirectory();
    String sOut = CleartoolCommand.execute( _prefs, asCommand, sRunDir );

    return trim( sOut );
  }


  private String describe( File[] files, File runDir, String sFmt ) throws SourceControlException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add( "describe" );
    cmd.add( "-fmt" ); //$NON-NLS-1$
    cmd.add( sFmt );
    CleartoolCommand.appendPathArgs( cmd, files, runDir );

    String[] asCommand = UString.toArray( cmd );
    String sOut = CleartoolCommand.execute( _prefs, asCommand, runDir.getAbsolutePath() );

    return trim( sOut );
  }


  private static String trim( String sOut )
  {
    // Null output is returned as null; otherwise leading and trailing whitespace, including the
    // final line break, is removed.
    if( sOut != null ) {
      sOut = sOut.trim();
    }
    return sOut;
  }


  ////////////////////////////////////////////////////////////////////////////////

  private final IScmPreferences _prefs;
  private final CCaseRepositoryProperties _props;
}
