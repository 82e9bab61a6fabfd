package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSServerOption;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jawin.COMException;

/**
 * Utility class for string handling in VSS
 */
public final class VSSStringUtil{

  private VSSStringUtil(){
    // empty
  }

  /**
   * Checks if provided repository path starts with '$/' and does not contain
   * '//' OR backslashs
   * 
   * @param sVSSRepositoryPath
   *          path to check.
   * @return True when given path is proper VSS path, otherwise false.
   */
  public static boolean isValidVSSPath( String sVSSRepositoryPath ){
    // A null path is treated as invalid rather than throwing.
    if( sVSSRepositoryPath != null &&
        sVSSRepositoryPath.startsWith( "$/" ) &&
        sVSSRepositoryPath.indexOf( "//" ) == -1 &&
        sVSSRepositoryPath.indexOf( '\\' ) == -1 ) {
      return true;
    }
    return false;
  }

  /**
   * Converts path relative to working directory <code>{sLocalPath</code> to
   * absolute repository path
   * 
   * @param sLocalPath
   *          path to local file that needs to be converted
   * @param sProjectRootLocalPath
   *          Canonical path of root project in local file system
   * @param sProjectRepositoryPath
   *          Canonical path of root project in vss repository.
   * @return String representing converted path
   * @throws VSSException
   *           when resulting file does not contain provided root
   */
  public static String localToRepositoryPath( String sLocalPath,
                                              String sProjectRootLocalPath,
                                              String sProjectRepositoryPath ) throws VSSException{
    // Sanity check.
    if( isValidVSSPath( sLocalPath ) ) {
      return sLocalPath;
    }

    String sProjectRepositoryPathFixed = sProjectRepositoryPath;
    String sProjectRootLocalPathFixed = sProjectRootLocalPath;
    // Check if local item is located within working dir of root repository
    if( !sLocalPath.toUpperCase().startsWith( sProjectRootLocalPathFixed.toUpperCase() ) ) {
      throw new VSSException( "Item path '" + sLocalPath + //$NON-NLS-1$
                              "' cannot be resolved since it is outside " + //$NON-NLS-1$
                              "working directory of root repository path '" + //$NON-NLS-1$
                              sProjectRootLocalPathFixed + '\'', false );
    }

    if( sLocalPath.equalsIgnoreCase( sProjectRootLocalPathFixed ) ) {
      // Root
      return sProjectRepositoryPathFixed;
    }

    // Strip trailing slashes from local naming
    if( sProjectRootLocalPathFixed.endsWith( File.separator ) ) {
      sProjectRootLocalPathFixed = sProjectRootLocalPathFixed.substring( 0, sProjectRootLocalPathFixed.length() - 1 );
    }
    if( !sProjectRepositoryPathFixed.endsWith( "/" ) ) { //$NON-NLS-1$
      sProjectRepositoryPathFixed += '/';
    }

    // This is VSS Project naming to combine
    String sRelativePath = sLocalPath.substring( sProjectRootLocalPathFixed.length() + 1 );
    sRelativePath = sRelativePath.replace( File.separatorChar, '/' );
    return sProjectRepositoryPathFixed.concat( sRelativePath );
  }

  static boolean isValid( String sLocalPath,
                          String sTrialRepositoryPath,
                          VSSRepositoryProperties props,
                          VSSRepositoryCredentials creds ){
    VSSItem item = null;
    try{
      item = VSSItem.getVSSItem( sTrialRepositoryPath, props, creds );
      if( UString.isNonEmpty( item.getItem().getLocalSpec() ) ){
        // Check that local spec of the item points to the given path
        File specFile = new File( item.getItem().getLocalSpec() );
        File localFile = new File( sLocalPath );
        // A cached or guessed repository path is only accepted when the item's local spec resolves
        // to the same canonical file, ignoring case.
        if( specFile.getCanonicalPath().equalsIgnoreCase( localFile.getCanonicalPath() ) ){
          return true;
        }
      }
    }
    catch( VSSException e ){
      // Troubles getting info about it
    }
    catch( COMException e ){
      // Troubles getting info about it
    }
    catch( IOException e ){
      // Troubles to process paths
    }
    finally{
      // The item is closed on every path out, including the early return true.
      VSSUtil.closeWrappedItem( item );
    }
    return false;
  }

  /**
   * Converts path <code>sLocalPath</code> to absolute repository path.
   * @param sLocalPath Path to local file.
   * @param props VSS properties.
   * @param creds VSS credentials.
   * @return String representing converted path.
   * @throws VSSException when resulting file does not contain provided root
   */
  public static String localToRepositoryPath( String sLocalPath,
                                              VSSRepositoryProperties props,
                                              VSSRepositoryCredentials creds ) throws VSSException{
    File file = new File( sLocalPath );
    String sResultPath = null;
    if( file.isDirectory() ){
      sResultPath = localToRepositoryPath( sLocalPath, props, creds, false );
    }
    else if( file.isFile() ){
      // Resolve parent directory, then append file name
      sResultPath = localToRepositoryPath( file.getParent(), props, creds, false );
      sResultPath = getComplete( sResultPath, file.getName() );
    }
    else{
      // doesn't exist or not file or dir. Ask mapping for filename
      sResultPath = localToRepositoryPath( sLocalPath, props, creds, true );
    }
    return sResultPath;
  }

  private static String localToRepositoryPath( String sLocalPath,
                                               VSSRepositoryProperties props,
                                               VSSRepositoryCredentials creds,
                                               boolean bSearchFile ) throws VSSException{
    // A cached entry is checked again against the database before use; a stale entry is evicted so
    // resolution can continue.
    String sCachedRepositoryPath = VSSPathCache.getInstance().get( sLocalPath );
    if( sCachedRepositoryPath != null ){
      if( isValid( sLocalPath, sCachedRepositoryPath, props, creds ) ){
        return sCachedRepositoryPath;
      }
      VSSPathCache.getInstance().remove( sLocalPath );
    }

    String sDefaultRootPath = null;
    try{
      sDefaultRootPath = getWorkingPath( props.getSSDIR(), props.getRepositoryRoot(), creds );
    }
    catch( VSSException e ){
      // root is not defined
      sDefaultRootPath = ""; //$NON-NLS-1$
    }

    // This is a cheap guess based on the configured root's working folder, accepted only after
    // isValid confirms it.
    if( !UString.isEmpty( sDefaultRootPath ) && sLocalPath.toLowerCase().startsWith( sDefaultRootPath.toLowerCase() ) ){
      String sSupposedRepositoryPath = localToRepositoryPath( sLocalPath, sDefaultRootPath, props.getRepositoryRoot() );
      if( isValid( sLocalPath, sSupposedRepositoryPath, props, creds ) ){
        return sSupposedRepositoryPath;
      }
    }

    // cannot be sure that mapping is up to date -> do not cache!
    String pathFromMapping = VSSIniFile.getFromMapping( props, creds, sLocalPath, bSearchFile );
    if( pathFromMapping != null ){
      return pathFromMapping;
    }

    // When lookup is disabled, the repository search below is skipped entirely.
    if( !props.isLookupEnabled() ){
      throw new VSSException( "Repository path for file '" + sLocalPath + "' cannot be resolved", false ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // search from the repository root, moving up to "$/"
    String sStartSearchRepositoryPath = props.getRepositoryRoot();
    Set<String> ignoredPaths = new HashSet<String>();
    while( sStartSearchRepositoryPath != null ){
      String sAltRootLocalPath = sLocalPath;
      do{
        String sLookupRepositoryPath = VSSUtil.lookupRepositoryPath( props,
                                                                     creds,
                                                                     sAltRootLocalPath,
                                                                     sStartSearchRepositoryPath,
                                                                     ignoredPaths,
                                                                     bSearchFile );
        if( UString.isNonEmpty( sLookupRepositoryPath ) ){
          if( !bSearchFile ){
            // name of directory can still be valid name of file
            // so do not store it with invalid values related to filename
            VSSPathCache.getInstance().put( sAltRootLocalPath, sLookupRepositoryPath );
          }
          // The match may be for an ancestor directory, so the full local path is rebuilt relative
          // to it.
          return localToRepositoryPath( sLocalPath, sAltRootLocalPath, sLookupRepositoryPath );
        }
        // Look to parent last
        File file = new File( sAltRootLocalPath ).getParentFile();
        sAltRootLocalPath = (file != null) ? file.getAbsolutePath() : null;
      }
      while( sAltRootLocalPath != null );
      // The outer loop ends after "$/" has been searched, because getParent throws for the root.
      if( "$/".equals( sStartSearchRepositoryPath ) ){ //$NON-NLS-1$
        sStartSearchRepositoryPath = null;
      }
      else{
        ignoredPaths.add( sStartSearchRepositoryPath.toLowerCase() );
        sStartSearchRepositoryPath = getParent( sStartSearchRepositoryPath );
      }
    }

    throw new VSSException( "Repository path for file '" + sLocalPath + "' cannot be resolved", false ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Converts path relative to working directory <code>{sRepositoryPath</code>
   * to absolute local path using <code>ssDir</code> as database.
   */
  public static String getWorkingPath( String ssDir,
                                       String sRepositoryPath,
                                       VSSRepositoryCredentials creds ) throws VSSException{
    IVSSItem comItem = null;
    try{
      VSSUtil.ole32CoInitialize();
      VSSDatabase db = VSSDatabase.getInstance( new VSSServerOption( new VSSRepositoryProperties( ssDir ), creds ) );
      comItem = db.getItem( sRepositoryPath, false );
      // A blank local spec means no working folder is set, which is reported as an error rather
      // than returned.
      if( UString.isEmptyTrimmed( comItem.getLocalSpec() ) ){
        throw new VSSException( NLS.getFormatted( Messages.UNABLE_TO_LOCATE_LOCAL_WORKING_DIR, sRepositoryPath, "" ), true );//$NON-NLS-1$
      }
      return comItem.getLocalSpec();
    }
    catch( COMException e ){
      throw new VSSException( NLS.getFormatted( Messages.VSS_ITEM_NOT_FOUND, sRepositoryPath, getJawinErrorMessage( e ) ), //$NON-NLS-1$
                              true );
    }
    finally{
      VSSUtil.closeDispatchPtr( comItem );
      // The uninitialize runs after the pointer is closed, so the COM object is released while COM
      // is still initialized.
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Returns name of repository entry.
   * @param sVSSRepositoryPath VSS format path of form "$/..."
   * @return String representing name of repository
   * @throws VSSException When argument is not valid VSS path
   * @throws VSSException when requesting name of root
   */
  public static String getName( String sVSSRepositoryPath ) throws VSSException{
    if( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    if( "$/".equals( sVSSRepositoryPath ) ){ //$NON-NLS-1$
      throw new VSSException( "Request for name of root project", false ); //$NON-NLS-1$
    }

    // For "$/a/b", this returns "b".
    return sVSSRepositoryPath.substring( sVSSRepositoryPath.lastIndexOf( "/" ) + 1 ); //$NON-NLS-1$
  }

  /**
   * Returns path to parent of entry.
   * @param sVSSRepositoryPath VSS format path of form "$/..."
   * @return String representing path to parent of entry
   * @throws VSSException When argument is not valid VSS path
   * @throws VSSException when requesting parent of root
   */
  public static String getParent( String sVSSRepositoryPath ) throws VSSException{
    if( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    String sVSSRepositoryPathFixed = sVSSRepositoryPath;
    // The path is trimmed only after validation, so leading spaces already fail the "$/" check.
    sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.trim();
    if( "$/".equals( sVSSRepositoryPathFixed ) ){ //$NON-NLS-1$
      throw new VSSException( "Cannot obtain parent of /$", false ); //$NON-NLS-1$
    }
    // A trailing slash is dropped first, so "$/a/b/" gives "$/a" just as "$/a/b" does.
    if( sVSSRepositoryPathFixed.charAt( sVSSRepositoryPathFixed.length() - 1 ) == '/' ) { //$NON-NLS-1$
      sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.substring( 0, sVSSRepositoryPathFixed.length() - 1 );
    }
    int lastIndex = sVSSRepositoryPathFixed.lastIndexOf( '/' );
    // A last slash at index 1 or less means a top-level entry, for example "$/a", so its parent is
    // "$/".
    return lastIndex > 1 ? sVSSRepositoryPathFixed.substring( 0, lastIndex ) : "$/"; //$NON-NLS-1$
  }

  /**
   * Return path to child specified by provided name
   * @param sVSSRepositoryPath VSS format path of form "$/..."
   * @param sChildProjectName name of child project
   * @return String representing path to child project
   * @throws VSSException When argument is not valid VSS path
   */
  public static String getComplete( String sVSSRepositoryPath, String sChildProjectName ) throws VSSException{
    if( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    String sVSSRepositoryPathFixed = sVSSRepositoryPath;
    String sChildProjectNameFixed = sChildProjectName;
    sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.trim();
    String sResult = null;
    // One leading slash on the child is dropped so no "//" is produced; a result that still
    // contains "//" or a backslash is rejected below.
    if( sChildProjectNameFixed.startsWith( "/" ) ) { //$NON-NLS-1$
      sChildProjectNameFixed = sChildProjectNameFixed.substring( 1 );
    }
    if( sVSSRepositoryPathFixed.charAt( sVSSRepositoryPathFixed.length() - 1 ) == '/' ) { //$NON-NLS-1$
      sResult = sVSSRepositoryPathFixed + sChildProjectNameFixed;
    }
    else{
      sResult = sVSSRepositoryPathFixed + "/" + sChildProjectNameFixed; //$NON-NLS-1$
    }
    if( !isValidVSSPath( sResult ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sChildProjectNameFixed ), false );
    }
    return sResult;
  }

  /**
   * Provides short description for given exception of JAWIN lib
   */
  public static String getJawinErrorMessage( COMException e ){
    String sMessage = e.getMessage();
    if( sMessage == null ) {
      return "Unknown error"; //$NON-NLS-1$
    }

    int colonIndex = sMessage.indexOf( ':' );
    int bracketIndex = sMessage.indexOf( '[' );
    // This takes the text from two characters after the first ':' up to the first '['. The message
    // is returned whole if either character is missing.
    return colonIndex == -1 || bracketIndex == -1 ? sMessage : sMessage.substring( colonIndex + 2, bracketIndex );
  }

  /**
   * Creates comment properly formatted for command line
   * @param sComment comment text, may be <code>null</code>
   * @return quoted comment with escaped quotes
   */
  public static String prepareComment( String sComment ){
    return (sComment == null) ? "\"\"" : //$NON-NLS-1$
                                '"' + StringUtil.join( "\r\n", UString.split( sComment ) ).replaceAll( "\"", "\\\\\"" ) + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
