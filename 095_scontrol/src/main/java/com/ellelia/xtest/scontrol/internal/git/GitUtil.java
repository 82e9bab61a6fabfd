package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.io.FileExistenceStatus;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

/**
 * Utilities for Git class coordination with other classes.
 */
public class GitUtil {

  private GitUtil() {
  }

  /**
   * Returns true if a specified directory is the .git directory or lies within it.
   *
   * @param sDirectory name of the examined directory
   * @return true if .git directory or inside of it
   */
  static boolean isInternalGitDir( String sDirectory ) {
    // Separators are normalized first, so "C:\repo\.git\objects" matches too. A bare ".git" with
    // no leading separator does not, and neither does ".github".
    String sNormalizedDir = SourceControlUtil.normalizeSeparators( sDirectory, '/' );
    if( !sNormalizedDir.endsWith( "/.git" ) && !sNormalizedDir.contains( "/.git/" ) ) {
      return false;
    }
    return true;
  }

  /**
   * Creates a setup problem in case of potential case compatibility issue.
   *
   * @param context object with problems list
   * @param file a file with potential case compatibility issue
   */
  public static void reportCaseInconsistencySetupProblem( IParasoftServiceContext context, File file ) {
    // Wraps the case-mismatch exception as a source control setup problem in the context.
    SetupProblemsUtil.reportSourceControlProblem( caseInconsistencyException( file ), context );
  }

  /**
   * Creates an exception which indicates a case-inconsistency, i.e. the case of path
   * is different from the case of an existing file or directory.
   *
   * @param file a file violating case compatibility
   * @return created exception
   */
  static SourceControlException caseInconsistencyException( File file ) {
    // The message carries the absolute path of the offending file.
    return new ExplainedSourceControlException( NLS.getFormatted( Messages.GIT_CASE_COMPATIBILITY,
                                                                  new Object[] { file.getAbsolutePath() } ) );
  }

  /**
   * Reports a setup problem if case compatibility problem detected for the file
   * associated with the path.
   *
   * @param toVerify file path to be analyzed
   * @param context object with problems list
   */
  static void checkCaseSensitivity( String toVerify, IParasoftServiceContext context ) {
    checkCaseSensitivity( new File( toVerify ), context );
  }

  /**
   * Reports a setup problem if case compatibility problem detected for
   * a given file.
   *
   * @param toVerify a file to be analyzed
   * @param context object with problems list
   */
  static void checkCaseSensitivity( File toVerify, IParasoftServiceContext context ) {
    if( isCaseSensitiveIncompatible( toVerify ) ) {
      reportCaseInconsistencySetupProblem( context, toVerify );
    }
  }

  /**
   * Reports a setup problem for each file in a given list
   * with a case compatibility problem.
   *
   * @param filesToVerify list of file path to be analyzed
   * @param context object with problems list
   */
  static void checkCaseSensitivity( File[] filesToVerify, IParasoftServiceContext context ) {
    // Each mismatching file is reported separately, so one call may add several problems.
    for( File toVerify : filesToVerify ) {
      if( isCaseSensitiveIncompatible( toVerify ) ) {
        reportCaseInconsistencySetupProblem( context, toVerify );
      }
    }
  }

  private static boolean isCaseSensitiveIncompatible( File toVerify ) {
    // Only an existing file whose case differs counts. Missing files are not reported.
    FileExistenceStatus status = FileUtil.existsCaseSensitive( toVerify );
    if( status == FileExistenceStatus.EXISTS_CASE_INCOMPATIBLE ) {
      return true;
    }
    return false;
  }
}
