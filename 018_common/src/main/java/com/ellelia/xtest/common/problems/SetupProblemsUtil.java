package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.console.ConsolePreferences;
import com.ellelia.xtest.common.console.IConsolePreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Reports setup problems to the results of the session: a context that collects results
 * ({@link IResultsServiceContext}) gets the problem, any other context only logs it.
 */
public final class SetupProblemsUtil {

  private SetupProblemsUtil() {
    // static helpers only
  }

  /**
   * Reports the setup problem to the results of the context.
   */
  public static void reportSetupProblem( ISetupResult problem, IParasoftServiceContext context ) {
    // Only a results context records the problem. Any other context gets a log warning and the
    // problem does not reach the results.
    if( context instanceof IResultsServiceContext ) {
      ((IResultsServiceContext)context).reportSetupResult( problem );
    } else {
      // A problem without a message logs the text "null".
      Logger.getLogger().warn( "Setup problem not reported (no results context): " + problem.getMessage() );
    }
  }

  /**
   * Reports a source control problem.
   */
  public static void reportSourceControlProblem( SourceControlException exception, IParasoftServiceContext context ) {
    // All three variants wrap their input in a SourceControlSetupProblem and report it the same
    // way.
    reportSetupProblem( new SourceControlSetupProblem( exception ), context );
  }

  /**
   * Reports a problem of the source control authorship.
   */
  public static void reportSourceControlProblem( AuthorshipComputerException exception, IParasoftServiceContext context ) {
    reportSetupProblem( new SourceControlSetupProblem( exception ), context );
  }

  /**
   * Reports a misconfigured source control.
   */
  public static void reportSourceControlMisconfig( String sMessage, IParasoftServiceContext context ) {
    reportSetupProblem( new SourceControlSetupProblem( sMessage ), context );
  }

  /**
   * @return the console verbosity level of the context, the normal one if it is not known
   */
  public static MessageSeverity getConsoleVerbosity( IParasoftServiceContext context ) {
    // Missing preferences and a preference without a level both give the normal level, so this
    // never returns null.
    IConsolePreferences preferences = PreferencesServiceUtil.getPreferences( IConsolePreferences.class, context );
    MessageSeverity level = (preferences != null) ? preferences.getVerbosityLevel() : null;
    return (level != null) ? level : ConsolePreferences.VERBOSITY_LEVEL_NORMAL;
  }
}
