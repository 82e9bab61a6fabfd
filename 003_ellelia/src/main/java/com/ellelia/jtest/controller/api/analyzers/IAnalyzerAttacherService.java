package com.ellelia.jtest.controller.api.analyzers;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Attaches the enabled analyzers to the scopes of a run.
 */
public interface IAnalyzerAttacherService extends IParasoftService {

  /**
   * Scopes the analyzers are attached to.
   */
  enum ScopeType {
    /** all project files (pre-analysis) */
    COMPLETE,
    /** classpath entries */
    CLASSPATH,
    /** unit test execution results */
    EXECUTION_OUTCOMES,
    /** project files left by the scope filters */
    PROJECT_FILES_FILTERED,
    /** analyzers producing their own input */
    SELF_INPUT
  }

  /**
   * Attacher of one scope.
   */
  interface IAnalyzerAttacher {
    void addAnalyzer( IAnalyzerService analyzer );
  }

  /**
   * Progress ticks given to the analyzers of each scope.
   */
  interface IProgressDistribution {
    /**
     * Ticks for each scope, built by ProgressDistributionFactory from flags saying which scopes
     * have analyzers and from the total number of ticks.
     */
    int getSelfInput();

    int getComplete();

    int getClasspath();

    int getExecutionOutcomes();

    int getProjectFilesFiltered();
  }

  /**
   * Creates the progress distribution for the scopes which have analyzers.
   */
  final class ProgressDistributionFactory {

    /**
     * Holds only a static factory method, so it is never instantiated.
     */
    private ProgressDistributionFactory() {}

    /**
     * @param bClasspath analyzers of the classpath scope
     * @param bComplete analyzers of the complete (pre-analysis, global) scope
     * @param bProjectFilesFiltered analyzers of the filtered project files scope
     * @param bExecutionOutcomes analyzers of the execution outcomes scope
     * @param bSelfInput self input analyzers
     * @param totalProgressAmount ticks to distribute
     */
    public static IProgressDistribution createDistributionFor( boolean bClasspath, boolean bComplete,
                                                               boolean bProjectFilesFiltered, boolean bExecutionOutcomes,
                                                               boolean bSelfInput, int totalProgressAmount ) {
      // The flags are passed in a different order from this method's parameters. Here complete
      // comes after execution outcomes, so keep this order when either signature changes.
      return ProgressDistribution.getProgressDistribution( bClasspath, bProjectFilesFiltered, bExecutionOutcomes,
                                                           bComplete, bSelfInput, totalProgressAmount );
    }
  }

  /**
   * Attaches the analyzers to all the scopes.
   *
   * @return results of all the analyzers
   */
  Iterable<IResult> attachAll( Iterable<ITestableInput> externalPathInputs, Iterable<ITestableInput> completeInputs,
                               Iterable<ITestableInput> filteredInputs, Iterable<ITestableInput> executionOutcomes,
                               IProgressMonitor mainProgress, int analyzersTicks, int postprocessorsTicks,
                               int classpathTicks, Object mainTestableProgressManager );

  /**
   * Returns the attacher that adds analyzers to the given scope.
   */
  IAnalyzerAttacher getAttacherFor( ScopeType scope );

  /**
   * @return number of the analyzers attached to the scopes
   */
  int getNumberOfTraceableAnalyzers();

  /**
   * Factory of the service.
   */
  interface Factory extends IParasoftServiceFactory<IAnalyzerAttacherService, IParasoftServiceContext> {}
}
