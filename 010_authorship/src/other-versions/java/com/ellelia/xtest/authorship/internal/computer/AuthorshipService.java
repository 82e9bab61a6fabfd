/*
 * Routes authorship queries to the enabled authorship computers from lazily created preferences,
 * in their configured order. These queries cover modification time, changed lines, authors, and
 * filtering files by author, date, branch or local change. Single-answer queries return the first
 * result a computer gives without throwing. Set queries give each computer only the files earlier
 * ones left unchecked and merge what all of them accept. Explained source-control exceptions
 * become source-control problems; otherwise, when every enabled computer refused the operation or
 * none is enabled, a generic scope problem is reported, and author names pass through the
 * authors-preferences mapping.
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
 * Basic functionality for authorship services.
 *
 */
public class AuthorshipService implements IAuthorshipService, IDiagnosableService {
  /**
   * Used to build preferences and computers, to look up authors preferences and to report setup
   * problems.
   */
  private final IParasoftServiceContext _context;
  /**
   * Null until the first getPreferences call, then reused for the life of the service.
   */
  private AuthorshipPreferences _preferences = null;
  /**
   * Created on the first getComputers call; only getAuthorshipComputers uses it, while every query
   * works on the enabled list from preferences.
   */
  private AuthorshipServiceComputers _computers = null;

  public AuthorshipService(IParasoftServiceContext context) {
    _context = context;
  }

  @Override
  public IAuthorshipComputer[] getEnabledAuthorshipComputers() {
    // The enabled list comes from preferences, whereas getAuthorshipComputers returns every
    // computer from the separate repository.
    return getPreferences().getEnabledComputers();
  }

  @Override
  public IAuthorshipComputer[] getAuthorshipComputers() {
    return getComputers().getAllComputers();
  }

  /**
   * Returns the first time a computer computes without throwing. If none does, it falls back to
   * the file system's modification time of the file, or 0 when the input maps to no file, after
   * reporting problems as below.
   */
  @Override
  public long lastModified(ITestableInput file) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for (IAuthorshipComputer computer : computers) {
      try {
        // A successful answer ends the search, so later computers are consulted only after an
        // exception.
        return computer.lastModified(file);
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception e) {
        Logger.getLogger().warn(e);
      }
    }
    // addSourceControlProblems is the left operand, so explained errors are always reported first.
    // Example: two computers both unsupported with no explained message give 2 == 2 and a problem
    // naming both keys; with no enabled computers 0 == 0 and the disabled message is used.
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg =
            NLS.getFormatted(Messages.AuthorshipService_LastModificationTime_UnsupportedOperation,
                toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }
    // Reached only when no computer answered; toFileSafe may yield null for inputs without a file,
    // which gives 0.
    File iofile = AbstractAuthorshipComputer.toFileSafe(file);

    return (iofile != null ? iofile.lastModified() : 0);
  }

  /**
   * Same first-success chain and problem reporting as lastModified, but with no file-system
   * fallback: EMPTY_LINES is returned when no computer answers.
   */
  @Override
  public int[] changedLines(ITestableInput file, long date) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        return computer.changedLines(file, date);
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception e) {
        Logger.getLogger().warn(e);
      }
    }
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg = NLS.getFormatted(Messages.AuthorshipService_ChangedLines_UnsupportedOperation,
            toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return IAuthorshipComputer.EMPTY_LINES;

  }

  /**
   * Any exception is only logged and no problem is reported. A null or unknown-author answer moves
   * on to the next computer, so UNKNOWN_AUTHOR results only when none gives a real name.
   */
  @Override
  public String getDefaultAuthor() {
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        String sAuthor = computer.getDefaultAuthor();
        if (sAuthor != null && !UNKNOWN_AUTHOR.equals(sAuthor)) {
          return getMappedAuthor(sAuthor);
        }
      } catch (Exception x) {
        Logger.getLogger().warn(x);
      }
    }

    return UNKNOWN_AUTHOR;
  }

  /**
   * Only AuthorshipComputerException is caught, and each one is reported at once instead of being
   * gathered; other exceptions reach the caller. A null answer tries the next computer, and no
   * scope problem is raised here.
   */
  @Override
  public String lastAuthor(ITestableInput file) {
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        String sAuthor = computer.lastAuthor(file);
        if (sAuthor != null) {
          return getMappedAuthor(sAuthor);
        }
      } catch (AuthorshipComputerException e) {
        addSourceControlProblems(Arrays.asList(e));
      }
    }

    return UNKNOWN_AUTHOR;
  }

  /**
   * A null author is not counted as unsupported, so when every computer returns null the result is
   * UNKNOWN_AUTHOR with no generic scope problem.
   */
  @Override
  public String lastAuthor(ITestableInput file, int line) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        String author = computer.lastAuthor(file, line);
        if (author != null) {
          return getMappedAuthor(author);
        }
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception x) {
        Logger.getLogger().warn(x);
      }
    }
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg = NLS.getFormatted(Messages.AuthorshipService_LastAuthor_UnsupportedOperation,
            toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return UNKNOWN_AUTHOR;
  }

  /**
   * Range form of the line query; startLine and endLine go unchanged to each computer, and
   * failures are handled as in lastAuthor(file, line).
   */
  @Override
  public String lastAuthor(ITestableInput file, int startLine, int endLine) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        String author = computer.lastAuthor(file, startLine, endLine);
        if (author != null) {
          return getMappedAuthor(author);
        }
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception e) {
        Logger.getLogger().warn(e);
      }
    }
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg = NLS.getFormatted(Messages.AuthorshipService_LastAuthor_UnsupportedOperation,
            toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return UNKNOWN_AUTHOR;
  }

  /**
   * Same chain and failure handling as the range lastAuthor, asking each computer for the top
   * author of the range and using the top-author message when all refuse.
   */
  @Override
  public String topAuthor(ITestableInput file, int startLine, int endLine) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      try {
        String author = computer.topAuthor(file, startLine, endLine);
        if (author != null) {
          return getMappedAuthor(author);
        }
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception e) {
        Logger.getLogger().warn(e);
      }
    }
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg = NLS.getFormatted(Messages.AuthorshipService_TopAuthor_UnsupportedOperation,
            toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return UNKNOWN_AUTHOR;
  }

  /**
   * Filters in stages, and the accepted files of every stage are merged. Example: with {A, B, C},
   * if the first computer accepts A, rejects B and leaves C unchecked, the second computer is
   * asked about {C} only.
   */
  @Override
  public Set<ITestableInput> lastModifiedBy(Set<ITestableInput> files, String[] asAuthors,
      IProgressMonitor progress) {
    Set<ITestableInput> accepted = new HashSet<>();
    // A separate working set, so the caller's set is never handed to a computer.
    Set<ITestableInput> filesToFilter = UCollection.createHashSet(files.size());
    filesToFilter.addAll(files);
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();

    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (IAuthorshipComputer computer : computers) {
      // Each computer fills this with the files it could not decide.
      Set<ITestableInput> filesNotChecked = new HashSet<>();
      try {
        // Case sensitivity of author matching comes from authors preferences, and is false when
        // none are available.
        Set<ITestableInput> modifiedBy = computer.modifiedBy(filesToFilter, filesNotChecked,
            asAuthors, isIgnoreCase(), progress);
        accepted.addAll(modifiedBy);
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
        // A failing computer decides nothing, so its whole input passes on to the next computer.
        filesNotChecked.addAll(filesToFilter);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
        filesNotChecked.addAll(filesToFilter);
      } catch (Exception e) {
        filesNotChecked.addAll(filesToFilter);
        Logger.getLogger().warn(e);
      }
      // Stops once every file is decided. Otherwise the leftovers become the next input, and
      // leftovers after the last computer are simply not accepted.
      if (filesNotChecked.isEmpty()) {
        break;
      }
      filesToFilter = filesNotChecked;
    }

    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg =
            NLS.getFormatted(Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation,
                toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return accepted;
  }

  /**
   * The first computer that answers without an exception decides the whole result. If none does,
   * the input set itself is returned, so every file is treated as locally modified.
   */
  @Override
  public Set<ITestableInput> locallyModified(Set<ITestableInput> files,
      IProgressMonitor progress) {
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    // Converted once before the loop because each computer takes an array.
    ITestableInput[] aAppFiles = files.toArray(new ITestableInput[files.size()]);

    for (IAuthorshipComputer computer : computers) {
      try {
        ITestableInput[] aLocallyModified = computer.locallyModified(aAppFiles, progress);
        Set<ITestableInput> result = new HashSet<>();
        result.addAll(Arrays.asList(aLocallyModified));
        return result;
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
      } catch (Exception e) {
        Logger.getLogger().warn(e);
      }
    }
    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg = NLS.getFormatted(
            Messages.AuthorshipService_LocallyModifiedFiles_UnsupportedOperation,
            toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return files;
  }

  /**
   * Same staged filtering as lastModifiedBy, restricted to the startDate to endDate window.
   */
  @Override
  public Set<ITestableInput> modifiedBetween(Set<ITestableInput> files, long startDate,
      long endDate, IProgressMonitor progress) {
    Set<ITestableInput> accepted = new HashSet<>();
    Set<ITestableInput> filesToFilter = UCollection.createHashSet(files.size());
    filesToFilter.addAll(files);
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();

    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();

    for (int i = 0; i < computers.length; i++) {
      Set<ITestableInput> filesNotChecked = new HashSet<>();
      try {
        accepted.addAll(
            computers[i].modifiedBetween(filesToFilter, filesNotChecked, startDate, endDate,
                progress));
        // Only the last computer's leftovers raise this problem; an earlier computer's leftovers
        // go on to the next computer instead.
        if (!filesNotChecked.isEmpty() && i == computers.length - 1) {
          // inform that f. ex. local file were ignored
          String sMsg =
              NLS.getFormatted(Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation,
                  toString(computers));
          addScopeProblem(sMsg, 1);
        }
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
        filesNotChecked.addAll(filesToFilter);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
        filesNotChecked.addAll(filesToFilter);
      } catch (Exception e) {
        filesNotChecked.addAll(filesToFilter);
        Logger.getLogger().warn(e);
      }
      if (filesNotChecked.isEmpty()) {
        break;
      }
      filesToFilter = filesNotChecked;
    }

    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {
        String sMsg =
            NLS.getFormatted(Messages.AuthorshipService_ModifiedFiles_UnsupportedOperation,
                toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }

    return accepted;
  }

  /**
   * Same staged filtering and reporting as lastModifiedBy, with each computer comparing files
   * against the named branch.
   */
  @Override
  public Set<ITestableInput> modifiedBetweenBranches(Set<ITestableInput> files, String sBranchName,
      IProgressMonitor progress) {
    Set<ITestableInput> accepted = new HashSet<>();
    Set<ITestableInput> filesToFilter = UCollection.createHashSet(files.size());
    filesToFilter.addAll(files);
    int nUnsupportedComputers = 0;
    List<AuthorshipComputerException> problemsFound = new ArrayList<>();
    IAuthorshipComputer[] computers = getPreferences().getEnabledComputers();
    for (IAuthorshipComputer computer : computers) {
      Set<ITestableInput> filesNotChecked = new HashSet<>();
      try {
        accepted
            .addAll(computer.modifiedBetweenBranches(filesToFilter, filesNotChecked, sBranchName,
                progress));
      } catch (UnsupportedScopeOperationException e) {
        nUnsupportedComputers++;
        problemsFound.add(e);
        filesNotChecked.addAll(filesToFilter);
      } catch (AuthorshipComputerException e) {
        problemsFound.add(e);
        filesNotChecked.addAll(filesToFilter);
      } catch (Exception e) {
        filesNotChecked.addAll(filesToFilter);
        Logger.getLogger().warn(e);
      }
      if (filesNotChecked.isEmpty()) {
        break;
      }
      filesToFilter = filesNotChecked;
    }

    if (!addSourceControlProblems(problemsFound) && nUnsupportedComputers == computers.length) {
      if (computers.length > 0) {

        final String sMsg =
            NLS.getFormatted(
                Messages.AuthorshipService_ModifiedFilesBetweenBranches_UnsupportedOperation,
                toString(computers));
        addScopeProblem(sMsg, 1);
      } else {
        addScopeProblem(Messages.AuthorshipService_AllComputersDisabled,
            1);
      }
    }
    return accepted;
  }

  // IDiagnasticService impl

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return AuthorshipServiceDiagnostics.getServiceSettings(this, context);
  }

  /**
   * The verbosity level is not passed on, so the output does not depend on it.
   */
  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return AuthorshipServiceDiagnostics.getDiagnosticInfo(this);
  }

  // Helper methods

  // Returns bound preferences
  public synchronized AuthorshipPreferences getPreferences() {
    // Synchronized so concurrent first calls create only one AuthorshipPreferences; later calls
    // return that same instance.
    if (_preferences == null) {
      _preferences = new AuthorshipPreferences(_context);
    }
    return _preferences;
  }

  // Returns bound computer repositories
  public synchronized AuthorshipServiceComputers getComputers() {
    // Synchronized like getPreferences, so one AuthorshipServiceComputers is shared by all
    // callers.
    if (_computers == null) {
      _computers = new AuthorshipServiceComputers(_context);
    }
    return _computers;
  }

  /**
   * Without an authors-preferences service the name is returned as given; otherwise the service's
   * mapping gives the name returned to callers.
   */
  private String getMappedAuthor(String sAuthor) {
    IAuthorsPreferences service = AuthorsPreferencesUtil.getAuthorsPreferences(_context);
    if (null == service) {
      return sAuthor;
    }

    return service.getMappedAuthor(sAuthor);
  }

  private boolean isIgnoreCase() {
    IAuthorsPreferences service = AuthorsPreferencesUtil.getAuthorsPreferences(_context);
    if (null == service) {
      return false;
    }
    return service.isIgnoreCase();
  }

  /**
   * Each call wraps the message in a new ScopeProblem and reports it through the context; every
   * shown caller passes severity 1.
   */
  private synchronized void addScopeProblem(String sMessage, int severity) {
    ScopeProblem setupProblem = new ScopeProblem(sMessage, severity);
    SetupProblemsUtil.reportSetupProblem(setupProblem, _context);
  }

  /**
   * Returns true if at least one exception had an explained message and was reported; callers use
   * true to suppress the generic scope problem. Unexplained exceptions are only logged, so an
   * empty list or only unexplained ones yields false.
   */
  private boolean addSourceControlProblems(List<AuthorshipComputerException> aces) {
    boolean bResult = false;
    for (AuthorshipComputerException ace : aces) {
      String sErrorMessage = SourceControlSetupProblem.getErrorMessage(ace);
      if (UString.isEmptyTrimmed(sErrorMessage)) {
        Logger.getLogger().warn("No explained message for this exc:" + ace.getMessage());
        continue;
      }
      bResult = true;
      SetupProblemsUtil.reportSourceControlProblem(ace, _context);
    }
    return bResult;
  }

  /**
   * Joins computer keys with ", ", adding the separator whenever text already exists. Keys "", "x"
   * give "x", while "a", "", "b" give "a, , b".
   */
  private static String toString(IAuthorshipComputer[] computers) {
    StringBuilder builder = new StringBuilder();
    for (IAuthorshipComputer computer : computers) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      String sKey = computer.getKey();
      if (!UString.isEmpty(sKey)) {
        builder.append(sKey);
      }
    }
    return builder.toString();
  }

  /**
   * Resolved once at class initialisation; it is both the fallback result and the value rejected
   * in getDefaultAuthor.
   */
  private static final String UNKNOWN_AUTHOR = AuthorsPreferencesUtil.getUnknownAuthorName();

  /**
   * Setup problem of type Scope under the ScopeProblems title, carrying a single message that
   * getErrors returns as a one-element array.
   */
  private static final class ScopeProblem extends AbstractSetupProblem {
    private static final String _SCOPE_PROBLEM_TYPE = "Scope";

    private final String _message;

    private ScopeProblem(String message, int severity) {
      super(_SCOPE_PROBLEM_TYPE, Messages.ScopeProblems, severity);
      _message = message;
    }

    @SuppressWarnings("unused")
    private ScopeProblem(ITestableInput input, String message, int severity) {
      super(_SCOPE_PROBLEM_TYPE, NLS.bind(Messages.ScopeProblemsInProject, input.getName()),
          severity);
      _message = message;
    }

    @Override
    public String[] getErrors() {
      return new String[] {_message};
    }
  }
}
