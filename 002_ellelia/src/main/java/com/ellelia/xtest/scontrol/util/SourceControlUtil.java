package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IFullFileStatus;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.IEditableSourceControl;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.preferences.SourceControlPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.suigeneris.jrcs.diff.Diff;
import org.suigeneris.jrcs.diff.DifferentiationFailedException;
import org.suigeneris.jrcs.diff.delta.AddDelta;
import org.suigeneris.jrcs.diff.delta.ChangeDelta;
import org.suigeneris.jrcs.diff.delta.Chunk;
import org.suigeneris.jrcs.diff.delta.DeleteDelta;
import org.suigeneris.jrcs.diff.delta.Delta;
import org.suigeneris.jrcs.util.ToString;

public final class SourceControlUtil {

  private SourceControlUtil() {}
  
  public static String getSimpleDate( final long date ) {
    return SIMPLE_FORMAT.format( new Date( date ) );
  }
  
  /**
   * Makes sure that all parent directories of given file are controlled.
   */
  public static boolean ensureParentIsControlled( ISourceControl sc, File file, String sComment ) {
    File parentFile = file.getParentFile();
    if( parentFile == null ) {
      Logger.getLogger().warn( "Any parent of " + file.getAbsolutePath() + " is under source control" );
      return false;
    }
    if( !(sc instanceof IEditableSourceControl) ) {
      Logger.getLogger().warn( "Not modifiable source control doesn't support adding content." );
      return false;
    }
    IEditableSourceControl scontrol = (IEditableSourceControl) sc;
    boolean bControlled = false;
    try {
      if( sc.getStatus( parentFile ).isControlled() ) {
        bControlled = true;
      }
      else {
        // Recursion climbs until a controlled ancestor is found, then on the way back adds each
        // directory from the top down. A parent is never added before its own parent is
        // controlled. Reaching the file system root without finding a controlled ancestor fails
        // the whole chain.
        if( ensureParentIsControlled( sc, parentFile, sComment ) ) {
          scontrol.addDir( parentFile, sComment, false );
          bControlled = true;
        }
      }      
    }
    catch( SourceControlException e ) {
      // A source control failure is only logged, and the method then reports the parent as not
      // controlled.
      Logger.getLogger().warn( e );
    }
    return bControlled;
  }
  
  /**
   * Returns path relative to given <b>_workspace</b> path.
   *  
   * @param sFilePath absolute path to file
   * @param sWorkspace workspace path
   * @param bNormalizeSeparators <code>true</code> if path separators should be normalized 
   * @return Relative path or <code>null</code> if the <code>sFilePath</code> is not
   * subpath of <code>sWorkspace</code>.
   */
  public static String getRelativePath( 
    final String sFilePath, final String sWorkspace, boolean bNormalizeSeparators )
  {
    if( sFilePath == null ) {
      return null;
    }
    
    File localFile = new File( sFilePath );
    File workspaceFile = new File( sWorkspace );
    
    // The workspace itself also counts, in which case the relative path is whatever PathUtil
    // returns for identical paths.
    if( !FileUtil.overlaps( sWorkspace, sFilePath ) && !localFile.equals( workspaceFile ) ) {
      return null;
    }
    
    String relativePath = PathUtil.resolveRelativePath( workspaceFile, localFile );
    if( relativePath == null ){
      Logger.getLogger().warn( NLS.getFormatted( 
        "Couldnot resolve relative path. File={0}, Root={1}",sFilePath,sWorkspace ));
      return null;
    }
    if( bNormalizeSeparators ) {
      relativePath = normalizeSeparators( relativePath, _REPOSITORY_PATH_SEPARATOR );
    }
    
    return relativePath;
  }
  
  private final static char _REPOSITORY_PATH_SEPARATOR = '/';
  /**
   * Removes leading and trailing slash if present.
   * 
   * @param sRepositoryPath path
   * @return normalized path
   */
  public static String normalizeRepositoryPath( String sRepositoryPath ) {
    String sPath = normalizeSeparators( sRepositoryPath, _REPOSITORY_PATH_SEPARATOR ); 
    // Only one leading and one trailing separator are removed, so "//a/b//" becomes "/a/b/".
    if( sPath.length() > 0 && sPath.charAt( 0 ) == _REPOSITORY_PATH_SEPARATOR ) {
      sPath = sPath.substring( 1 );
    }
    if( sPath.length() > 0 && sPath.charAt( sPath.length()-1 ) == _REPOSITORY_PATH_SEPARATOR ) {
      sPath = sPath.substring( 0, sPath.length()-1 );
    }
    return sPath;
  }

  public static String normalizeSeparators(String sPath, char separator){
    char[] pathChars = sPath.toCharArray();
    // Converts only the opposite kind of separator. With '/' as the target, backslashes become
    // '/'. Any other target turns '/' into that target.
    char toReplace = (separator == _REPOSITORY_PATH_SEPARATOR)?'\\':'/';
    for( int i=0; i<pathChars.length; i++ ) {
      if( pathChars[i] == toReplace) {
        pathChars[i] = separator;
      }
    }
    return String.valueOf( pathChars );
  }

  /**
   * Deletes directory recursively.
   *
   * @param dir directory to delete
   * @throws java.io.IOException
   */
  public static void rmdir(File dir) throws IOException{
    FileUtil.recursiveDelete(dir);
    // The check after deleting turns a partial or silent failure of the recursive delete into an
    // exception.
    if(dir.exists()){
      throw new IOException( "Cannot delete directory: " + dir.getAbsolutePath());
    }
  }

  /**
   * <p> 
   * Searches for an not existing unique directory path
   * </p>
   * @param parent
   *        parent directory of directory to create
   * @param sPrefix
   *        prefix for created directory name
   */
  public static File getUniqueTmpDir(File parent, String sPrefix){
    int counter = 1;
    File tmp = new File(parent, sPrefix+counter);
    // Returns the first free name in the sequence prefix1, prefix2, and so on. The directory is
    // not created, so another process may take the same name before the caller does.
    while( tmp.exists() ){
      ++counter;
      tmp = new File( parent, sPrefix+counter );
    }
    return tmp;
  }

  /**
   * Compares host names ignoring case and checking IP addresses only if names are different.
   */
  public static boolean compareHostNames( String sHost1, String sHost2 ) {
    return compareHostNames( sHost1, sHost2, false );
  }

  /**
   * Compares host names ignoring case and checking IP addresses only if names are different.
   * @param bLoopbackReplacement <code>true</code> if IP addresses of the loopback interface 
   * should be replaced with the corresponding addresses for the local host 
   */
  public static boolean compareHostNames( String sHost1, String sHost2, boolean bLoopbackReplacement ) {
    // Equal names (ignoring case) match without any DNS lookup. Otherwise every address of one
    // host is compared with every address of the other, and a single shared address is enough to
    // count as a match. A name that cannot be resolved gives false.
    if( sHost1.equalsIgnoreCase( sHost2 ) ) {
      return true;
    }
    try {
      InetAddress[] aHost1Addrs = InetAddress.getAllByName( sHost1 );
      InetAddress[] aHost2Addrs = InetAddress.getAllByName( sHost2 );
      
      InetAddress localAddr = null;
      
      for( InetAddress aHost1Addr : aHost1Addrs ) {
        InetAddress host1Addr = aHost1Addr;
        if( bLoopbackReplacement && host1Addr.isLoopbackAddress() ) {
          // The local host is looked up lazily and at most once per call, because the lookup can
          // be slow and is only needed when a loopback address shows up.
          if( localAddr == null ) {
            localAddr = InetAddress.getLocalHost();
          }
          host1Addr = localAddr;
        }
        for( int j=0; j<aHost2Addrs.length; j++ ) {
          InetAddress host2Addr = aHost2Addrs[ j ];
          if( bLoopbackReplacement && host2Addr.isLoopbackAddress() ) {
            if( localAddr == null ) {
              localAddr = InetAddress.getLocalHost();
            }
            host2Addr = localAddr;
            // The replaced address is written back into the array, so later outer iterations reuse
            // it instead of checking the loopback flag again. This changes the caller's host2
            // lookup result only within this call.
            aHost2Addrs[ j ] = host2Addr;
          }
          if( host1Addr.equals( host2Addr ) ) {
            return true;
          }
        }
      }
    }
    catch( UnknownHostException e ) {
      Logger.getLogger().warn( e.toString() );
    }
    return false;
  }
  
  public static String isCommandAvailable( final String[] asCommand ) {
    return SourceControlUtil.isCommandAvailable( asCommand, true );
  }
  
  public static String isCommandAvailable( final String[] asCommand, final boolean bLogOutput ) {
    VCMCommand testCmd = new VCMCommand(){
      @Override
      protected String getId() {
        // The first element of the command is used as the command's id and as the name in the
        // error message, so asCommand must not be empty.
        return asCommand[ 0 ];
      }
      @Override
      protected String[] getCommand() {
        return asCommand;
      }
      @Override
      protected void logCommandExitStatus( int exitValue ) {
        if( bLogOutput ) {
          String out = getStdOut().trim();
          Logger.getLogger().debug( "StdOut: " + out );
        }
      }
      @Override
      protected IScmPreferences getPreferences() {
        RawServiceContext ctx = new RawServiceContext();
        return new SourceControlPreferences( ctx );
      }
    };
    
    boolean bAvailable = false;
    String sErrorMessage = ""; //$NON-NLS-1$
    
    try {
      int exitCode = testCmd.executeCommand();
      // Only exit code 0 counts as available. Any other exit code, or a failure to start the
      // process, returns a formatted error message; null means the command ran successfully.
      bAvailable = ( exitCode == 0 );
      sErrorMessage = testCmd.getStdErr();
    }
    catch ( Throwable thr ) {
      // command could not be executed, keep the error message for the result
      sErrorMessage = thr.getLocalizedMessage();
    }

    StringBuffer log = new StringBuffer();
    for( String element : asCommand ) {
      log.append( element ).append( ',' );
    }

    Logger.getLogger().debug( "isCommandAvailable(" + log.toString() + "): " + bAvailable );
    // getLocalizedMessage may return null, so it is replaced with an empty string before being
    // used in the message.
    if( sErrorMessage == null ) {
      sErrorMessage = ""; //$NON-NLS-1$
    }
    return bAvailable ? null : NLS.getFormatted( Messages.SourceControlUtil_CannotExecuteCommand,asCommand[0],sErrorMessage );
  }

  /**
   * Obtains path revision at the given data.
   * Path may point to file or dir.
   * @param sPath path pointing to file or directory
   * @param date at which revision time
   * @return {@link com.ellelia.xtest.scontrol.api.Revision} or <code>null</code>
   * if element wasn't under version control at given data
   */
  public static Revision getRevision( ISourceControl sourceControl, String sPath, long date) 
    throws SourceControlException 
  {
    Revision result = null;
    List<Revision> history = getWorkingHistory( sourceControl, sPath );
    if( history!=null && history.size()>0 ){
      for( Revision rev : history ){
        // The history is searched from its first entry and the first revision dated at or before
        // the given date wins. This assumes getHistory lists revisions newest first.
        if( rev.getDate() <= date ){
          result = rev;
          break;
        }
      }
    }
    Logger.getLogger().debug( "getRevision(" + sPath + ',' + date + "): " + result );
    return result;
  }

  /**
   * Obtains history of path working revision.
   * @see #getWorkingRevision(ISourceControl, String, IFileStatus)
   * @param sourceControl source control API
   * @param sPath path pointing to file or directory
   */
  public static List<Revision> getWorkingHistory(ISourceControl sourceControl, String sPath)
    throws SourceControlException
  {
    File file = new File( sPath );
    HistoryTree historyTree = sourceControl.getHistory( file );
    return getWorkingHistory( sourceControl, sPath, historyTree );
  }
  
  public static List<Revision> getWorkingHistory(ISourceControl sourceControl, String sPath, HistoryTree historyTree)
    throws SourceControlException 
  {
    return getWorkingHistory( sourceControl, sPath, historyTree, null );
  }
  
  public static List<Revision> getWorkingHistory(ISourceControl sourceControl, String sPath, HistoryTree historyTree,
                                                 IFileStatus status)
    throws SourceControlException 
  {
    List<Revision> workingHistory;
    String sWorkingRevision = getWorkingRevision( sourceControl, sPath, historyTree, status );
    if( sWorkingRevision != null ){
      workingHistory = historyTree.getHistory( sWorkingRevision );
    } else {
      workingHistory = null;
    }
    // Callers always receive a non-null list: both an unknown working revision and a null history
    // end up as an empty list.
    if( workingHistory == null ) {
      workingHistory = Collections.emptyList();
    }
    Logger.getLogger().debug( "getWorkingHistory(" + sPath + "): " + workingHistory.size() );
    return workingHistory;
  }

  /**
   * Obtains working revision for given path. Path may point to file or dir.
   * @param scontrol source control API
   * @param sLocalPath path pointing to file or directory
   */
  public static String getWorkingRevision(ISourceControl scontrol, String sLocalPath, IFileStatus status)
      throws SourceControlException {
    String sWorkingRevision;
    // A full status already holds the working revision, which avoids a separate query to source
    // control.
    if( status instanceof IFullFileStatus ){
      sWorkingRevision = ((IFullFileStatus)status).getWorkingRevision();
    } else {
      File path = new File( sLocalPath );
      sWorkingRevision = scontrol.getWorkingRevision( path );
    }
    return sWorkingRevision;
  }

  /**
   * Verbose logging starts when <code>logging.scontrol.verbose</code> property is set up
   * or the system property is set scontrol.log.
   */
  public static boolean isSControlVerboseLogEnabled( IScmPreferences prefs ) {
    // The scontrol.log system property takes precedence over the preference. A missing or
    // non-"true" preference value counts as false.
    boolean bVerboseEnabled = Boolean.getBoolean(LOG_SCONTROL_OUTPUT_PROP);
    if( bVerboseEnabled ) {
      return true;
    }
    if ( prefs != null) {
      IParasoftServiceContext context = prefs.getContext();
      Properties props = context.getPreferences();
      String sValue = props.getProperty("logging.scontrol.verbose");  //$NON-NLS-1$
      return Boolean.valueOf( sValue ).booleanValue();
    }
    return false;
  }

  private static final String LOG_SCONTROL_OUTPUT_PROP = "scontrol.log"; //$NON-NLS-1$

  /**
   * Diffing for text files.
   * @param sFileContent1 text content to diff
   * @param sFileContent2 text content to diff
   * @return list of differences or empty list if no differencies are found
   * @throws SourceControlException
   */
  public static List<Difference> diff(String sFileContent1, String sFileContent2) throws SourceControlException {
    List<Difference> result = new ArrayList<Difference>();
    try{
      org.suigeneris.jrcs.diff.Revision revision = null;
      try {
        Object[] asFirst = ToString.stringToArray(sFileContent1);
        Object[] asSecond = ToString.stringToArray(sFileContent2);
        revision = Diff.diff(asFirst, asSecond);
      } catch (NullPointerException ex) {
        Logger.getLogger().warn( "Null FileContent object." );
        // The exception is rethrown after logging, so null content is still reported to the caller
        // as a NullPointerException.
        throw ex;
      }

      if(revision!=null){
        createDiffs(revision, result);
      } else {
        Logger.getLogger().warn( "Null Revision object." );
      }
    }
    catch ( DifferentiationFailedException ex ) {
      throw new SourceControlException( "Diffing failed", ex );
    }
    return result;
  }

  /**
   * Logs message using a communication with source control console.
   * If logging of console output is enabled message is logged
   * using <code>Logger.getLogger().debug( .. )</code>.
   * @param sMessage
   */
  public static void logCmdOutput( IScmPreferences prefs, String sMessage ) {
    if( isSControlVerboseLogEnabled( prefs ) ){
      Logger.getLogger().debug( sMessage );
    }
  }

  /**
   * Logs messages using a communication with source control console.
   * If logging of console output is enabled messages are logged
   * in groups using <code>Logger.getLogger().debug( .. )</code>.
   * @param messages
   */
  public static void logCmdOutput( IScmPreferences prefs, List<String> messages ) {
    boolean bEnabled = isSControlVerboseLogEnabled( prefs );
    if( bEnabled ){
      StringBuilder sb = new StringBuilder();
      for( Iterator<String> i = messages.iterator(); i.hasNext(); ){
        String sMessage = i.next();
        sb.append( sMessage ).append( "\n" ); //$NON-NLS-1$
        // Output is logged in batches of about 10 KB, so a long console transcript is split across
        // several debug entries instead of being built into one huge string.
        if( sb.length() > 10*1024 ){
          Logger.getLogger().debug( sb.toString() );
          // Removes all but the last character, so the next batch starts with the trailing newline
          // kept from the previous one.
          sb.delete( 0, sb.length()-1 );
        }
      }
      Logger.getLogger().debug( sb.toString() );
    }
  }

  /**
   * Converts array of paths to array of {@link File} instances.
   * @return Array with {@link File}'s. Array returned has the same length as
   *   <code>asPaths</code>.
   */
  public static File[] toFileArray( String[] asPaths ) {
    File[] aFiles = new File[ asPaths.length ];
    for( int i=0; i<aFiles.length; i++ ) {
      aFiles[i] = new File( asPaths[ i ] );
    }
    return aFiles;
  }

  public static String[] toAbsolutePaths(File[] files) {
    String[] asPaths = new String[ files.length ];
    for( int i=0; i<files.length; i++ ) {
      asPaths[i] = files[i].getAbsolutePath();
    }
    return asPaths;
  }

  public static File[] toAbsoluteFiles(File[] files) {
    // Only the first element is tested. The array is converted only when that element is relative,
    // and otherwise the same array instance is returned.
    if( !UArrays.isEmpty( files ) && !files[0].isAbsolute() ) {
      File[] result = new File[ files.length ];
      for( int i=0; i<files.length; i++ ) {
        result[i] = files[ i ].getAbsoluteFile();
      }
      return result;
    }
    return files;
  }

  /**
   * Converts array of paths to array of canonical {@link File} instances.
   * The non-canonical {@link File} is placed into array if 
   * {@link File#getCanonicalFile()}
   * throws {@link IOException}.
   * @return Array with {@link File}'s. Array returned has the same length as
   *   <code>asPaths</code>.
   */
  public static File[] toCanonicalFileArray( String[] asPaths ) {
    File[] aFiles = new File[ asPaths.length ];
    for( int i=0; i<aFiles.length; i++ ) {
      File file = new File( asPaths[ i ] );
      try{
        aFiles[ i ] = file.getCanonicalFile();
      }
      catch( IOException exc ){
        Logger.getLogger().warn( exc );
        aFiles[ i ] = file;
      }
    }
    return aFiles;
  }

  private static String getWorkingRevision( ISourceControl scontrol, String sPath, HistoryTree history,
                                            IFileStatus status )
    throws SourceControlException
  {
    if( status instanceof IFullFileStatus ){
      return ((IFullFileStatus)status).getWorkingRevision();
    }
    // with at most one revision in history the first one is the working revision
    if( history.getCount() <= 1 ){
      Revision rev = history.getFirstRevision();
      return rev != null ? rev.getName() : null;
    }
    return scontrol.getWorkingRevision( new File( sPath ) );
  }

  private static void createDiffs( org.suigeneris.jrcs.diff.Revision revision, List<Difference> diffs ){
    final int count = revision.size();
    for( int i=0; i < count; i++){
      Delta delta = revision.getDelta(i);
      Chunk original = delta.getOriginal();
      Chunk revised = delta.getRevised();

      // clamp end line to start line when end of range is smaller than start
      int origFrom = original.rcsfrom();
      int origTo = original.rcsto();
      // Empty chunks (pure add or delete) can report an end that is one less than the start, for
      // example from 5 to 4. Clamping gives from 5 to 5, so every Difference has a non-negative
      // range.
      if( origTo < origFrom ) {
        origTo = origFrom;
      }

      int revFrom = revised.rcsfrom();
      int revTo = revised.rcsto();
      if( revTo < revFrom ){
        revTo = revFrom;
      }

      Difference diff = null;
      if( delta instanceof ChangeDelta ){
        diff = new Difference( origFrom, origTo, revFrom, revTo, 'c' );
      } else if( delta instanceof DeleteDelta ){
        // For a delete, both ends of the revised range are set to revTo, which is the position in
        // the revised text after which the lines were removed.
        diff = new Difference( origFrom, origTo, revTo, revTo, 'd' );
      } else if( delta instanceof AddDelta ){
        // For an add, the original range collapses to the anchor, the line in the original after
        // which the new lines appear.
        diff = new Difference( original.anchor(), original.anchor(), revFrom, revTo, 'a' );
      } else {
        Logger.getLogger().warn( "Unknown delta type: " + delta.getClass().getName() );
      }
      if( diff!=null ){
        diffs.add( diff );
      }
    }
  }

  public static void verifyProperties( final Properties properties, final String[] keys, final String[] optKeys) throws IllegalKeysException {

    final List<String> missingKeys = new ArrayList<String>();
    final List<String> missingOptKeys = new ArrayList<String>();

    for( String sKey : keys ) {
      String sValue = properties.getProperty( sKey );
      // A required key that holds only whitespace counts as missing. An optional key counts as
      // missing only when it is absent, and an empty value is accepted.
      if( UString.isEmptyTrimmed( sValue ) ) {
        missingKeys.add( sKey );
      }
    }

    for( String sOptKey : optKeys ) {
      if( !properties.containsKey( sOptKey ) ) {
        missingOptKeys.add( sOptKey );
      }
    }

    // Missing optional keys are only reported inside the exception. They never cause an exception
    // on their own.
    if( missingKeys.size()>0 ) {
      throw new IllegalKeysException( UString.toArray( missingKeys ), UString.toArray( missingOptKeys ) );
    }
  }

  public static void verifyProperties( final Properties properties, final String ...keys ) throws IllegalKeysException {
    verifyProperties( properties, keys, UString.EMPTY );
  }

  /**
   * This is a shared formatter used from static methods, which can run on several threads at once.
   */
  private final static ConcurrentDateFormat SIMPLE_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd");
}
