/*
 * Carries out the AbstractSourceControl template operations against a VSS repository through three
 * kinds of helper: shell commands (VSSShellCommandUtil, VSSDiffCommand, VSSGetCommand), command
 * objects run with runOLECommand (file list, history, get version), and VSSItem handles looked up
 * from a local or repository path using the repository properties and credentials. Most operations
 * first normalize their path with toAbsolutePath and bracket their work between
 * VSSUtil.ole32CoInitialize and ole32CoUnitialize, releasing in a finally block. Item handles are
 * closed in that same finally block. Failures are turned into SourceControlException or
 * ExplainedSourceControlException by four static helpers, each of which logs before returning the
 * exception for the caller to throw. The _serverOption built in the constructor is shared by the
 * command objects, and resetCache also closes the shared VSSDatabase instance.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.AnnotateCalculator;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSFileHistoryCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSFileListCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSGetVersionCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSServerOption;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSVersion;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSDiffCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSGetCommand;
import com.ellelia.xtest.scontrol.internal.vss.cmd.ss.VSSShellCommandUtil;
import com.ellelia.xtest.scontrol.util.SourceControlDateUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jawin.COMException;

/**
 * Each instance is bound to one repository description; the command objects and shell helpers
 * receive this instance or its _serverOption to reach that repository.
 */
public final class VSSSourceControl extends AbstractSourceControl implements IVSSSourceControl {

  /** Used to get propper vss.ini file for current source control */
  private final VSSServerOption _serverOption;

  /**
   * Logged by doGetRepositoryPath just before it returns null, so the log records the outcome of
   * every lookup.
   */
  private static final String NULL_MESSAGE = "null";

  //***************************************************************************
  // source control methods
  //***************************************************************************

  public VSSSourceControl( RepositoryDescription repDesc, IScmPreferences prefs ) throws SourceControlException {
    // Base construction comes first because getProperties, getCredentials and _preferences, used
    // throughout this class, come from the base class.
    super( repDesc, prefs );
    // obtain path to vss.ini
    _serverOption = new VSSServerOption( repDesc);
    // All four server option values must be non-null, so an instance cannot be built when the ss
    // directory, user name, password or ini file is missing.
    if(_serverOption.getSsDir()==null||_serverOption.getUserName()==null ||
       _serverOption.getPassword()==null||_serverOption.getVssIniFile()==null){
        throw new SourceControlException("Illegal repository description properties");
    }
  }

  @Override
  protected void doCheckConnection() throws SourceControlException {
    // The cast requires the base class to hold VSSRepositoryProperties; any other properties type
    // fails here with a ClassCastException.
    VSSRepositoryProperties props = ((VSSRepositoryProperties)getProperties());
    String sVssFilename = props.getVssIniFile();

    // A null or non-existent ini path fails fast with the localized message, before the recognizer
    // is asked to contact the repository.
    if (sVssFilename == null || new File(sVssFilename).exists() == false){
      throw new SourceControlException(com.ellelia.xtest.scontrol.ui.Messages.VSS_INIFILE_NOT_FOUND);
    }

    // The actual connection test is delegated to the recognizer obtained for the current
    // preferences, using this instance's repository description.
    IVSSRepositoryRecognizer recognizer = VSSRepositoryRecognizer.getInstance(_preferences);
    recognizer.checkConnection( getRepositoryDescription());
  }

  //---------------------------------------------------------------------------
  // simple commands
  //---------------------------------------------------------------------------

  @Override
  protected String doGetBranchName(File file) throws SourceControlException
  {
    // Returns the empty string for every file, so callers get a non-null value whatever the path.
    return ""; //$NON-NLS-1$;
  }

  @Override
  protected void doAdd(String sLocalPath, String sComment) throws SourceControlException {
    // Steps run in a fixed order: map the parent directory to a repository path, create that
    // project if it is missing, make it current, add the item, and for a directory map its working
    // folder. Each failing step throws and leaves the earlier ones in place.
    log("add", new String[]{sLocalPath, sComment});
    try {
      VSSUtil.ole32CoInitialize();
      final File file = new File(sLocalPath);
      if (!file.exists()) {
        throw defaultException(sLocalPath + " file does not exist");
      }
      // The repository path comes from the parent directory, not from the file, because the item
      // is added into its parent's project.
      String sFullRepositoryPath = VSSStringUtil.localToRepositoryPath( file.getParent(), (VSSRepositoryProperties)getProperties(),
        (VSSRepositoryCredentials)getCredentials());
      
      // A missing parent project is created by splitting its path into parent and name, so
      // createRemoteProject can also create missing ancestors.
      if (!doIsControlled(sFullRepositoryPath)) {
        createRemoteProject( VSSStringUtil.getParent(sFullRepositoryPath), VSSStringUtil.getName(sFullRepositoryPath), sComment);
      }
      // The shell add below acts on the current project, so this must succeed first; a false
      // return becomes an explained exception naming the project.
      if (!VSSShellCommandUtil.setCurrentProject(this, sFullRepositoryPath)) {
        throw explainedException(NLS.getFormatted(Messages.SET_CURRENT_PROJECT_ERROR, sFullRepositoryPath));
      }
      if (!VSSShellCommandUtil.addItemToCurrentProject( this, file, sComment)) {
        throw explainedException(NLS.getFormatted(file.isDirectory() ? Messages.ADD_LOCAL_DIR_ERROR : Messages.ADD_LOCAL_FILE_ERROR,
                                                  file.getAbsolutePath(), sFullRepositoryPath));
      }
      // A directory added as a whole also gets its working folder set to the new subproject, which
      // is the parent project path completed with the directory name.
      if (file.isDirectory()) {
        if (!VSSUtil.setWorkingDir( this, file, VSSStringUtil.getComplete(sFullRepositoryPath, file.getName()))) {
          throw explainedException(NLS.getFormatted(Messages.SET_WORKING_DIR_ERROR, file.getAbsolutePath(),
                                                    VSSStringUtil.getComplete(sFullRepositoryPath, file.getName())));
        }
      }
      
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      // Runs on success and on every exception, so each initialize in this method has a matching
      // release.
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doAddDir(String sLocalPath, String sComment, boolean bRecursive) throws SourceControlException {
    // toBoolean boxes the flag so it fits into the Object array passed to log.
    log("addDir", new Object[]{sLocalPath, sComment, toBoolean(bRecursive)});
    try {
      VSSUtil.ole32CoInitialize();
      // The recursive case is handed to doAdd, which adds the directory as one item. The early
      // return still passes through this method's finally, and doAdd runs its own initialize and
      // release pair nested inside this one.
      if (bRecursive) {
        doAdd(sLocalPath, sComment);
        return;
      }
      File dir = new File(sLocalPath);
      if (!dir.exists() ||!dir.isDirectory()) {
        throw defaultException(sLocalPath + " directory does not exist");
      }
      // Unlike doAdd, the path is mapped from the directory itself, because here the directory
      // becomes the project and its contents are added into it.
      String sAddDirRepositoryPath = VSSStringUtil.localToRepositoryPath(sLocalPath, (VSSRepositoryProperties)getProperties(),
               (VSSRepositoryCredentials)getCredentials());
      if (!doIsControlled(sAddDirRepositoryPath)) {
        createRemoteProject( VSSStringUtil.getParent(sAddDirRepositoryPath), dir.getName(), sComment);
      }
      if (!VSSShellCommandUtil.setCurrentProject(this, sAddDirRepositoryPath)) {
        throw explainedException(NLS.getFormatted(Messages.SET_CURRENT_PROJECT_ERROR, sAddDirRepositoryPath));
      }
      // Adds the directory's contents to the current project set just above; the order of these
      // two calls matters for the same reason as in doAdd.
      if (!VSSShellCommandUtil.addItemsInDir(this, dir, sComment)) {
        throw explainedException(NLS.getFormatted(Messages.ADD_LOCAL_DIR_ERROR, dir.getAbsolutePath(), sAddDirRepositoryPath));
      }
      // The working folder is mapped to the directory's own project path, not to a child path as
      // in doAdd.
      if (!VSSUtil.setWorkingDir( this, dir, sAddDirRepositoryPath)) {
        throw explainedException(NLS.getFormatted(Messages.SET_WORKING_DIR_ERROR, dir.getAbsolutePath(), sAddDirRepositoryPath));
      }
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Creates the project sName under sRepositoryPath and first creates any missing ancestors by
   * recursion. Example: with $/a present, a call for $/a/b and name c first recurses with ($/a, b)
   * to create b, then creates c inside $/a/b.
   */
  public void createRemoteProject( String sRepositoryPath, String sName, String sComment) throws SourceControlException {
    log("createRemoteProject", new String[]{sRepositoryPath, sName});
    try {
      // A relative path is resolved against the repository root before validation, so "x/y" is
      // checked as a full $/ path.
      sRepositoryPath = toAbsolutePath( sRepositoryPath);
      VSSUtil.ole32CoInitialize();
      if (!VSSStringUtil.isValidVSSPath(sRepositoryPath)) {
        throw explainedException(NLS.getFormatted(Messages.WRONG_VSS_PATH, sRepositoryPath));
      }
      // An existing target is a no-op, so repeated calls for the same project do not fail; the
      // finally block still runs.
      if (doIsControlled(VSSStringUtil.getComplete(sRepositoryPath, sName))) {
        return;
      }
      if (!doIsControlled(sRepositoryPath)) {
        final String sParent = VSSStringUtil.getParent(sRepositoryPath);
        // parent directory may not be cotrolled
        createRemoteProject( sParent, VSSStringUtil.getName(sRepositoryPath), sComment);
      }
      if (!VSSShellCommandUtil.createProject(this, sRepositoryPath, sName, sComment)) {
        throw explainedException(NLS.getFormatted(Messages.CREATE_PROJECT_ERROR, VSSStringUtil.getComplete(sRepositoryPath, sName)));
      }
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      // The cache is reset after every attempt, including the early return and failures, so later
      // controlled checks do not see stale results after a project was created.
      resetCache();
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Labels the repository item through the shared VSSDatabase; the path is used as given, without
   * toAbsolutePath, and a null comment is replaced by UString.getNotNull.
   */
  public void label( String sRepositoryPath, String sLabelName, String sComment) throws SourceControlException {
    IVSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      VSSDatabase db = VSSDatabase.getInstance(new VSSServerOption(getRepositoryDescription()));
      item = db.getItem(sRepositoryPath,false);
      item.Label(sLabelName, UString.getNotNull(sComment));
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } catch ( COMException come ) {
      throw wrapComException( come );
    } finally {
      // The raw dispatch pointer is released here, whereas the other methods close a wrapped
      // VSSItem with closeWrappedItem.
      VSSUtil.closeDispatchPtr(item);
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Converts the path to its external string form and calls doUpdate directly with the overwrite
   * flag.
   */
  public void update( IRepositoryPath path, boolean bOverwriteLocal) throws SourceControlException {
    doUpdate( path.toExternalForm(), bOverwriteLocal);
  }

  @Override
  protected void doCheckin(String sLocalPath, String sComment) throws SourceControlException {
    // The item lookup runs before the existence check, so for a path that is neither controlled
    // nor present the VSSException from getVSSItem is what reaches the caller.
    log("checkin", sLocalPath);
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sLocalPath, (VSSRepositoryProperties)getProperties(),
               (VSSRepositoryCredentials)getCredentials());
      final File file = new File(sLocalPath);
      if (!file.exists()) {
        throw defaultException("File not found: "+sLocalPath);
      }
      // Directories and files are checked in with different flag values; both use the absolute
      // local path as the source.
      if (file.isDirectory()) {
        item.getItem().Checkin( sComment, file.getAbsolutePath(), 8704);
      } else {
        item.getItem().Checkin( sComment, file.getAbsolutePath(), 512);
      }
    } catch ( COMException come ) {
      // COM failures become an explained exception carrying the path and the Jawin error text,
      // rather than the generic wrapComException result.
      throw explainedException(
               NLS.getFormatted( Messages.CHECKIN_ERROR, sLocalPath, VSSStringUtil.getJawinErrorMessage(come)));
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.closeWrappedItem( item);
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doSetEditable( String sLocalPath, String sComment) throws SourceControlException {
    // sComment is only logged; the checkout below passes an empty comment.
    log("setEditable", new String[]{sLocalPath, sComment});
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sLocalPath, (VSSRepositoryProperties)getProperties(),
               (VSSRepositoryCredentials)getCredentials());
      final File file = new File(sLocalPath);
      // The checkout runs only when the item is not already checked out, so calling this twice in
      // a row does nothing the second time and only logs.
      if (!item.isCheckedOut()) {
        if ( file.isDirectory()) {
          item.getItem().Checkout( "", sLocalPath, 536879104);
        } else {
          item.getItem().Checkout( "", sLocalPath, 536870912);
        }
      } else {
          log( "Item checkout skipped because it already checkouted");
      }
    } catch ( COMException e ) {
        throw explainedException(NLS.getFormatted( Messages.CHECKOUT_ERROR, sLocalPath, VSSStringUtil.getJawinErrorMessage(e)));
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.closeWrappedItem( item);
      VSSUtil.ole32CoUnitialize();
    }
  }


  /**
   * -1 makes diffImpl skip version selection and compare the local copy with the newest repository
   * copy.
   */
  @Override
  protected List doDiff( String sMixedPath) throws SourceControlException
  {
    return diffImpl( sMixedPath, -1L);
  }

  /**
   * Returns a list of differences between two revisions of the repository,
   * or between local version and the one from the repository when only one revision is given.
   * @param sMixedPath path to local resource or to repository resource
   * @param rev1 first revision of repository to compare
   * @param rev2 second revision of repository to compare with rev1; if null, rev1 is compared with local resource
   * @return list of <code>DiffItem</code> objects describing the differences
   * @exception SourceControlException
   */
  @Override
  protected List doDiff( String sMixedPath, Revision rev1, Revision rev2) throws SourceControlException
  {
    // Without a second revision this falls back to the date-based diff of rev1's date against the
    // local copy.
    if( rev2 == null){ 
       return diffImpl( sMixedPath, rev1.getDate());
    } else{
    log( "diff", new Object[]{sMixedPath, rev1.getName(), rev2.getName()});
    List resultDiffItems = null;
    try{
      sMixedPath = toAbsolutePath( sMixedPath);
      VSSUtil.ole32CoInitialize();
      VSSDiffCommand cmd = new VSSDiffCommand( this, sMixedPath);
      // Revision names are used directly as VSS version numbers joined by '~'; for names "3" and
      // "5" the argument is "3~5".
      cmd.setDiffVArg( rev1.getName()+'~'+rev2.getName(), 0);
      // Exit code 0 means the revisions are identical and 1 means differences were printed; any
      // other code is treated as a failure.
      int compareResult = cmd.executeCommand();
      if( compareResult == 0){
        return new ArrayList();
      }
      if( compareResult != 1){
        throw explainedException( NLS.getFormatted( Messages.DIFF_ERROR, sMixedPath, rev1.getName(), rev2.getName()));
      }
      resultDiffItems = parseDiffOutput( cmd.getStdOut());
    } catch( VSSException vsse){
      // Any VSSException, including the one toAbsolutePath raises for a null path, is reported as
      // a diff error with its message.
      throw explainedException( NLS.getFormatted( Messages.DIFF_ERROR, sMixedPath, vsse.getMessage()));
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
     return resultDiffItems;
    }
  }

  @Override
  protected List doDiff( String sMixedPath, Revision revision) throws SourceControlException
  {
    return diffImpl(sMixedPath, revision.getDate());
  }

  /**
   * Compares the local copy with the repository version chosen by date, or with the newest copy
   * when date is not positive. Returns an empty list when exit code 0 reports no differences and
   * parsed diff items when it is 1.
   */
  private List diffImpl( String sMixedPath, long date) throws SourceControlException
  {
    log("diff", new Object[]{sMixedPath, new Date(date)});
    List resultList = null;
    try {
      VSSUtil.ole32CoInitialize();
      sMixedPath = toAbsolutePath( sMixedPath);
      VSSDiffCommand cmd = new VSSDiffCommand( this, sMixedPath);
      if (date >0){
        // Milliseconds are dropped before the exact comparison below; 1234567 becomes 1234000.
        date -= date%1000; // drop milliseconds
        String sRepositoryPath = getRepositoryPath(sMixedPath);
        // -1 disables the date filter in getVSSHistory, so every version is considered.
        List verList = getVSSHistory(sRepositoryPath, -1);
        // An empty history, which getVSSHistory also returns when its command fails, cannot supply
        // a version and is an error.
        if (verList.size()==0){
          throw new SourceControlException("Empty history for controlled resource");
        }
        Iterator i = verList.iterator();
        VSSVersion selectedVersion = null;
        // The loop treats verList as newest first: it keeps an exact date match and stops at the
        // first older version, taking that one if no match was seen. With dates 300000, 200000 and
        // 100000, a request for 250000 picks the 200000 version, 200000 picks itself, and 400000
        // picks the 300000 version.
        while ( i.hasNext() ) {
          VSSVersion version = (VSSVersion)i.next();
          if ( version.getDateInLong() == date ) {
            selectedVersion = version;
          }
          if(version.getDateInLong()<date){
            if(selectedVersion==null) {
              selectedVersion = version;
            }
            break;
          }
        }
        // Reaching this point means every version is newer than the requested date, so comparing
        // with the oldest one rejects the request; with the dates above, 50000 throws.
        if (selectedVersion==null){
          selectedVersion = (VSSVersion) verList.get(verList.size()-1);
          if (date < selectedVersion.getDateInLong()){
            throw new SourceControlException("Date exceeds botton boundary");
          }
        }
        log("assume version "+selectedVersion.getVersion()+','+selectedVersion.getDateInLong()+
              ",requested time: " + date);
        // The chosen version number becomes the diff version argument, for example "2".
        cmd.setDiffVArg( String.valueOf(selectedVersion.getVersion()), 0);
      }
      int compareResult = cmd.executeCommand();
      if ( compareResult==0){
          return new ArrayList(); // no differences
      }
      if (compareResult != 1) {
        // The error names the working copy and either the formatted requested date or the newest
        // repository copy, depending on which comparison was made.
        throw explainedException(NLS.getFormatted(Messages.DIFF_ERROR, sMixedPath, Messages.WORKING_COPY,
                                                  date > 0 ? SourceControlDateUtil.formatDate(date)
                                                           : Messages.NEWEST_REPOSITORY_COPY));
      }
      resultList = parseDiffOutput( cmd.getStdOut());
    } catch( VSSException vsse) {
      throw explainedException(NLS.getFormatted(Messages.DIFF_ERROR, sMixedPath, vsse.getMessage()));
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
    return resultList;
  }  

  @Override
  protected FileAnnotations doGetAnnotations( String sMixedPath) throws SourceControlException {
    // -1 passes through the date trimming unchanged and is handed on to AnnotateCalculator as is.
    return doGetAnnotations(sMixedPath, -1);
  }
  
  private FileAnnotations doGetAnnotations( String sLocalPath, long date) throws SourceControlException {
    // Milliseconds are dropped as in diffImpl, so 1234567 becomes 1234000.
    if ( date >0){
       date -= date%1000; // drop milliseconds
    }
    log("getAnnotations", new Object[]{sLocalPath, new Date(date)});
    try {
      VSSUtil.ole32CoInitialize();
      final File file = new File(sLocalPath);
      // The path goes straight to a File, without toAbsolutePath, and AnnotateCalculator works
      // through this source control instance.
      return AnnotateCalculator.calculateAnnotations(this, file, date, false);
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected HistoryTree doGetHistory( String sMixedPath) throws SourceControlException
  {
    try {
      // -1 keeps every version in the history; each VSSVersion becomes one Revision in
      // getHistoryImpl.
      return getHistoryImpl( getRepositoryPath( sMixedPath), -1);
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    }  
  }

  @Override
  protected Map doGetHistory(String[] asPaths, IProgressMonitor progress) throws SourceControlException,
      InterruptedException {
    // The wrapper is created before initialization and finished in finally, so progress is closed
    // even when the base loop throws or is interrupted.
    ProgressWrapper progressWrapper = new ProgressWrapper(progress, this, 2, asPaths.length);
    try {
      VSSUtil.ole32CoInitialize();
      // One initialize surrounds the whole base-class loop, so the per-path calls it makes run
      // nested inside this pair.
      return super.doGetHistory(asPaths, progress);
    } catch(VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      progressWrapper.done();
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected String doGetRepositoryPath( String sMixedPath) throws SourceControlException {
    log("getRepositoryPath", sMixedPath);
    try {
      // Relative input is resolved against the repository root first; toAbsolutePath throws for
      // null input, and the error is wrapped below.
      sMixedPath = toAbsolutePath(sMixedPath);
      VSSUtil.ole32CoInitialize();
      if (sMixedPath == null) {
        log(NULL_MESSAGE);
        return null;
      }
      // A string that is already a valid VSS path is returned unchanged, without checking that it
      // exists in the repository.
      if (VSSStringUtil.isValidVSSPath(sMixedPath)) {
        log(sMixedPath);
        return sMixedPath;
      }
      final File file = new File(sMixedPath);
      // Only an existing local file whose status reports it as controlled is mapped; missing or
      // uncontrolled files give null rather than an exception.
      if (file.exists() && getStatus(file).isControlled() ) {
          String sResult = VSSStringUtil.localToRepositoryPath(sMixedPath,
                             (VSSRepositoryProperties)getProperties(),
                             (VSSRepositoryCredentials)getCredentials());
        log(sResult);
        return sResult;
      }
      log(NULL_MESSAGE);
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
    return null;
  }

  @Override
  protected String doGetWorkingRevision(String sMixedPath) throws SourceControlException {
    log("getWorkingRevision", sMixedPath);
    VSSItem item = null;
    try {
      sMixedPath = toAbsolutePath(sMixedPath);
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sMixedPath,
                                 (VSSRepositoryProperties)getProperties(),
                                 (VSSRepositoryCredentials)getCredentials());
      // The working revision is the item's last version number as text, for example "7".
      String sResult = String.valueOf(item.getLastVersion());
      log(sResult);
      return sResult;
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.closeWrappedItem( item);
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Check if local resource is editable
   * @param sLocalPath path to file to be checked
   * @return true if resource is checked out from repository, false otherwise
   */
  @Override
  protected boolean doIsEditable( String sLocalPath) throws SourceControlException {
    boolean bCheckouted = false;
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sLocalPath,
                                 (VSSRepositoryProperties)getProperties(),
                                 (VSSRepositoryCredentials)getCredentials());
      // Editable here means checked out. Any VSSException from the lookup gives false instead of
      // propagating.
      bCheckouted = item.isCheckedOut();
    } catch( VSSException vsse) {
      wrapVSSException( vsse);
      bCheckouted = false;
    } finally {
      VSSUtil.closeWrappedItem( item);
      VSSUtil.ole32CoUnitialize();
    }
    log( "isEditable", sLocalPath, bCheckouted);
    return bCheckouted;
  }

  @Override
  protected boolean doIsControlled(String sMixedPath) {
    boolean bControlled = false;
    VSSItem item = null;
    try {
      sMixedPath = toAbsolutePath( sMixedPath);
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sMixedPath,
                                 (VSSRepositoryProperties)getProperties(),
                                 (VSSRepositoryCredentials)getCredentials());
      bControlled = true;
    } catch( VSSException vsse) {
      Logger.getLogger().warn(vsse.toString());
    } finally {
      VSSUtil.closeWrappedItem( item);
      VSSUtil.ole32CoUnitialize();
    }
    log("isControlled", sMixedPath, bControlled);
    return bControlled;
  }

  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor progress) throws SourceControlException,
               InterruptedException {
    // Files are processed in groups; one parent item is looked up per group and each child is then
    // resolved under that parent's repository spec.
    final FilesStatuses result = new FilesStatuses();
    ProgressWrapper progressWrapper = new ProgressWrapper(progress, this, 6, aFiles.length);
    try {
      VSSUtil.ole32CoInitialize();
      GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator(aFiles);
      while (fileGroupIterator.hasNext()) {
        File[] aRequestArray = fileGroupIterator.next();
        VSSItem parentItem = null;
        try {
          // Only the first file's parent is used, so every file in a group is treated as a child
          // of that directory. If the parent cannot be found, the whole group is marked
          // NOT_CONTROLLED without looking up its files.
          parentItem = VSSItem.getVSSItem( aRequestArray[0].getParent(), (VSSRepositoryProperties)getProperties(),
                                           (VSSRepositoryCredentials)getCredentials());
        } catch(VSSException e) {
          for ( File file : aRequestArray ) {
            result.addStatus(file, FileStatus.NOT_CONTROLLED);
          }
          continue;
        }
        try {
          // A COMException from getSpec is not caught per group; it reaches the outer handler and
          // fails the whole call.
          String sParentRepPath = parentItem.getItem().getSpec();
          final File[] files = aRequestArray;
          for ( File requestedFile : files ) {
            // Checked once per file, so cancellation stops the loop with InterruptedException
            // between files.
            progressWrapper.checkCancel();
            VSSItem examinedItem = null;
            try {
              examinedItem = VSSItem.getVSSItem( VSSStringUtil.getComplete( sParentRepPath, requestedFile.getName()),
                                                 (VSSRepositoryProperties)getProperties(),
                                                 (VSSRepositoryCredentials)getCredentials());
              // A file counts as modified only when it exists locally, is checked out and differs
              // from the repository; a file that is not checked out reports false even if its
              // content differs.
              boolean bModified = requestedFile.exists() && examinedItem.isCheckedOut() &&
                examinedItem.isDifferent( requestedFile.getAbsolutePath());
              String sWorkingRevision = String.valueOf(examinedItem.getLastVersion());
              result.addStatus(requestedFile, new FullFileStatus(true, bModified, sWorkingRevision));
            } catch(VSSException e) {
              result.addStatus(requestedFile, FileStatus.NOT_CONTROLLED);
            } finally {
              // Progress advances in finally, so files that turn out not controlled still count
              // toward the total.
              progressWrapper.worked(1);
              VSSUtil.closeWrappedItem( examinedItem);
            }
          }
        } finally {
          VSSUtil.closeWrappedItem(parentItem);
        }
      }
      return result;
    } catch( COMException come) {
      throw wrapComException( come);
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      progressWrapper.done();
      VSSUtil.ole32CoUnitialize();
    }
  }

  //---------------------------------------------------------------------------
  // complex commands
  //---------------------------------------------------------------------------

  /**
   * Get List of files below certain path in repository
   * @param sMixedPath path to local resource or to repository resource
   * @param bRecursive true if list should be recursive
   * @return  names of remote repository items
   * @exception SourceControlException
   */
  @Override
  protected String[] doListFiles(String sMixedPath, boolean bRecursive) throws SourceControlException
  {
     VSSFileListCommand listCmd = null;
     try {
      // The input may be a repository path or a local path; local paths are mapped through the
      // repository properties and credentials.
      sMixedPath = toAbsolutePath( sMixedPath);
      VSSUtil.ole32CoInitialize();
      String sRepoPath = null;
      if (VSSStringUtil.isValidVSSPath(sMixedPath)) {
        sRepoPath = sMixedPath;
      } else { 
        sRepoPath = VSSStringUtil.localToRepositoryPath( sMixedPath, (VSSRepositoryProperties)getProperties(),
                        (VSSRepositoryCredentials)getCredentials());
       }
       // The command is built with the shared server option and the recursion flag; the numeric
       // argument is passed unchanged.
       listCmd = new VSSFileListCommand(_serverOption, 4, bRecursive);
       listCmd.setRepositoryPath(sRepoPath);
       if(!listCmd.runOLECommand()){
         throw defaultException("VSSFileListCommand execution failed");
       }
       List fileList = listCmd.getFileList();
       // An empty listing returns UString.NO_LINES rather than a new empty array.
       if(fileList.size()==0){
        return UString.NO_LINES;
       }
       List<String> nameList = new ArrayList<String>(fileList.size());
       Iterator it = fileList.iterator();
       // Only the names of the listed VSSItem objects are returned, in the order the command
       // produced them.
       while (it.hasNext()){
         VSSItem item = (VSSItem)it.next();
         nameList.add( item.getName());
       }
      return nameList.toArray( new String[nameList.size()]);
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      if (listCmd!=null){
        // Results are cleared in finally, so they are dropped after a failed run as well as after
        // a successful one.
        listCmd.clearResults();
      }
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment) throws SourceControlException {
    // input parameters: sLocalPath is a local resource path
    // (sLocalPath can be a file or a directory)
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sLocalPath, (VSSRepositoryProperties)getProperties(),
                                 (VSSRepositoryCredentials)getCredentials());
      // The repository item is destroyed first; only then is a plain local file deleted. A local
      // directory is left on disk.
      item.getItem().Destroy();
      File file = new File(sLocalPath);
      if( file.isFile()){
        file.delete();
      }
    } catch ( COMException come ){
     throw wrapComException( come );
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
       VSSUtil.closeWrappedItem( item);
       VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doRevert( String sLocalPath) throws SourceControlException {
    log("revert", sLocalPath);
    VSSItem item = null;
    try {
      VSSUtil.ole32CoInitialize();
      item = VSSItem.getVSSItem( sLocalPath, (VSSRepositoryProperties)getProperties(),
                                 (VSSRepositoryCredentials)getCredentials());
      // Undo runs only for a checked-out item, so reverting an item that is not checked out does
      // nothing.
      if ( item.isCheckedOut()) {
        item.getItem().UndoCheckout( sLocalPath, 128);
      }
    } catch ( COMException come ){
     throw wrapComException( come );
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
       VSSUtil.closeWrappedItem( item);
       VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doUpdate( String sMixedPath, boolean bOverwriteLocalModifications)
    throws SourceControlException {
    try{
      sMixedPath = toAbsolutePath( sMixedPath);
      log("update", new Object[]{sMixedPath, toBoolean(bOverwriteLocalModifications) } );
      VSSUtil.ole32CoInitialize();
      // The get command works on the normalized path and passes the overwrite flag on to the shell
      // get.
      VSSGetCommand cmd = new VSSGetCommand(this, sMixedPath, true, bOverwriteLocalModifications);
      int errCode = cmd.executeCommand();
      // Codes 0 and 1 both count as success. Code 100 without overwriting is logged as a warning
      // and the method returns normally. Every other code, and 100 when overwriting, throws with
      // the command's stderr as the message.
      if( errCode == 0){
        return;
      }else if( errCode == 1){ // nothing to update
        return;
      }else if( errCode == 100 && !bOverwriteLocalModifications){
        Logger.getLogger().warn( cmd.getStdErr());
      } else {
        throw explainedException( cmd.getStdErr());
      }
    }catch( VSSException vsse ){
      throw wrapVSSException( vsse );
    } finally {
      VSSUtil.ole32CoUnitialize();
    }
  }

  @Override
  protected void doUpdateToStream(String sRepositoryPath, String sRevision, OutputStream out)
    throws SourceControlException {
    log("updateToStream", new Object[]{sRepositoryPath, sRevision, out.getClass().getName()});
    String sSrcPath = null;
    // -1 stays in place when no revision text is given and is passed as the version to fetch.
    int iRevision = -1;
    try {
      sRepositoryPath = toAbsolutePath( sRepositoryPath);
      if (!VSSStringUtil.isValidVSSPath( sRepositoryPath)) {
        throw defaultException("Illegal VSS path:" + sRepositoryPath);
      }
      sSrcPath = sRepositoryPath;
      // Numeric revision text is parsed, so "12" becomes 12. Non-numeric text such as "abc" is
      // caught below, logged, and the method returns without writing anything to out.
      if (UString.isNonEmpty(sRevision)) {
        iRevision = Integer.valueOf(sRevision);
      }
    } catch( NumberFormatException nfe) {
      Logger.getLogger().warn(nfe.getMessage());
      return;
    } catch(VSSException vsse) {
      // Path errors in this phase become a plain SourceControlException with the VSSException
      // message.
      throw defaultException(vsse.getMessage());
    }
    File localCache = null;
    final IParasoftServiceContext context = _preferences.getContext();
    try {
      // The version is fetched into a temporary file and then copied, and the finally block
      // deletes that file whether or not the copy succeeded.
      localCache = FileUtil.createTempFile(context, "vss", null);
      VSSUtil.ole32CoInitialize();
      VSSGetVersionCommand command = new VSSGetVersionCommand(_serverOption);
      command.setVersion(iRevision);
      command.setLocalFile(localCache);
      command.setRepositoryPath(sSrcPath);
      command.runOLECommand();
      // out is written but not closed here, so the caller keeps ownership of the stream.
      copyFileToStream( localCache, out);
      log("Stream size:"+ localCache.length());
    } catch (IOException e) {
      throw defaultException(e.getMessage());
    } catch( VSSException vsse) {
      throw wrapVSSException( vsse);
    } finally {
      VSSUtil.ole32CoUnitialize();
      if (localCache != null) {
        localCache.delete();
        localCache = null;
      }
    }
  }

  //---------------------------------------------------------------------------
  // private methods
  //---------------------------------------------------------------------------

  private static List parseDiffOutput( String sOutput)
  {
    // The output is split into lines, each trimmed, and VSSDiffParser turns the list into diff
    // items.
    final String[] splitOutput = UString.split(sOutput);
    List list = new ArrayList();
    for (String element : splitOutput) {
      list.add(element.trim());
    }
    List diffList = VSSDiffParser.parseDiffOutput(list);
    return diffList;
  }

  private List getVSSHistory( String sRepositoryPath, long date) throws VSSException
  {
    // A failed command is logged and yields an empty list rather than an exception; a null version
    // list is also turned into an empty list.
    VSSFileHistoryCommand command = new VSSFileHistoryCommand(_serverOption);
    command.setRepositoryPath(sRepositoryPath);
    if(!command.runOLECommand()){
      log("Getting history for "+sRepositoryPath+" failed");
      return new ArrayList();
    }
    List historyList = command.getVersionList();
    // A positive date keeps only versions at or after it. With 300000, 200000 and 100000 and date
    // 200000, the first two are returned.
    if (historyList!=null && date > 0){
      int counterAdded = 0;
      int counterTotal = 0; 
      List dateList = new ArrayList();
      Iterator it = historyList.iterator();
      while (it.hasNext()){
        VSSVersion version = (VSSVersion)it.next();
        counterTotal++;
        if (version.getDateInLong()>=date){
          dateList.add(version);
          counterAdded++;
        }
      }
      log("Getting "+counterAdded+" of "+counterTotal+" history items for "+sRepositoryPath+
             SourceControlDateUtil.formatDate( date ));
      return dateList;
    }
    if (historyList==null){
      historyList = new ArrayList();
    }
    log("Getting "+historyList.size()+" history items for "+sRepositoryPath);
    return historyList;
  }
  
  private HistoryTree getHistoryImpl( String sRepositoryPath, long date) throws VSSException
  {
    log( "getHistory", new Object[]{sRepositoryPath, new Date(date)});
    // Each VSSVersion becomes a Revision named by its version number, with its date, user and
    // comments, in the order the history list gives.
    List historyList = new ArrayList(100);
    List verList = getVSSHistory( sRepositoryPath, date);
    Iterator it = verList.iterator();
    while ( it.hasNext() ) {
      VSSVersion vItem = (VSSVersion)it.next();
      Revision revision = new Revision( String.valueOf(vItem.getVersion()), vItem.getDateInLong(), vItem.getUserName(), vItem.getComments());
      historyList.add( revision);
    }
    return new HistoryTree( historyList);
  }

  /**
   * Copies the whole file into out through a 16 KB buffer until read reports end of stream.
   */
  private static void copyFileToStream( File file, OutputStream out) throws IOException {
    int count = 0;
    byte[] buffer = new byte[16 * 1024];
    BufferedInputStream in = null;
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(file);
      in = new BufferedInputStream(fin);
      while (( count = in.read(buffer)) > 0) {
        out.write( buffer, 0, count);
      }
    } finally {
      // Each close failure is logged instead of thrown, so it cannot replace an exception from the
      // copy loop; out is left open.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Logger.getLogger().warn(e);
        }
      }
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException e) {
          Logger.getLogger().warn(e);
        }
      }
    }
  }
  
  //***************************************************************************
  // exception handling
  //***************************************************************************

  /**
   * Creates an {@link ExplainedSourceControlException} with given message
   * @param sMessage message to be logged.
   */
  private static ExplainedSourceControlException explainedException( String sMessage)
  {
    // Logs at error level and returns the exception; callers throw it themselves, as in "throw
    // explainedException(...)".
    Logger.getLogger().error( sMessage);
    return new ExplainedSourceControlException( sMessage);
  }

  /**
   * Creates a {@link SourceControlException} with given message
   * @param sMessage messae to be logged
   * @return new {@link SourceControlException} instance.
   */
  private static SourceControlException defaultException( String sMessage)
  {
    Logger.getLogger().error( sMessage);
    return new SourceControlException( sMessage);
  }

  /**
   * Logs at warn level. Explainable VSS errors keep their message and cause as an
   * ExplainedSourceControlException; the rest are wrapped in a plain SourceControlException.
   */
  private static SourceControlException wrapVSSException( VSSException e){
    Logger.getLogger().warn( e);
    if( e.isExplainable()){
      return new ExplainedSourceControlException( e.getMessage(), e);
    }
    return new SourceControlException( e);
  }

  private static SourceControlException wrapComException( COMException e){
    // The Jawin error text is logged, while the returned exception wraps the COMException itself.
    Logger.getLogger().error( VSSStringUtil.getJawinErrorMessage(e));
    return new SourceControlException( e);
  }


   /**
   * Takes an array of local resources and returns its subset without
   * the VSS bookkeeping files (vssver.scc, vssver2.scc).
   * @param aFiles table of local resources
   * @param progress progress monitor
   * @return subset of aFiles without VSS bookkeeping files
   */
  @Override
  protected File[] doExcludeIgnored( File[] aFiles, IProgressMonitor progress) throws SourceControlException,
      InterruptedException
  {
    // An empty input array is returned as the same instance.
    if (aFiles.length == 0) {
      return aFiles;
    }
    ProgressWrapper progressWrapper = new ProgressWrapper(progress, this, 4, aFiles.length);
    try {
     final Collection result = new ArrayList( aFiles.length);
     final File[] files = aFiles;
     for ( File file : files ) {
        progressWrapper.checkCancel();
        // Names are lowercased before comparison, so "VSSVER2.SCC" is filtered out as well as
        // "vssver2.scc".
        String sName = file.getName().toLowerCase();
          if (!("vssver.scc".equals(sName) || "vssver2.scc".equals(sName))) {
          result.add(file);
          // Progress advances only for the files kept.
          progressWrapper.worked(1);
        }
      }
      return (File[])result.toArray( new File[result.size()]);
    } finally {
      progressWrapper.done();
    }
  }

  //***********************************************************************************************
  // override methods from o.p.s.sc.AbstractSourceControl
  //***********************************************************************************************

  /**
   * reset repository cache and close VSS DTM connection.
   */
  @Override
  public void resetCache(){
    // Base caches are cleared first, then the shared database instance is closed;
    // createRemoteProject calls this after each attempt.
    super.resetCache();
    VSSDatabase.closeInstanceUnsafe();
  }

  /**
   * @param sMixedPath path to repo resource or to local resource 
   * @return the path itself if it is a VSS path or an absolute local path, otherwise the path resolved against repository root
   * @throws VSSException
   */
  private String toAbsolutePath(String sMixedPath) throws VSSException
  {
    // A null path raises a VSSException created with false as its second argument, which callers
    // here either wrap or log.
    if (sMixedPath==null){
      throw new VSSException("Null path argument",false);
    }
    
    // support for paths which are same as $/<path>  
    if( VSSStringUtil.isValidVSSPath( sMixedPath)){
      return sMixedPath;
    }
    
    // support for local paths
    if( new File( sMixedPath).isAbsolute()){
      return sMixedPath;
    }
    
    // support for resource which is given as a relative path against to repository root
    String sRepositoryPath = ((VSSRepositoryProperties)getProperties()).getRepositoryRoot();
    // The relative part is trimmed and backslashes become slashes. With root "$/", " src\a.txt"
    // gives "$/src/a.txt"; with root "$/proj" or "$/proj/", it gives "$/proj/src/a.txt".
    String sFixedMixedPath = sMixedPath.trim().replace( '\\', '/');
    if( "$/".equals( sRepositoryPath)){
      return "$/" + sFixedMixedPath;
    }
    if( sRepositoryPath.endsWith( "/")){
      return sRepositoryPath + sFixedMixedPath;
    }else{
      return sRepositoryPath + "/" + sFixedMixedPath;
    }
  }

}
