/*
 * Answers authorship queries by asking the enabled computers in the order the preferences list
 * them, and falls back to a default when none gives an answer. Single-file queries return the
 * first usable answer. Set queries instead pass each computer only the files the earlier computers
 * left unchecked. Failures go through logException, and handleProblems then reports either source
 * control problems or a scope problem. The preferences and the computer registry are created
 * lazily and kept for the life of this service, and AuthorshipPreferences reaches the same
 * registry back through getComputers.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractAuthorshipComputer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.problems.SourceControlSetupProblem;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Service that can determine authorship on a resource by querying the available computers.
 */
public class AuthorshipService implements IAuthorshipService, IDiagnosableService {

  /**
   * Context used to build preferences and the registry, and to report setup problems; fixed at
   * construction.
   */
  private final IParasoftServiceContext _context;
  /**
   * Both fields stay null until first use and are only assigned inside the synchronized getters
   * below.
   */
  private AuthorshipPreferences _preferences = null;
  private AuthorshipServiceComputers _computers = null;

  public AuthorshipService( IParasoftServiceContext context ) {
    _context = context;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // IAuthorshipService implementation.
  ////////////////////////////////////////////////////////////////////////////////

  @Override
  public IAuthorshipComputer[] getEnabledAuthorshipComputers() {
    // Only computers whose boolean key is enabled in the preference store, in registry order;
    // every query method below walks this list.
    return getPreferences().getEnabledComputers();
  }

  @Override
  public IAuthorshipComputer[] getAuthorshipComputers() {
    // Every registered computer, whatever the preference store says; preferences use this list to
    // register each computer's default.
    return getComputers().getAllComputers();
  }

  /**
   * @see IAuthorshipComputer#lastModified(ITestableInput)
   */
  @Override
  public long lastModified( ITestableInput file ) {
    // Counts computers that reported the operation as unsupported, so handleProblems can tell
    // whether every enabled computer declined.
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        // The first computer that doesn't throw wins, whatever value it returns, including 0;
        // later computers are never asked.
        return computer.lastModified( file );
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
      }
    }

    handleProblems( computers,
                    problemsFound,
                    nUnsupportedComputers,
                    Messages.AuthorshipService_LastModificationTime_UnsupportedOperation );

    //All computers failed or none returned valid results, fall back to querying the resource
    File iofile = AbstractAuthorshipComputer.toFileSafe( file );
    // The file system timestamp is the last resort; if the input can't be mapped to a java.io.File
    // the result is 0.
    return (iofile != null) ? iofile.lastModified() : 0;
  }

  /**
   * @see IAuthorshipComputer#changedLines(ITestableInput,long)
   */
  @Override
  public int[] changedLines( ITestableInput file, long date ) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        // As with lastModified, any returned array ends the search, even an empty one.
        return computer.changedLines( file, date );
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
      }
    }
    handleProblems( computers,
                    problemsFound,
                    nUnsupportedComputers,
                    Messages.AuthorshipService_ChangedLines_UnsupportedOperation );
    // Reached only when every enabled computer threw, or none is enabled.
    return IAuthorshipComputer.EMPTY_LINES;
  }

  /** 
   * @see IAuthorshipService#getDefaultAuthor()
   */
  @Override
  public String getDefaultAuthor() {
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        String sAuthor = computer.getDefaultAuthor();
        // A computer that answers null or the unknown-author name counts as having no answer, and
        // the next computer is tried.
        if( (sAuthor != null) && !UNKNOWN_AUTHOR.equals( sAuthor ) ) {
          return getMappedAuthor( sAuthor );
        }
      } catch( Exception exc ) {
        // Failures here are only logged; unlike the other queries, no setup problem is ever
        // reported for the default author.
        Logger.getLogger().warn( exc );
      }
    }
    return UNKNOWN_AUTHOR;
  }

  /** 
   * @see IAuthorshipService#lastAuthor(ITestableInput)
   */
  @Override
  public String lastAuthor( ITestableInput file ) {
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      String sAuthor = null;
      try {
        // Only AuthorshipComputerException is caught here, and it is reported straight to the
        // source control problems rather than gathered for handleProblems.
        sAuthor = computer.lastAuthor( file );
      } catch( AuthorshipComputerException ace ) {
        addSourceControlProblems( Arrays.asList( ace ) );
      }
      // A null answer, whether returned or caused by the exception, moves on to the next computer.
      if( sAuthor != null ) {
        return getMappedAuthor( sAuthor );
      }
    }
    return UNKNOWN_AUTHOR;
  }

  /**
   * @see IAuthorshipService#lastAuthor(com.ellelia.xtest.common.api.ITestableInput, int)
   */
  @Override
  public String lastAuthor( ITestableInput file, int line ) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        // Null means this computer has no author for the line, so the loop goes on without
        // counting a problem.
        String author = computer.lastAuthor( file, line );
        if( author != null ) {
          return getMappedAuthor( author );
        }
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        //Do nothing, try with the next computer
      }
    }
    handleProblems( computers, problemsFound, nUnsupportedComputers, Messages.AuthorshipService_LastAuthor_UnsupportedOperation );
    //All computers failed to provide a valid value, fall back to unknown author
    return UNKNOWN_AUTHOR;
  }

  /** 
   * @see IAuthorshipService#lastAuthor(com.ellelia.xtest.common.api.ITestableInput, int, int)
   */
  @Override
  public String lastAuthor( ITestableInput file, int startLine, int endLine ) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        // Same fallback chain as the single-line form, applied to the inclusive-or-exclusive range
        // the computers define.
        String author = computer.lastAuthor( file, startLine, endLine );
        if( author != null ) {
          return getMappedAuthor( author );
        }
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        //Do nothing, try with the next computer
      }
    }
    handleProblems( computers, problemsFound, nUnsupportedComputers, Messages.AuthorshipService_LastAuthor_UnsupportedOperation );

    //All computers failed to provide a valid value, fall back to unknown author
    return UNKNOWN_AUTHOR;
  }

  /** 
   * @see IAuthorshipService#topAuthor(com.ellelia.xtest.common.api.ITestableInput, int, int)
   */
  @Override
  public String topAuthor( ITestableInput file, int startLine, int endLine ) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      try {
        // The computer decides which author counts as top for the range; the service only maps the
        // name it returns.
        String author = computer.topAuthor( file, startLine, endLine );
        if( author != null ) {
          return getMappedAuthor( author );
        }
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        //Do nothing, try with the next computer
      }
    }
    handleProblems( computers, problemsFound, nUnsupportedComputers, Messages.AuthorshipService_TopAuthor_UnsupportedOperation );

    //All computers failed to provide a valid value, fall back to unknown author
    return UNKNOWN_AUTHOR;
  }

  /** 
   * @see IAuthorshipService#locallyModified(java.util.Set, IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> locallyModified( Set<ITestableInput> files, IProgressMonitor progress ) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    // Converted once, outside the loop, so each computer receives the same array.
    ITestableInput[] aAppFiles = files.toArray( new ITestableInput[ files.size() ] );
    for( IAuthorshipComputer computer : computers ) {

      try {
        ITestableInput[] aLocallyModified = computer.locallyModified( aAppFiles, progress );
        // Copies the computer's array into a fresh set; the first computer that doesn't throw
        // decides the whole result.
        Set<ITestableInput> result = new HashSet<ITestableInput>();
        result.addAll( Arrays.asList( aLocallyModified ) );
        return result;
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        //Do nothing, try with the next computer
      }
    }

    handleProblems( computers,
                    problemsFound,
                    nUnsupportedComputers,
                    Messages.AuthorshipService_LocallyModifiedFiles_UnsupportedOperation );

    //Return the whole set passed in, the files evaluated may include
    //files that were not modified but it's better to report that
    //than to include a set with no files.
    return files;
  }

  /** 
   * @see IAuthorshipService#lastModifiedBy(java.util.Set, String[], IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> lastModifiedBy( Set<ITestableInput> files, String[] asAuthors, IProgressMonitor progress ) {
    // Accumulates matches across computers, so a file accepted by any computer stays in the
    // result.
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    // Working copy, so the caller's set is never changed while later rounds narrow it down.
    Set<ITestableInput> filesToFilter = UCollection.createHashSet( files.size() );
    filesToFilter.addAll( files );

    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      Set<ITestableInput> filesNotChecked = new HashSet<ITestableInput>();
      try {
        // The computer returns the files it accepted and adds to filesNotChecked those it could
        // not judge; only those go on to the next computer.
        Set<ITestableInput> modifiedBy = computer.modifiedBy( filesToFilter,
                                                              filesNotChecked,
                                                              asAuthors,
                                                              isIgnoreCase(),
                                                              progress );
        accepted.addAll( modifiedBy );
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        // A failing computer is treated as having checked nothing, so its whole input goes on to
        // the next computer.
        filesNotChecked.addAll( filesToFilter );
      }

      //If no more files left to check, return the accepted resources
      if( filesNotChecked.isEmpty() ) {
        // Stops as soon as some computer has judged every remaining file; the computers after it
        // are not asked.
        break;
      }
      // Example: ten files; the first computer judges seven, so only the three left over reach the
      // second computer.
      filesToFilter = filesNotChecked;
    }
    // Called even after an early break; with no problems gathered it reports nothing.
    handleProblems( computers, problemsFound, nUnsupportedComputers, Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation );
    return accepted;
  }

  /**
   * @see IAuthorshipService#modifiedBetween(java.util.Set, long, long, IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> modifiedBetween( Set<ITestableInput> files, long startDate, long endDate, IProgressMonitor progress ) {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    Set<ITestableInput> filesToFilter = UCollection.createHashSet( files.size() );
    filesToFilter.addAll( files );

    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    // Each computer gets the files the previous ones could not check; if files are still
    // unchecked after the last computer, a scope problem is reported.
    for( int i = 0; i < computers.length; i++ ) {
      Set<ITestableInput> filesNotChecked = new HashSet<ITestableInput>();
      try {
        accepted.addAll( computers[ i ].modifiedBetween( filesToFilter, filesNotChecked, startDate, endDate, progress ) );
        // Files that even the last computer could not judge raise a scope problem naming all the
        // enabled computers' keys.
        if( !filesNotChecked.isEmpty() && i == computers.length - 1 ) {
          String sMsg = NLS.getFormatted( Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation,
                                          new Object[]{ toString( computers ) } );
          addScopeProblem( sMsg, 1 );
        }
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        // Same handover as in lastModifiedBy: a failing computer passes its whole input on.
        filesNotChecked.addAll( filesToFilter );
      }

      //If no more files left to check, return the accepted resources
      if( filesNotChecked.isEmpty() ) {
        break;
      }

      filesToFilter = filesNotChecked;
    }
    handleProblems( computers, problemsFound, nUnsupportedComputers, Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation );
    return accepted;
  }

  /**
   * @see IAuthorshipService#modifiedBetweenBranches(java.util.Set, java.lang.String, IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> modifiedBetweenBranches( Set<ITestableInput> files, String sBranchName, IProgressMonitor progress ) {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    Set<ITestableInput> filesToFilter = UCollection.createHashSet( files.size() );
    filesToFilter.addAll( files );

    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<AuthorshipComputerException>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for( IAuthorshipComputer computer : computers ) {
      Set<ITestableInput> filesNotChecked = new HashSet<ITestableInput>();
      try {
        // Same chain as lastModifiedBy, but each computer compares the files against the named
        // branch.
        accepted.addAll( computer.modifiedBetweenBranches( filesToFilter, filesNotChecked, sBranchName, progress ) );
      } catch( Exception exc ) {
        nUnsupportedComputers += logException( exc, problemsFound );
        filesNotChecked.addAll( filesToFilter );
      }

      //If no more files left to check, return the accepted resources
      if( filesNotChecked.isEmpty() ) {
        break;
      }

      filesToFilter = filesNotChecked;
    }
    handleProblems( computers,
                    problemsFound,
                    nUnsupportedComputers,
                    Messages.AuthorshipService_ModifiedFilesBetweenBranches_UnsupportedOperation );
    return accepted;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // IDiagnosableService implementation.
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * @see IDiagnosableService#getServiceSettings(IParasoftServiceContext)
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    // Diagnostics are built outside this class from this service instance.
    return AuthorshipServiceDiagnostics.getServiceSettings( this, context );
  }

  /**
   * @see IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext, VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, IDiagnosableService.VerbosityLevel level ) {
    // The verbosity level isn't passed on, so every level gets the same text.
    return AuthorshipServiceDiagnostics.getDiagnosticInfo( this );
  }

  /**
   * Lazily created once per service instance; synchronized so concurrent callers share one
   * preferences object.
   */
  public synchronized AuthorshipPreferences getPreferences() {
    if( _preferences == null ) {
      _preferences = new AuthorshipPreferences( _context );
    }
    return _preferences;
  }

  /**
   * Registry of all computers for this context; AuthorshipPreferences fetches it through this
   * getter, so both see the same instance.
   */
  public synchronized AuthorshipServiceComputers getComputers() {
    if( _computers == null ) {
      _computers = new AuthorshipServiceComputers( _context );
    }
    return _computers;
  }

  /**
   * Applies the configured author mapping; without an authors preferences service the name is
   * returned unchanged.
   */
  private String getMappedAuthor( String sAuthor ) {
    IAuthorsPreferences service = AuthorsPreferencesUtil.getAuthorsPreferences( _context );
    if( service == null ) {
      return sAuthor;
    }
    return service.getMappedAuthor( sAuthor );
  }

  /**
   * Defaults to case-sensitive author matching when no authors preferences service is available;
   * used only by lastModifiedBy.
   */
  private boolean isIgnoreCase() {
    IAuthorsPreferences service = AuthorsPreferencesUtil.getAuthorsPreferences( _context );
    if( service == null ) {
      return false;
    }
    return service.isIgnoreCase();
  }

  /**
   * Returns 1 only for UnsupportedScopeOperationException, which is also kept as a problem; other
   * AuthorshipComputerExceptions are kept without counting; any other exception is just logged.
   */
  private int logException( Exception exc, List<AuthorshipComputerException> problems ) {
    if( exc instanceof UnsupportedScopeOperationException ) {
      problems.add( (AuthorshipComputerException)exc );
      return 1;
    }
    if( exc instanceof AuthorshipComputerException ) {
      problems.add( (AuthorshipComputerException)exc );
    } else {
      Logger.getLogger().warn( exc );
    }
    return 0;
  }

  /**
   * Example: two enabled computers that both throw UnsupportedScopeOperationException without an
   * explained message give a count of 2, equal to the length, so one scope problem naming both is
   * raised; if one had answered instead, nothing is reported.
   */
  private void handleProblems( IAuthorshipComputer[] computers,
                               List<AuthorshipComputerException> problems,
                               int nUnsupportedComputers,
                               String sMessage ) {

    // Source control problems take priority: when at least one was reported, no scope problem is
    // added.
    if( !addSourceControlProblems( problems ) ) {
      if( nUnsupportedComputers == computers.length ) {
        // With no enabled computers, the count 0 equals the length 0, so the all-disabled message
        // is used instead.
        if( computers.length > 0 ) {
          addScopeProblem( NLS.getFormatted( sMessage, new Object[]{ toString( computers ) } ), 1 );
        } else {
          addScopeProblem( Messages.AuthorshipService_AllComputersDisabled, 1 );
        }
      }
    }
  }

  /**
   * Synchronized so concurrent queries report their problems one at a time.
   */
  private synchronized void addScopeProblem( String sMessage, int severity ) {
    ScopeProblem setupProblem = new ScopeProblem( sMessage, severity );
    SetupProblemsUtil.reportSetupProblem( setupProblem, _context );
  }

  /**
   * Returns true only if at least one exception had a non-blank explained message and was
   * reported; the rest are just logged.
   */
  private boolean addSourceControlProblems( List<AuthorshipComputerException> aces ) {
    boolean bResult = false;
    for( AuthorshipComputerException ace : aces ) {
      String sErrorMessage = SourceControlSetupProblem.getErrorMessage( ace );
      if( UString.isEmptyTrimmed( sErrorMessage ) ) {
        Logger.getLogger().warn( "No explained message for this exc:" + ace.getMessage() );
        continue;
      }
      bResult = true;
      SetupProblemsUtil.reportSourceControlProblem( ace, _context );
    }
    return bResult;
  }

  /**
   * Joins computer keys with ", " for problem messages; keys "a" and "b" give "a, b", and empty
   * keys are not appended.
   */
  private static String toString( IAuthorshipComputer[] computers ) {
    StringBuilder builder = new StringBuilder();
    for( IAuthorshipComputer computer : computers ) {
      if( builder.length() > 0 ) {
        builder.append( ", " ); //$NON-NLS-1$
      }
      String sKey = computer.getKey();
      if( !UString.isEmpty( sKey ) ) {
        builder.append( sKey );
      }
    }
    return builder.toString();
  }

  /**
   * Setup problem of type "Scope" whose only error is the message given; the second constructor
   * puts the input's name into the title.
   */
  private final static class ScopeProblem extends AbstractSetupProblem {
    private final String _message;

    private ScopeProblem( String message, int severity ) {
      super( _SCOPE_PROBLEM_TYPE, Messages.ScopeProblems, severity );
      _message = message;
    }

    private ScopeProblem( ITestableInput input, String message, int severity ) {
      super( _SCOPE_PROBLEM_TYPE, NLS.bind( Messages.ScopeProblemsInProject, input.getName() ), severity );
      _message = message;
    }

    @Override
    public String[] getErrors() {
      return new String[]{ _message };
    }

    private static final String _SCOPE_PROBLEM_TYPE = "Scope";
  }

  /**
   * Read once when the class loads and compared with equals, so computers must return exactly this
   * name to mean unknown.
   */
  private final static String UNKNOWN_AUTHOR = AuthorsPreferencesUtil.getUnknownAuthorName();
}
