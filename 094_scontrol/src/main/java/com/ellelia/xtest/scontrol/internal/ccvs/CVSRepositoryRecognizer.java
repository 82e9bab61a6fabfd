/*
 * Builds a repository description for a working-copy path by reading the CVS/Root file next to it
 * and then looking for a password. A password embedded in the root is used first, then a matching
 * description in the stored preferences. After that a .cvspass entry is searched for in the
 * user.home directory, in $HOME, on Windows in $HOMEDRIVE plus $HOMEPATH, and in the working
 * directory. Each .cvspass file is read at most once per search, tracked by its lower-cased
 * canonical path. Local roots then get empty credentials. Any other root without a password gets
 * only its user and is flagged as needing user input.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recognizes CVS repositories from CVS working copy metadata.
 */
public class CVSRepositoryRecognizer extends AbstractRepositoryRecognizer 
{
  //-------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------- 

  private static final String CVSPASS_ENTRY_VERSION_PREFIX = "/1 ";

  //-------------------------------------------------------------------------
  // Public members
  //-------------------------------------------------------------------------

  protected CVSRepositoryRecognizer( IScmPreferences preferences )
  {
    super( preferences );
  } // CVSRepositoryRecognizer

  public RepositoryDescription recognizeRepository( String sRepositoryPath ) 
  {
    RepositoryDescription result = internalRecognizeRepository( sRepositoryPath );
    Logger.getLogger().debug( "recognizeCVSRepository(" + sRepositoryPath + "): " + result );
    return result;
  } // recognizeRepository

  private RepositoryDescription internalRecognizeRepository( String sRepositoryPath )
  {
    // Gives null for a null path, and also for a path without a readable single-line CVS/Root.
    if( sRepositoryPath == null ) {
      return null;
    } // if

    CVSRoot root = readCVSRoot( sRepositoryPath );
    if( root == null ) {
      return null;
    } // if

    CVSRepositoryProperties props = new CVSRepositoryProperties( root );
    // A password written into the root itself is taken as plain text and used ahead of every other
    // source.
    if( root.getPassword() != null ) {
      CVSRepositoryCredentials creds = new CVSRepositoryCredentials( root.getUser(), root.getPassword(), false );
      return new RepositoryDescription( props, creds );
    } // if

    // A stored description for the same repository is returned as it is, with its own credentials.
    // equalsRepository ignores the user when matching.
    RepositoryDescription desc = findInPreferences( props );
    if( desc != null ) {
      return desc;
    } // if

    // Any IllegalArgumentException from decoding leaves sPlainPass null, which leads to the
    // user-input case below for non-local roots.
    String sEncryptedPass = readCVSPass( root );
    String sPlainPass = null;
    try {
      sPlainPass = CVSUtil.doCvsDecryption( sEncryptedPass );
    } catch( IllegalArgumentException ix ) {
      //NOP
    } // catch

    // Local roots get empty credentials even when a .cvspass password was found.
    if( root.isLocal() ) {
      return new RepositoryDescription( new CVSRepositoryProperties( root ), new CVSLocalRepositoryCredentials() );
    } // if

    if( sPlainPass != null ) {
      return new RepositoryDescription( new CVSRepositoryProperties( root ), new CVSRepositoryCredentials( root.getUser(), sPlainPass, false ) );
    } // if
    
    // This constructor sets an empty password, so the caller must ask the user for one.
    CVSRepositoryCredentials creds = new CVSRepositoryCredentials( root.getUser() );
    RepositoryDescription result = new RepositoryDescription( props, creds );
    result.setUserInputRequired( true );
    return result;
  } // internalRecognizeRepository

  public String checkAvailability()
  {
    return null;       
  } // checkAvailability

  //-------------------------------------------------------------------------
  // Private/protected methods  
  //-------------------------------------------------------------------------

  private RepositoryDescription findInPreferences( CVSRepositoryProperties props )
  {
    IScmPreferences pref = getPreferences();
    // The first matching description wins, in the order the preferences return them.
    for( RepositoryDescription desc : pref.getRepositoryDescriptions( "cvs" ) ) {
      if( props.equalsRepository( desc.getRepositoryProperties() ) ) {
        return desc;
      } // if
    } // for
    return null;
  } // findInPreferences

  public static String readCVSPass( CVSRoot root )
  {
    // Shared across all search locations, so a file reached twice, for example when $HOME equals
    // user.home, is read only once.
    Set visitedPaths = new HashSet( 3 );

    //Look for .cvspass file in user.home directory
    String sHome = System.getProperty( "user.home" );
    String sResult = readCVSPass( sHome, root, visitedPaths );
    if( sResult != null ) {
      return sResult;
    } // if

    //Look for .cvspass file in $HOME directory
    try {
      sHome = NativeEnvironment.getEnvironmentVariable( "HOME" );
      sResult = readCVSPass( sHome, root, visitedPaths );
    } catch( NativeCodeException nx ) {
      Logger.getLogger().warn( nx );
    } // catch
    if( sResult != null ) {
      return sResult;
    } // if

    // On Windows the home is also tried as HOMEDRIVE followed by HOMEPATH, for example "C:" plus
    // "\home" gives "C:\home".
    if( SystemInfoUtil.isWindowsOS() ) {
      //Look for .cvspass file in $HOMEDRIVE+$HOMEPATH directory
      try {
        String sHomeDrive = NativeEnvironment.getEnvironmentVariable( "HOMEDRIVE" );
        String sHomePath = NativeEnvironment.getEnvironmentVariable( "HOMEPATH" );
        sHome = sHomeDrive+sHomePath;
        sResult = readCVSPass( sHome, root, visitedPaths );
      } catch( NativeCodeException nx ) {
        Logger.getLogger().warn( nx );
      } // catch
      if( sResult != null ) {
        return sResult;
      } // if
    } // if

    //Look for .cvspass file in working directory
    sHome = ".";
    // The working directory is searched last, and its result is returned whether it is null or
    // not.
    sResult = readCVSPass( sHome, root, visitedPaths );

    return sResult;
  } // readCVSPass

  public static String readCVSPass( String sLine, CVSRoot root )
  {
    // A leading "/1 " version marker is removed, so the lines "/1 R P" and "R P" both give root R
    // and password P.
    if( sLine.startsWith( CVSPASS_ENTRY_VERSION_PREFIX ) ) {
      sLine = sLine.substring( CVSPASS_ENTRY_VERSION_PREFIX.length() ).trim();
    } // if
    // The root runs up to the first space, and the rest, trimmed, is the still-encoded password. A
    // line with no space, or one starting with a space, gives null.
    int idx = sLine.indexOf( ' ' );
    if( idx > 0 ) {
      String sRoot = sLine.substring( 0, idx );
      try {
        CVSRoot foundRoot = new CVSRoot( sRoot );
        // Only a root for which equalsFull holds supplies the password. Other entries give null,
        // so the caller moves on to the next line.
        boolean bIsSameRoot = root.equalsFull( foundRoot );
        Logger.getLogger().debug( "Root '" + sRoot + "' matched cvs root: " + bIsSameRoot );
        if( !bIsSameRoot ) {
          return null;
        } // if
        return sLine.substring( idx+1 ).trim();
      } catch( IllegalArgumentException iax ) {
        // An unparsable root on one line is logged and skipped and does not end the search.
        Logger.getLogger().warn( iax );
      } // catch
    } // if
    return null;
  } // readCVSPass

  private static String readCVSPass( String sDirectory, CVSRoot root, Set visitedPaths ) 
  {
    File passFile = getCVSPassFile( sDirectory );
    if( passFile == null ) {
      return null;
    } // if

    String sCanonicalPath = null;
    try {
      // Lower-casing makes paths that differ only in letter case count as the same file.
      sCanonicalPath = passFile.getCanonicalPath().toLowerCase();
    } catch( IOException iox ) {
      Logger.getLogger().warn( "Invalid path: " + passFile.getAbsolutePath() + IStringConstants.LINE_SEPARATOR + iox.toString() );
      return null;
    } // catch
    if( visitedPaths.contains( sCanonicalPath ) ) {
      //avoid repeating the same reading operation
      return null;
    } // if

    String sResult = readCVSPass( passFile, root );
    // The path is recorded even when no password was found, so a later location that resolves to
    // the same file is skipped.
    visitedPaths.add( sCanonicalPath );
    
    return sResult;
  } // readCVSPass

  private static String readCVSPass( File file, CVSRoot root )
  {
    // A missing file, or a directory named .cvspass, gives null. Otherwise the first matching line
    // in file order wins.
    if( !file.exists() || file.isDirectory() ) {
      return null;
    } // if

    Logger.getLogger().debug( "Looking for password in " + file.getPath() + ", root: " + root.toString() );
    List<String> lines = CVSUtil.readLines( file );
    for( String sLine : lines ) {
      String sPass = readCVSPass( sLine, root );
      if( sPass != null ) {
        return sPass;
      } // if
    } // for
    return null;
  } // readCVSPass

  private static File getCVSPassFile( String sDirectory )
  {
    // A null directory gives no file, so that location is not searched.
    if( sDirectory == null ) {
      return null;
    } // if
    return new File( sDirectory, ".cvspass" );
  } // getCVSPassFile

  protected CVSRoot readCVSRoot( String sPath ) 
  {
    String sRoot = null;
    File file = getRootFile( sPath );

    if( file.isFile() ) {
      List<String> lines = CVSUtil.readLines( file );
      // Only a CVS/Root file with exactly one line is used. An empty or multi-line file gives no
      // root.
      if( lines != null && lines.size() == 1 ) {
        sRoot = lines.get( 0 );
      } // if
    } // if

    CVSRoot root = null;
    if( sRoot != null ) {
      try {
        root = new CVSRoot( sRoot );
      } catch( IllegalArgumentException iax ) {
        Logger.getLogger().warn( iax );
      } // catch
    } // if
    return root;
  } // readCVSRoot

  private static File getRootFile( String sPath )
  {
    File dir = null;
    File file = new File( sPath );
    // For a plain file, the Root file of its parent directory is used, so both a working directory
    // and a file inside it resolve to that directory's CVS/Root.
    if( file.isDirectory() ) {
      dir = file;
    } else {
      dir = file.getParentFile();
    } // if
    File cvsDir = new File( dir, "CVS" );
    return new File( cvsDir, "Root" );
  } // getRootFile

} // CVSRepositoryRecognizer
