/*
 * Answers authorship questions for inputs that are IControlledAppFile, using the revision each
 * file records and the history of its repository path. An injected IScmService maps a file's
 * repository properties to a source control; until setScmService is called every lookup logs a
 * warning and finds no revision. File-level author, date and revision queries resolve one
 * revision, while the scope filters group files by source control, fetch histories in one batch
 * per control and test each file with an IFileAcceptor. Line-level and change queries return the
 * unknown author or empty results, and branch comparison is unsupported.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractAuthorshipComputer;
import com.ellelia.xtest.authorship.util.AuthorshipUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.IControlledAppFile;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IScmService}-based implementation.
 */
public class RemoteFileAuthorshipComputer extends AbstractAuthorshipComputer {

  /**
   * Null until setScmService is called; getSourceControl checks it on each call.
   */
  private IScmService _scmService = null;

  public RemoteFileAuthorshipComputer(IParasoftServiceContext srvContext){
    super(srvContext);
  }

  public void setScmService(IScmService service) {
    _scmService = service;
  }
  
  public String getKey() {
    return NAME;
  }

  public String getName() {
    return NAME;
  }

  public int getOrder() {
    return 100;
  }
  
  public String getDescription() {
    return NAME;
  }

  public boolean isDefaultEnabled() {
    return false;
  }

  public void resetCache() {
    // no-op 
  }

  /**
   * Changes are not computed from revisions here, so no line ever counts as changed and no file as
   * locally modified.
   */
  public int[] changedLines( ITestableInput file, long date ) throws AuthorshipComputerException {
    return IAuthorshipComputer.EMPTY_LINES;
  }

  public ITestableInput[] locallyModified( ITestableInput[] appFiles, IProgressMonitor mon )
    throws AuthorshipComputerException, InterruptedException {
    return NO_TESTABLES;
  }

  /**
   * Per-line authorship is not taken from a revision; every line, range and top-author query
   * reports the unknown-author name.
   */
  public String lastAuthor( ITestableInput file, int line ) throws AuthorshipComputerException {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  public String lastAuthor( ITestableInput ifile, int startLine, int endLine ) throws AuthorshipComputerException {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /**
   * Non-controlled inputs raise UnsupportedScopeOperationException. The revision's author is
   * returned as stored, and the default author stands in when no revision is found, including when
   * no source control could be resolved.
   */
  public String lastAuthor( ITestableInput ifile ) throws AuthorshipComputerException {
    if( !(ifile instanceof IControlledAppFile) ) {
      throw new UnsupportedScopeOperationException();
    }
    IControlledAppFile file = (IControlledAppFile)ifile;
    try{
      Revision revision = getRevision( file );
      return revision != null ? revision.getAuthor() : getDefaultAuthor();
    } catch( SourceControlException e ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException( sMsg, e, ifile );
    }
  }

  public String topAuthor( ITestableInput file, int startLine, int endLine ) throws AuthorshipComputerException {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /**
   * Returns -1 through getDate when no revision is found.
   */
  public long lastModified( ITestableInput ifile ) throws AuthorshipComputerException {
    if( !(ifile instanceof IControlledAppFile) ) {
      throw new UnsupportedScopeOperationException();
    }
    IControlledAppFile file = (IControlledAppFile)ifile;
    try {
      Revision revision = getRevision( file );
      return getDate( revision );
    } catch( SourceControlException e ) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingModDate;
      throw new AuthorshipComputerException( sMsg, e, ifile );
    }
  }

  /**
   * Keeps files whose recorded revision has an author in asAuthors; a missing revision rejects the
   * file, and a missing author is compared as the unknown-author name.
   */
  public Set<ITestableInput> modifiedBy( Set<ITestableInput> filesToCheck,
                                         Set<ITestableInput> unknown,
                                         final String[] asAuthors,
                                         final boolean bIgnoreCase,
                                         IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException {

    IFileAcceptor acceptor = new IFileAcceptor() {
      public boolean accept( ISourceControl scontrol, IControlledAppFile file, HistoryTree history )
        throws SourceControlException {
        Revision revision = history.getRevision( file.getRevision() );
        if( revision != null ) {
          final String sAuthor = getAuthor( revision );
          return AuthorshipUtil.containsAuthor( asAuthors, sAuthor, bIgnoreCase );
        }
        return false;
      }
    };

    return applyFilters( acceptor, filesToCheck, unknown, progress );
  }

  /**
   * Bounds are inclusive, and a negative endDate leaves the range open-ended. Example: with
   * startDate 100 and endDate -1, a revision dated 150 is accepted and one dated 90 is not. A file
   * whose revision is absent gets date -1, so it passes only when startDate is at most -1.
   */
  public Set<ITestableInput> modifiedBetween( Set<ITestableInput> filesToCheck,
                                              Set<ITestableInput> unknown,
                                              final long startDate,
                                              final long endDate,
                                              IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException {

    IFileAcceptor acceptor = new IFileAcceptor() {
      public boolean accept( ISourceControl scontrol, IControlledAppFile file, HistoryTree history )
        throws SourceControlException {
        Revision revision = history.getRevision( file.getRevision() );
        final long date = getDate( revision );
        if( date >= startDate && (endDate < 0 || date <= endDate) ) {
          return true;
        }
        return false;
      }
    };

    return applyFilters( acceptor, filesToCheck, unknown, progress );
  }

  public Set<ITestableInput> modifiedBetweenBranches( Set<ITestableInput> filesToCheck,
                                                      Set<ITestableInput> notApplicable,
                                                      String sBranchName,
                                                      IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException {
    throw new UnsupportedScopeOperationException();
  }

  /**
   * line is ignored; the answer describes the whole file's revision. A lookup failure is logged
   * rather than thrown, and then, as when no revision is found, the file's own revision name is
   * returned with date 0 and the default author.
   */
  public IAuthorshipComputer.RevisionInfo revision( ITestableInput ifile, int line ) throws AuthorshipComputerException {
    if( !(ifile instanceof IControlledAppFile) ) {
      throw new UnsupportedScopeOperationException();
    }
    IControlledAppFile file = (IControlledAppFile)ifile;
    try {
      Revision revision = getRevision( file );
      if( revision != null ) {
        return new IAuthorshipComputer.RevisionInfo( revision.getName(), revision.getDate(), revision.getAuthor() );
      }
    } catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }
    return new IAuthorshipComputer.RevisionInfo( file.getRevision(), 0, getDefaultAuthor() );
  }

  public boolean accept( ITestableInput file ) {
    return file instanceof IControlledAppFile;
  }

  /*
   * Lookup methods
   */

  protected ISourceControl getSourceControl( IControlledAppFile file ) {
    // Without a service no control can be found, so the warning and the null reach every lookup
    // that needs a control.
    if( _scmService == null ) {
      Logger.getLogger().warn( "Null IScmService." );
      return null;
    }
    IRepositoryProperties properties = file.getRepositoryProperties();
    return _scmService.getSourceControl( properties, true );
  }

  /**
   * Looks up the file's recorded revision name in the history of its repository path; null when no
   * source control is available or the tree lacks that revision.
   */
  private Revision getRevision( IControlledAppFile file ) throws SourceControlException {
    ISourceControl scontrol = getSourceControl( file );
    if( scontrol == null ) {
      return null;
    }
    HistoryTree history = scontrol.getHistory( file.getRepositoryPath() );
    return history.getRevision( file.getRevision() );
  }

  /*
   * Accepting filters
   */

  private Set<ITestableInput> applyFilters( IFileAcceptor acceptor,
                                            Set<ITestableInput> filesToCheck,
                                            Set<ITestableInput> unknown,
                                            IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException {

    // Files whose control cannot be resolved, or whose path has no history tree, are neither
    // accepted nor added to unknown. The first SourceControlException aborts the whole filter,
    // discarding matches found so far.
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    Map<ISourceControl, List<IControlledAppFile>> controlledMap = createSourceControlsMap( filesToCheck, unknown );

    for( Map.Entry<ISourceControl, List<IControlledAppFile>> entry : controlledMap.entrySet() ) {
      ISourceControl scontrol = entry.getKey();
      List<IControlledAppFile> files = entry.getValue();
      try {
        IRepositoryPath[] aRepositoryPaths = toRepositoryPaths( files );
        // One batch history request per source control instead of one per file.
        Map<IRepositoryPath, HistoryTree> history = scontrol.getHistory( aRepositoryPaths, progress );
        for( IControlledAppFile file : files ) {
          IRepositoryPath repositoryPath = file.getRepositoryPath();
          HistoryTree tree = history.get( repositoryPath );
          if( tree != null && acceptor.accept( scontrol, file, tree ) ) {
            accepted.add( file );
          }
        }
      } catch( SourceControlException e ) {
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileApplyingScopeFilters;
        throw new AuthorshipComputerException( sMsg, e, null );
      }
    }

    return accepted;
  }

  /**
   * Adds every input that is not an IControlledAppFile to the caller's unknown set, so that set is
   * changed in place.
   */
  private Map<ISourceControl, List<IControlledAppFile>> createSourceControlsMap( Collection<ITestableInput> filesToCheck,
                                                                                Set<ITestableInput> unknown ) {
    Map<ISourceControl, List<IControlledAppFile>> result = DefaultMap.defaultListMap();
    for( ITestableInput iAppFile : filesToCheck ) {
      if( !(iAppFile instanceof IControlledAppFile) ) {
        unknown.add( iAppFile );
      } else {
        IControlledAppFile file = (IControlledAppFile)iAppFile;
        ISourceControl scontrol = getSourceControl( file );
        if( scontrol != null ) {
          result.get( scontrol ).add( file );
        }
      }
    }
    return result;
  }

  /**
   * Paths come out in the same order as the files.
   */
  private static IRepositoryPath[] toRepositoryPaths( Collection<IControlledAppFile> filesToCheck ) {
    List<IRepositoryPath> paths = new ArrayList<IRepositoryPath>( filesToCheck.size() );
    for( IControlledAppFile file : filesToCheck ) {
      paths.add( file.getRepositoryPath() );
    }
    return paths.toArray( new IRepositoryPath[paths.size()] );
  }

  /*
   * Misc
   */

  private static String getAuthor( Revision revision ) {
    // Falls back to the unknown-author name when the revision or its author is null.
    String sAuthor = null;
    if( revision != null ) {
      sAuthor = revision.getAuthor();
    }
    return sAuthor != null ? sAuthor : AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /**
   * -1 marks a missing revision, so in modifiedBetween it fails any non-negative startDate.
   */
  private static long getDate( Revision revision ) {
    return revision != null ? revision.getDate() : -1;
  }

  /**
   * Serves as key, name and description alike.
   */
  private static final String NAME = "scope.controlled_app_file"; //$NON-NLS-1$
  private static final ITestableInput[] NO_TESTABLES = new ITestableInput[0];

  /**
   * Decides per file, given its source control and history tree, whether applyFilters keeps it.
   */
  private interface IFileAcceptor {

    public boolean accept( ISourceControl scontrol, IControlledAppFile file, HistoryTree history )
      throws SourceControlException;
  }

}
