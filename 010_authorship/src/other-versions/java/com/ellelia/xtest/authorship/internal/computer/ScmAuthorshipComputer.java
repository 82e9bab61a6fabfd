/*
 * Answers authorship questions (changed lines, last and top author, modification date, per-line
 * revision, and set filters by author, date range or branch difference) from the source control
 * system. Each single-file query first hands inputs the remote computer accepts to that delegate.
 * Otherwise it resolves an ISourceControl through the shared IScmService, requires the file to be
 * controlled, and delegates to ScmAuthorshipComputerUtil. Bulk queries sort the inputs and group
 * them per source control in createSourceControlsMap, splitting off remote and uncontrolled
 * inputs. applyFilters then fetches statuses and histories once per group and runs an
 * IFileAcceptor strategy. The constructor passes the service to the delegate, and resetCache
 * clears both.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractAuthorshipComputer;
import com.ellelia.xtest.authorship.util.AuthorshipUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computer for scope computations leveraging the source control system that
 * accepts any file under source control and that reject files not under source
 * control.
 */
public class ScmAuthorshipComputer extends AbstractAuthorshipComputer {

  /**
   * Delegate for inputs it accepts. Every single-file query asks it first, and the bulk filters
   * collect such inputs into a remote set and pass them to it afterwards.
   */
  private final RemoteFileAuthorshipComputer _controlledAppFileComputer;
  /**
   * Looked up from the service context. The code allows for null here: getSourceControl then
   * returns null, so single-file queries throw the no-repositories exception.
   */
  private final IScmService _scmService;

  public static final String COMPUTER_KEY = "scope.scontrol";
  private static final String FILE_NOT_CONTROLLED_MSG = "Cannot apply source control scope computer to not controlled file: ";

  public ScmAuthorshipComputer( IParasoftServiceContext context ) {
    // Builds its own remote computer, which then receives the same SCM service in the other
    // constructor.
    this( context, new RemoteFileAuthorshipComputer( context ) );
  }

  public ScmAuthorshipComputer( IParasoftServiceContext context, RemoteFileAuthorshipComputer computer ) {
    super( context );
    _controlledAppFileComputer = computer;
    _scmService = (IScmService)ServiceUtil.getService( IScmService.class, _context );
    // Shares one service instance with the delegate, so both work against the same caches that
    // resetCache clears.
    _controlledAppFileComputer.setScmService( _scmService );
  }

  /**
   * Clears the service caches only when a service was found; the delegate's cache is cleared in
   * every case.
   */
  public void resetCache() {
    if( _scmService != null ) {
      _scmService.resetCaches();
    }
    _controlledAppFileComputer.resetCache();
  }

  @Override
  public String getKey() {
    return COMPUTER_KEY;
  }

  @Override
  public String getName() {
    return Messages.ScmScopeComputer_Name;
  }

  public boolean isDefaultEnabled() {
    return false;
  }

  @Override
  public String getDescription() {
    return Messages.ScmScopeComputer_ToolTip;
  }

  @Override
  public int[] changedLines( ITestableInput ifile, long date ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.changedLines( ifile, date );
    }
    File file = toFile( ifile );
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    final String sPath = file.getAbsolutePath();
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        throw new UnsupportedScopeOperationException();
      }
      // java.io.File reports 0 when the timestamp is unknown or the file is missing. Only a
      // positive timestamp earlier than the date short-cuts the query. Example: date 1000 and
      // lastModified 900 return EMPTY_LINES without asking source control, while lastModified 0
      // still goes to the SCM query.
      long lastModified = file.lastModified();
      if( lastModified > 0 && lastModified < date ) {
        return IAuthorshipComputer.EMPTY_LINES;
      }
      // Otherwise the helper works out the changed lines from the repository data for the absolute
      // path.
      return ScmAuthorshipComputerUtil.changedLines( sc, sPath, date );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingChangedLines;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
  }

  @Override
  public ITestableInput[] locallyModified( ITestableInput[] aAppFiles, IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    List<ITestableInput> modified = new ArrayList<ITestableInput>();
    List<ITestableInput> remote = new ArrayList<ITestableInput>();
    Map<ISourceControl,List<ITestableInput>> map = createSourceControlsMap( aAppFiles, modified, remote, null, progress );
    for( Map.Entry<ISourceControl,List<ITestableInput>> entry : map.entrySet() ) {
      ISourceControl sourceControl = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      try {
        File[] aFiles = toFilesArray( files );
        // One batch status request per source control instead of one per file.
        FilesStatuses statuses = sourceControl.getStatus( aFiles, progress );
        for( ITestableInput file : files ) {
          IFileStatus status = statuses.getStatus( toFile( file ) );
          if( status == null || !status.isControlled() || status.isModified() ) {
            modified.add( file );
          }
        }
      }
      catch( SourceControlException sce ) {
        // Each group holds at least one input, since a list only gets an entry when an input is
        // added, so the first input is attached to the exception.
        ITestableInput appFile = files.get( 0 );
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingChangedLines;
        throw new AuthorshipComputerException( sMsg, sce, appFile );
      }
    }
    return modified.toArray( new ITestableInput[modified.size()] );
  }

  @Override
  public String lastAuthor( ITestableInput ifile, int line ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.lastAuthor( ifile, line );
    }
    File file = toFile( ifile );
    if( file.isDirectory() ) {
      return "";
    }
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        // Falls back to the whole-file author, which for an uncontrolled file goes on to throw
        // UnsupportedScopeOperationException.
        return lastAuthor( ifile );
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.getLastAuthor( sc, sPath, line );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
    catch( Exception exc ) {
      Logger.getLogger().warn( exc );
      return lastAuthor( ifile );
    }
  }

  @Override
  public String lastAuthor( ITestableInput ifile, int startLine, int endLine ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.lastAuthor( ifile, startLine, endLine );
    }
    File file = toFile( ifile );
    if( file.isDirectory() ) {
      return "";
    }
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        return lastAuthor( ifile );
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.getLastAuthor( sc, sPath, startLine, endLine );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
    catch( Exception exc ) {
      Logger.getLogger().warn( exc );
      return lastAuthor( ifile );
    }
  }

  @Override
  public String lastAuthor( ITestableInput ifile ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.lastAuthor( ifile );
    }
    File file = toFile( ifile );
    if( file.isDirectory() ) {
      return "";
    }
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        throw new UnsupportedScopeOperationException();
      }
      // The helper takes the File itself here, while the line-based helpers take the absolute
      // path.
      return ScmAuthorshipComputerUtil.getLastAuthor( sc, file );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
  }

  @Override
  public String topAuthor( ITestableInput ifile, int startLine, int endLine ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.topAuthor( ifile, startLine, endLine );
    }
    File file = toFile( ifile );
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        return lastAuthor( ifile );
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.getTopAuthor( sc, sPath, startLine, endLine );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
    catch( Exception exc ) {
      Logger.getLogger().warn( exc );
      return lastAuthor( ifile );
    }
  }

  @Override
  public Set<ITestableInput> modifiedBy( Set<ITestableInput> filesToCheck,
                                         Set<ITestableInput> unknown,
                                         final String[] asAuthors,
                                         final boolean bIgnoreCase,
                                         IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    IFileAcceptor acceptor = new IFileAcceptor() {

      // No file is skipped before the status query for author filtering.
      public boolean exclude( File file ) {
        return false;
      }

      public boolean acceptLocallyModified( File file ) {
        // A local modification counts as made by the configured user, so the match depends on that
        // preference, not on repository data.
        String sUserName = GeneralPreferences.get( _context ).getUserName();
        return AuthorshipUtil.containsAuthor( asAuthors, sUserName, bIgnoreCase );
      }

      public boolean accept( ISourceControl scontrol, File file, HistoryTree history, IFileStatus status )
        throws SourceControlException
      {
        return isModifiedBy( scontrol, file.getAbsolutePath(), history, status, asAuthors, bIgnoreCase );
      }
    };
    Set<ITestableInput> remote = new HashSet<ITestableInput>();
    // applyFilters fills unknown with inputs it cannot judge and remote with inputs for the
    // delegate. It must run before the delegate call, which reads remote.
    Set<ITestableInput> result = applyFilters( acceptor, filesToCheck, unknown, remote, progress );
    result.addAll( _controlledAppFileComputer.modifiedBy( remote, unknown, asAuthors, bIgnoreCase, progress ) );
    return result;
  }

  private static boolean isModifiedBy( ISourceControl sourceControl, String sPath, HistoryTree history,
                                       IFileStatus status, String[] asAuthors, boolean bIgnoreCase )
    throws SourceControlException
  {
    // Only the first entry of the working history is compared. An empty history is logged and
    // counts as not modified by the authors.
    List<Revision> revList = ScmAuthorshipComputerUtil.getWorkingHistory( sourceControl, sPath, history, status );
    if( revList.isEmpty() ) {
      Logger.getLogger().warn( "Empty working history for path: " + sPath );
      return false;
    }
    Revision lastRevision = revList.get( 0 );
    String sLastAuthor = lastRevision.getAuthor();
    if( AuthorshipUtil.containsAuthor( asAuthors, sLastAuthor, bIgnoreCase ) ) {
      return true;
    }
    return false;
  }

  @Override
  public long lastModified( ITestableInput ifile ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.lastModified( ifile );
    }
    File file = toFile( ifile );
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        throw new UnsupportedScopeOperationException();
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.lastModified( sc, sPath );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingModDate;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
  }

  @Override
  public Set<ITestableInput> modifiedBetween( Set<ITestableInput> filesToCheck,
                                              Set<ITestableInput> unknown,
                                              final long startDate,
                                              final long endDate,
                                              IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    IFileAcceptor acceptor = new IFileAcceptor() {

      public boolean exclude( File file ) {
        // Example with startDate 100: lastModified 50 excludes the file, and lastModified 0
        // (unknown) keeps it.
        long lastModified = file.lastModified();
        if( lastModified > 0 && lastModified < startDate ) {
          return true;
        }
        return false;
      }

      public boolean acceptLocallyModified( File file ) {
        // A modified file inside the range is accepted from its disk timestamp alone. Example with
        // range 100 to 200: lastModified 150 is accepted. A timestamp of 250 is not rejected here;
        // applyFilters then moves the file to the history check.
        return isInRange( file, startDate, endDate );
      }

      public boolean accept( ISourceControl scontrol, File file, HistoryTree history, IFileStatus status )
        throws SourceControlException
      {
        return isModifiedBetween( scontrol, file.getAbsolutePath(), history, status, startDate, endDate );
      }
    };
    Set<ITestableInput> remote = new HashSet<ITestableInput>();
    Set<ITestableInput> result = applyFilters( acceptor, filesToCheck, unknown, remote, progress );
    result.addAll( _controlledAppFileComputer.modifiedBetween( remote, unknown, startDate, endDate, progress ) );
    return result;
  }

  private static boolean isModifiedBetween( ISourceControl sourceControl, String sPath, HistoryTree history,
                                            IFileStatus status, long startDate, long endDate )
    throws SourceControlException
  {
    // An empty working history is logged and counts as not in range.
    List<Revision> revList = ScmAuthorshipComputerUtil.getWorkingHistory( sourceControl, sPath, history, status );
    if( revList.isEmpty() ) {
      Logger.getLogger().warn( "Empty working history for path: " + sPath );
      return false;
    }
    // A single revision inside the range is enough. Example with range 100 to 200: revisions dated
    // 50 and 180 give true because of 180. Both ends are inclusive.
    for( Revision revision : revList ) {
      if( revision.getDate() >= startDate && isOlder( endDate, revision ) ) {
        return true;
      }
    }
    return false;
  }

  private static boolean isOlder( long endDate, Revision revision ) {
    // A negative endDate means no upper limit, so -1 accepts a revision of any date.
    return endDate < 0 ? true : revision.getDate() <= endDate;
  }

  @Override
  public Set<ITestableInput> modifiedBetweenBranches( Set<ITestableInput> filesToCheck,
                                                      Set<ITestableInput> unknown,
                                                      String sTargetBranch,
                                                      IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    Set<ITestableInput> remote = new HashSet<ITestableInput>();
    Map<ISourceControl,List<ITestableInput>> controlledMap = createSourceControlsMap( filesToCheck, unknown, remote, null, progress );
    for( Map.Entry<ISourceControl,List<ITestableInput>> entry : controlledMap.entrySet() ) {
      ISourceControl scontrol = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      if( !(scontrol instanceof ISourceControl2) ) {
        String message = NLS.getFormatted( Messages.ScmAuthorshipComputer_DiffBetweenBranchesNotSupported,
                                           scontrol.getRepositoryDescription().getVendorId() );
        throw new AuthorshipComputerException( message, new Exception(), files.get( 0 ) );
      }
      ISourceControl2 scontrol2 = (ISourceControl2)scontrol;
      // Grouping per container keeps the compareWithBranch calls to one per directory rather than
      // one per file.
      Map<File,List<ITestableInput>> projectFilesMap = ScmAuthorshipComputerUtil.groupByContainer( files );
      for( Map.Entry<File,List<ITestableInput>> fentry : projectFilesMap.entrySet() ) {
        File dir = fentry.getKey();
        List<ITestableInput> projectFiles = fentry.getValue();
        try {
          List<Change> changes = scontrol2.compareWithBranch( dir, sTargetBranch, progress );
          // Matching uses File.equals on the changes' local files, which compares abstract
          // pathnames, so the reported local file must match the form returned by toFile.
          Set<File> changedFiles = getLocalFiles( changes );
          for( ITestableInput projFile : projectFiles ) {
            File file = toFile( projFile );
            if( changedFiles.contains( file ) ) {
              accepted.add( projFile );
            }
          }
        }
        catch( SourceControlException sce ) {
          String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingDiffBetweenBranches;
          throw new AuthorshipComputerException( sMsg, sce, files.get( 0 ) );
        }
      }
    }
    return accepted;
  }

  @Override
  public IAuthorshipComputer.RevisionInfo revision( ITestableInput ifile, int line ) throws AuthorshipComputerException {
    if( _controlledAppFileComputer.accept( ifile ) ) {
      return _controlledAppFileComputer.revision( ifile, line );
    }
    File file = toFile( ifile );
    ISourceControl sc = getSourceControl( ifile );
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException( ifile );
    }
    try {
      if( !sc.getStatus( file ).isControlled() ) {
        Logger.getLogger().warn( FILE_NOT_CONTROLLED_MSG + file.getName() );
        throw new UnsupportedScopeOperationException();
      }
      FileAnnotations annots = sc.getAnnotations( file );
      // When the annotations are not yet merged with the working copy, the local diff is applied
      // first, before the line is looked up.
      if( !annots.isMergedWithLocalDiffs() ) {
        List<Difference> diffs = sc.diff( file );
        annots.applyLocalDifferences( diffs );
      }
      FileAnnotations.AnnotationLine annotLine = annots.getAnnotationForLine( line );
      return new IAuthorshipComputer.RevisionInfo( annotLine.getRevision(), annotLine.getDate(), annotLine.getAuthor() );
    }
    catch( SourceControlException sce ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingRevision;
      throw new AuthorshipComputerException( sMsg, sce, ifile );
    }
  }

  /**
   * Returns null when there is no SCM service or the input has no local file; callers treat null
   * as no repository matched. The lookup uses the file's parent directory, or the file itself when
   * it has no parent. A missing project directory falls back to that parent.
   */
  protected ISourceControl getSourceControl( ITestableInput input ) throws AuthorshipComputerException {
    if( _scmService == null ) {
      return null;
    }
    File file = toFileSafe( input );
    if( file == null ) {
      return null;
    }
    File dir = file.getParentFile();
    File projectDir = TestableInputUtil.getProjectDir( input );
    if( projectDir == null ) {
      projectDir = file.getParentFile();
    }
    try {
      ISourceControl scontrol;
      if( dir != null ) {
        scontrol = _scmService.getSourceControl( dir, projectDir, true );
      }
      else {
        scontrol = _scmService.getSourceControl( file, projectDir, true );
      }
      return scontrol;
    }
    catch( SourceControlException sce ) {
      // The project directory can still be null when the file has no parent, so the message then
      // uses an empty project name.
      String sProjName = projectDir != null ? projectDir.getName() : "";
      String sMessage = NLS.getFormatted( Messages.ScmAuthorshipComputer_NoRepositoriesMatchedToProject, sProjName );
      throw new AuthorshipComputerException( sMessage, sce, input );
    }
  }

  /**
   * Builds the exception used when no source control matches. The explanation names the project
   * when one is known, and otherwise uses the generic no-repositories message.
   */
  private static UnsupportedScopeOperationException createNoRepositoriesMatchedToProjectException( ITestableInput ifile ) {
    File projectDir = TestableInputUtil.getProjectDir( ifile );
    String sMessage = projectDir != null
                                        ? NLS.getFormatted( Messages.ScmAuthorshipComputer_NoRepositoriesMatchedToProject, projectDir.getName() )
                                        : Messages.ScmAuthorshipComputer_NoRepositoriesMatched;
    ExplainedSourceControlException explanation = new ExplainedSourceControlException( sMessage );
    return new UnsupportedScopeOperationException( "No source control matched for " + ifile.getName(), explanation, ifile );
  }

  private Set<ITestableInput> applyFilters( IFileAcceptor acceptor,
                                            Set<ITestableInput> filesToCheck,
                                            Set<ITestableInput> uncontrolled,
                                            Set<ITestableInput> remote,
                                            IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    Map<ISourceControl,List<ITestableInput>> map = createSourceControlsMap( filesToCheck, uncontrolled, remote, acceptor, progress );
    for( Map.Entry<ISourceControl,List<ITestableInput>> entry : map.entrySet() ) {
      ISourceControl sourceControl = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      File[] aFilesToCheck = toFilesArray( files );
      try {
        FilesStatuses statuses = sourceControl.getStatus( aFilesToCheck, progress );
        List<File> controlledFiles = new ArrayList<File>( files.size() );
        List<ITestableInput> unmodified = new ArrayList<ITestableInput>( files.size() );
        for( ITestableInput appFile : files ) {
          File file = toFile( appFile );
          IFileStatus status = statuses.getStatus( file );
          if( status != null && status.isControlled() ) {
            controlledFiles.add( file );
            // A modified file the acceptor rejects locally is not discarded; it joins the history
            // check below.
            if( status.isModified() && acceptor.acceptLocallyModified( file ) ) {
              accepted.add( appFile );
            }
            else {
              unmodified.add( appFile );
            }
          }
          else {
            uncontrolled.add( appFile );
          }
        }
        File[] aControlledFiles = controlledFiles.toArray( new File[controlledFiles.size()] );
        // History is fetched for all controlled files, including those already accepted, in a
        // single call.
        Map<File,HistoryTree> history = sourceControl.getHistory( aControlledFiles, progress );
        for( ITestableInput appFile : unmodified ) {
          File file = toFile( appFile );
          HistoryTree tree = history.get( file );
          // A controlled file with no history tree cannot be judged, so it is reported as unknown
          // rather than rejected.
          if( tree == null ) {
            uncontrolled.add( appFile );
          }
          else {
            IFileStatus status = statuses.getStatus( file );
            if( acceptor.accept( sourceControl, file, tree, status ) ) {
              accepted.add( appFile );
            }
          }
        }
      }
      catch( SourceControlException sce ) {
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileApplyingScopeFilters;
        // The exception carries the first input of the failing group; any files accepted from
        // earlier groups are lost with it.
        throw new AuthorshipComputerException( sMsg, sce, files.get( 0 ) );
      }
    }
    return accepted;
  }

  private Map<ISourceControl,List<ITestableInput>> createSourceControlsMap( Set<ITestableInput> files,
                                                                            Collection<ITestableInput> uncontrolled,
                                                                            Collection<ITestableInput> remote,
                                                                            IFileAcceptor acceptor,
                                                                            IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    // Copies the set into an array so the array overload can sort it.
    ITestableInput[] aFiles = files.toArray( new ITestableInput[files.size()] );
    return createSourceControlsMap( aFiles, uncontrolled, remote, acceptor, progress );
  }

  private Map<ISourceControl,List<ITestableInput>> createSourceControlsMap( ITestableInput[] files,
                                                                            Collection<ITestableInput> uncontrolled,
                                                                            Collection<ITestableInput> remote,
                                                                            IFileAcceptor acceptor,
                                                                            IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    sort( files );
    // Relies on get creating an empty list for a new key, since the result of get is used without
    // a null check.
    Map<ISourceControl,List<ITestableInput>> result = DefaultMap.defaultListMap();
    for( ITestableInput file : files ) {
      checkCancelled( progress );
      if( _controlledAppFileComputer.accept( file ) ) {
        remote.add( file );
      }
      else {
        ISourceControl sourceControl = getSourceControl( file );
        if( sourceControl == null ) {
          uncontrolled.add( file );
        }
        else {
          File localFile = toFileSafe( file );
          if( localFile != null && (acceptor == null || !acceptor.exclude( localFile )) ) {
            result.get( sourceControl ).add( file );
          }
        }
      }
    }
    return result;
  }

  /**
   * Turns a cancelled monitor into InterruptedException. A null monitor never cancels.
   */
  private static void checkCancelled( IProgressMonitor progress ) throws InterruptedException {
    if( progress != null && progress.isCanceled() ) {
      throw new InterruptedException();
    }
  }

  /**
   * Checks the disk timestamp against the inclusive range. Example: range 100 to 200, timestamp
   * 200 gives true and 201 gives false. An endDate of -1 accepts any timestamp from 100 up.
   */
  private static boolean isInRange( File file, long startDate, long endDate ) {
    long dateToCheck = file.lastModified();
    if( dateToCheck >= startDate && (endDate < 0 || dateToCheck <= endDate) ) {
      return true;
    }
    return false;
  }

  /**
   * Keeps the list order, so element i of the array belongs to input i.
   */
  private static File[] toFilesArray( List<ITestableInput> files ) throws AuthorshipComputerException {
    File[] aFiles = new File[files.size()];
    for( int i = 0; i < aFiles.length; i++ ) {
      aFiles[i] = toFile( files.get( i ) );
    }
    return aFiles;
  }

  /**
   * Inputs with no local file sort first. When both are null, they compare as equal.
   */
  private static void sort( ITestableInput[] aAppFiles ) {
    Arrays.sort( aAppFiles, new Comparator<ITestableInput>() {

      public int compare( ITestableInput input1, ITestableInput input2 ) {
        File file1 = toFileSafe( input1 );
        File file2 = toFileSafe( input2 );
        if( file1 == null ) {
          return file2 == null ? 0 : -1;
        }
        else if( file2 == null ) {
          return 1;
        }
        else {
          // String.compareTo orders the paths by character, so the order is case-sensitive.
          return file1.getAbsolutePath().compareTo( file2.getAbsolutePath() );
        }
      }
    } );
  }

  /**
   * Changes without a local file are logged and left out, so they can never match an input.
   */
  private static Set<File> getLocalFiles( List<Change> changes ) {
    Set<File> result = new HashSet<File>();
    for( Change change : changes ) {
      File localFile = change.getLocalFile();
      if( localFile != null ) {
        result.add( localFile );
      }
      else {
        Logger.getLogger().warn( "Unknown local file for change: " + change );
      }
    }
    return result;
  }

  /**
   * Strategy hooks used in this order: exclude while grouping, acceptLocallyModified after the
   * status query for modified files, and accept with the history tree for the rest.
   */
  private static interface IFileAcceptor {

    /**
     * Returning true drops the file before any repository query.
     */
    boolean exclude( File file );

    /**
     * Decides a controlled, locally modified file without looking at history; false sends it on to
     * accept.
     */
    boolean acceptLocallyModified( File file );

    /**
     * Judges a controlled file from its history tree and status; repository errors propagate to
     * applyFilters.
     */
    boolean accept( ISourceControl sourceControl, File file, HistoryTree tree, IFileStatus status )
      throws SourceControlException;
  }
}
