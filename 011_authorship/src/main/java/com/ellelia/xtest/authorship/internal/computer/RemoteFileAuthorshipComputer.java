/*
 * Gives authorship data for inputs that implement IControlledAppFile, read from source control
 * history through the IScmService passed to setScmService. The single-file queries find the file's
 * source control, load the history for its repository path and look up the revision stored in the
 * file. modifiedBy and modifiedBetween group files by source control, load history once per group
 * and test each file with an IFileAcceptor. Line-level queries, changedLines and locallyModified
 * return fixed values. Until setScmService is called, no source control is found, so lookups fall
 * back to default values and the filters accept nothing.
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
 * Provides remote information for a file.
 */
public class RemoteFileAuthorshipComputer extends AbstractAuthorshipComputer {

  
  //---------------------------------------------------------------------------
  // Static
  //---------------------------------------------------------------------------

  // Name of computer as identification
  private static final String NAME = "scope.controlled_app_file"; //$NON-NLS-1$
  // Empty array of ITestableInput objects
  private static final ITestableInput[] NO_TESTABLES = new ITestableInput[0];

  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------

  private IScmService _scmService = null;
  
  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  // Creates the remote file computer
  public RemoteFileAuthorshipComputer(IParasoftServiceContext context) {
    super(context);
  }

  /**
   * Until this is called, getSourceControl returns null. lastAuthor(file) then gives the default
   * author, lastModified gives -1, and the filters neither accept a controlled file nor put it in
   * the unknown set.
   */
  public void setScmService(IScmService service)
  {
    _scmService = service;
  }
  
  //---------------------------------------------------------------------------
  // Basic service properties
  //---------------------------------------------------------------------------

  @Override
  public String getKey() {
    // The same constant is used as the key, the name and the description.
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

  @Override
  public boolean isDefaultEnabled() {
    return false;
  }

  /**
   * The computer keeps no history between calls, because each query loads it again, so there is
   * nothing to clear.
   */
  @Override
  public void resetCache() {
    // do nothing
  }

  //---------------------------------------------------------------------------
  // Implementation
  //---------------------------------------------------------------------------

  @Override
  public int[] changedLines(ITestableInput file, long date)
    throws AuthorshipComputerException
  {
    // The date is ignored and the shared empty constant is returned, so no line is ever reported
    // as changed.
    return IAuthorshipComputer.EMPTY_LINES;
  }
  
  @Override
  public ITestableInput[] locallyModified(ITestableInput[] appFiles, IProgressMonitor progress)
    throws AuthorshipComputerException, InterruptedException
  {
    // Returns the shared zero-length array for any input, so no file is reported as locally
    // modified.
    return NO_TESTABLES;
  }

  @Override
  public String lastAuthor(ITestableInput file, int line)
    throws AuthorshipComputerException 
  {
    // Per-line authorship is not taken from history here, so any line gives the unknown author
    // name.
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }
  
  @Override
  public String lastAuthor(ITestableInput ifile, int startLine, int endLine)
    throws AuthorshipComputerException 
  {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }
  
  @Override
  public String lastAuthor(ITestableInput ifile)
    throws AuthorshipComputerException
  {
    // A file that is not source-controlled has no revision to look up, so the call is refused
    // instead of returning a value.
    if(!(ifile instanceof IControlledAppFile)) {
      throw new UnsupportedScopeOperationException();
    }
    
    IControlledAppFile file = (IControlledAppFile)ifile;
    try {
      Revision revision = getRevision(file);
      // The revision is null when no IScmService is set or the history has no entry for the file's
      // stored revision, and the default author is used in both cases.
      return revision != null ? revision.getAuthor() : getDefaultAuthor();
    }
    catch(SourceControlException e) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      // The input is passed with the cause so that the failure can be traced to a file.
      throw new AuthorshipComputerException(sMsg, e, ifile);
    }
    
  }
  
  @Override
  public String topAuthor(ITestableInput file, int startLine, int endLine)
    throws AuthorshipComputerException
  {
    return AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  @Override
  public long lastModified(ITestableInput ifile)
    throws AuthorshipComputerException
  {
    if(!(ifile instanceof IControlledAppFile)) {
      throw new UnsupportedScopeOperationException();
    }
    
    IControlledAppFile file = (IControlledAppFile)ifile;
    try {
      Revision revision = getRevision(file);
      // getDate turns a missing revision into -1.
      return getDate(revision);
    }
    catch(SourceControlException e) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingModDate;
      throw new AuthorshipComputerException(sMsg, e, ifile);
    }
  }

  @Override
  public Set<ITestableInput> modifiedBy(Set<ITestableInput> filesToCheck, Set<ITestableInput> unknown, final String[] asAuthors,
    final boolean bIgnoreCase, IProgressMonitor progress)
    throws AuthorshipComputerException, InterruptedException
  {
    // Accepts a file only when its stored revision is present in the history and that revision's
    // author, or the unknown author name if it has none, matches one of asAuthors under
    // bIgnoreCase.
    IFileAcceptor acceptor = new IFileAcceptor() {
      @Override
      public boolean accept(ISourceControl scontrol, IControlledAppFile file, HistoryTree history)
        throws SourceControlException
      {
        Revision revision = history.getRevision(file.getRevision());
        if(revision != null) {
          String sAuthor = getAuthor(revision);
          if(AuthorshipUtil.containsAuthor(asAuthors, sAuthor, bIgnoreCase)) {
            return true;
          }
        }
        return false;
      }
    };
    return applyFilters(acceptor, filesToCheck, unknown, progress);
  }
  
  @Override
  public Set<ITestableInput> modifiedBetween(Set<ITestableInput> filesToCheck, Set<ITestableInput> unknown,
    final long startDate, final long endDate, IProgressMonitor progress)
    throws AuthorshipComputerException, InterruptedException
  {
    IFileAcceptor acceptor = new IFileAcceptor() {
      @Override
      public boolean accept(ISourceControl scontrol, IControlledAppFile file, HistoryTree history)
        throws SourceControlException
      {
        Revision revision = history.getRevision(file.getRevision());
        long date = getDate(revision);
        // Both ends are inclusive, and a negative endDate leaves the range open. For example, with
        // startDate 1000 and date 1500, endDate -1 accepts the file but endDate 1200 rejects it. A
        // missing revision gives -1, which fails whenever startDate is 0 or more.
        if(date >= startDate && (endDate < 0 || date <= endDate)) {
          return true;
        }
        return false;
      }
    };
    return applyFilters(acceptor, filesToCheck, unknown, progress);
  }

  @Override
  public Set<ITestableInput> modifiedBetweenBranches(Set<ITestableInput> filesToCheck, 
    Set<ITestableInput> notApplicable, String sBranchName, IProgressMonitor progress)
    throws AuthorshipComputerException, InterruptedException
  {
    // Comparing branches is not supported for any input.
    throw new UnsupportedScopeOperationException();
  }

  /**
   * The line argument is not used, because the revision is that of the whole file.
   */
  public RevisionInfo revision(ITestableInput ifile, int line)
    throws AuthorshipComputerException
  {
    if(!(ifile instanceof IControlledAppFile)) {
      throw new UnsupportedScopeOperationException();
    }
    
    IControlledAppFile file = (IControlledAppFile)ifile;
    try {
      Revision revision = getRevision(file);
      if(revision != null) {
        return new RevisionInfo(revision.getName(), revision.getDate(), revision.getAuthor());
      }
    }
    catch(SourceControlException e) {
      // fall back to the revision stored in the file
      Logger.getLogger().warn(e);
    }
    
    // Reached when no revision was found or the lookup failed. It uses the file's own stored
    // revision name, date 0 and the default author.
    return new RevisionInfo(file.getRevision(), 0, getDefaultAuthor());
  }

  //---------------------------------------------------------------------------

  public boolean accept(ITestableInput file)
  {
    return file instanceof IControlledAppFile;
  }
  
  //---------------------------------------------------------------------------
  // Private
  //---------------------------------------------------------------------------
  
  /**
   * Returns the ISourceControl object controlling the given IControlledAppFile object.
   */
  protected ISourceControl getSourceControl(IControlledAppFile file)
  {
    // With no service there is no source control, and a warning is logged on every call.
    if(_scmService == null) {
      Logger.getLogger().warn("Null IScmService.");
      return null;
    }
    IRepositoryProperties properties = file.getRepositoryProperties();
    return _scmService.getSourceControl(properties, true);
  }
  
  private Revision getRevision(IControlledAppFile file)
    throws SourceControlException
  {
    ISourceControl scontrol = getSourceControl(file);
    if(scontrol == null) {
      return null;
    }
    // History is loaded again on each single-file query.
    HistoryTree history = scontrol.getHistory(file.getRepositoryPath());
    return history.getRevision(file.getRevision());
  }
    
  private Set<ITestableInput> applyFilters(IFileAcceptor acceptor, Set<ITestableInput> filesToCheck, 
    Set<ITestableInput> unknown, IProgressMonitor progress)
    throws AuthorshipComputerException, InterruptedException 
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    // createSourceControlsMap also adds every input that is not an IControlledAppFile to unknown,
    // so the caller's set is changed.
    Map<ISourceControl, List<IControlledAppFile>> controlledMap = createSourceControlsMap(filesToCheck, unknown);
    for(Map.Entry<ISourceControl, List<IControlledAppFile>> entry : controlledMap.entrySet()) {
      ISourceControl scontrol = entry.getKey();
      List<IControlledAppFile> files = entry.getValue();
      try {
        IRepositoryPath[] aRepositoryPaths = toRepositoryPaths(files); 
        // Loads the history of all files that share a source control in one call, rather than one
        // call per file.
        Map<IRepositoryPath, HistoryTree> history = scontrol.getHistory(aRepositoryPaths, progress);
        for(IControlledAppFile file : files) {
          IRepositoryPath repositoryPath = file.getRepositoryPath();
          HistoryTree tree = history.get(repositoryPath);
          // A file whose path is missing from the returned history is neither accepted nor added
          // to unknown.
          if(tree != null && acceptor.accept(scontrol, file, tree)) {
            accepted.add(file);
          }
        }
      }
      catch(SourceControlException e) {
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileApplyingScopeFilters;
        // The first failure stops the whole filtering and drops the files accepted so far. No
        // single file is attached because the call covers many.
        throw new AuthorshipComputerException(sMsg, e, null);
      }
    }
    return accepted;
  }

  private Map<ISourceControl, List<IControlledAppFile>> createSourceControlsMap(Collection<ITestableInput> filesToCheck, 
    Set<ITestableInput> unknown)
  {
    // The add below relies on get returning a list even for a source control not seen before, so
    // files are grouped with no null check.
    DefaultMap map = DefaultMap.defaultListMap();
    for(ITestableInput iAppFile : filesToCheck) {
      if(!(iAppFile instanceof IControlledAppFile)) {
        unknown.add(iAppFile);
        continue;
      }
      IControlledAppFile file = (IControlledAppFile)iAppFile;
      ISourceControl scontrol = getSourceControl(file);
      // A controlled file with no source control, for example when no IScmService is set, is
      // skipped without being added to unknown.
      if(scontrol != null) {
        ((List<IControlledAppFile>)map.get(scontrol)).add(file);
      }
    }
    return map;
  }

  private static IRepositoryPath[] toRepositoryPaths(Collection<IControlledAppFile> filesToCheck)
  {
    // The paths keep the order of the input files.
    List<IRepositoryPath> paths = new ArrayList<IRepositoryPath>(filesToCheck.size());
    for(IControlledAppFile file : filesToCheck) {
      paths.add(file.getRepositoryPath());
    }
    return paths.toArray(new IRepositoryPath[paths.size()]);
  }

  //---------------------------------------------------------------------------

  private static String getAuthor(Revision revision)
  {
    String sAuthor = null;
    if(revision != null) {
      sAuthor = revision.getAuthor();
    }
    
    // A null revision and a revision with no author both give the unknown author name.
    return sAuthor != null ? sAuthor : AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  private static long getDate(Revision revision)
  {
    // -1 marks an unknown date.
    return revision != null ? revision.getDate() : -1;
  }
  
  //---------------------------------------------------------------------------

  private interface IFileAcceptor
  {
    /**
     * Tests one file against its loaded history. A SourceControlException thrown here is wrapped
     * by applyFilters.
     */
    boolean accept(ISourceControl scontrol, IControlledAppFile file, HistoryTree history)
      throws SourceControlException;
  }
  
}
