/*
 * Listens to assistant run events and runs post-run analysis of JUnit runs as background jobs.
 * When a JUnit run starts, any analysis job still active is cancelled. When it finishes, the
 * listener waits a bounded time for an earlier job, then schedules a new job that walks the run's
 * flow tree with a fixed set of visitors. The active job is found through the application job
 * manager by group id and then checked by job id. The job wraps its traversal in PostRunAnalysis
 * start and finish notifications.
 */
package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.application.IJob;
import com.ellelia.xtest.common.ui.application.IJobManager;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantInputData;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.IAssistantListener;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.UTRunType;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.AssertsFinder;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.ExceptionsVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.NewFilesFinder;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.PropertiesChangeFinder;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.SideThreadsFinder;
import com.ellelia.xtest.common.ui.testassist.analysis.impl.StaticSettersFinder;
import com.ellelia.xtest.common.ui.testassist.flow.AbstractFlowTreeTraverser;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of jobs performing analysis of run by a list of visitors.
 */
public class PostRunAnalysis implements IAssistantListener {

  /**
   * Milliseconds, since it is compared with time passed to Thread.sleep: 10 seconds, which at 250
   * ms per poll is at most 40 polls.
   */
  private static final long WAIT_FOR_CURRENT_JOB_TIMEOUT = 10_000;

  
  @Override
  public void runStarted( UTRunType aRun ) {
    // Other run types are ignored, including the PostRunAnalysis notifications that the job itself
    // sends.
    if( aRun != UTRunType.JUnitRun ) {
      return;
    }

    // Only asks the active job to stop. runFinished later waits for it before scheduling a new
    // one.
    cancelCurrent();
  }

  @Override
  public void stateEvent( AssistantState aOldState, AssistantState aNewState, AssistantInputData aInfo ) {}

  @Override
  public void runEvent( UTRunType aRun, AssistantInputData aInfo ) {}
  
  @Override
  public void runFinished( UTRunType aRun, AssistantInputData aInfo ) {
    if( aRun != UTRunType.JUnitRun ) {
      return;
    }

    // A null aInfo also fails this check, so it is logged and ignored.
    if( !(aInfo instanceof JUnitRunInputData) ) {
      Logger.getLogger().warn( "Unexpected input type for junit run: " + aInfo );
      return;
    }

    // Blocks the caller for up to the timeout. The new job is scheduled even if the old one is
    // still active.
    waitForCurrent();
    PostAnalysisJob job = new PostAnalysisJob( (JUnitRunInputData)aInfo );
    if( !job.hasWorkToDo() ) {
      Logger.getLogger().info( "No work to do for unit test analysis after finished run..." );
      return;
    }
    
    IJobManager jm = UUIApplication.get().getJobManager();
    // The returned status is only logged. A failed schedule is not retried.
    IJobManager.IStatus status = jm.run( job );
    Logger.getLogger().debug( "JUnit run finished, scheduled post run analysis, status: " + status.isOK() );
  }

  /**
   * Returns the job it asked to cancel, or null when none was active.
   */
  private static PostAnalysisJob cancelCurrent() {
    PostAnalysisJob job = getActive();
    if( job != null ) {
      job.cancel();
    }
    return job;
  }
  
  private static PostAnalysisJob getActive() {
    IJobManager jm = UUIApplication.get().getJobManager();
    IJob job = jm.getActiveJob( PostAnalysisJob.GROUP_ID );
    // The group may hold another kind of job. Matching the id first makes the cast below valid.
    if( job != null && PostAnalysisJob.ID.equals( job.getId() ) ) {
      return (PostAnalysisJob)job;
    }
    return null;
  }

  private static void waitForCurrent() {
    PostAnalysisJob currentJob = getActive();
    if( currentJob == null ) {
      return;
    }
    int waitUnit = 250;
    // The job is looked up again after each sleep. lWaited counts only sleep time, so a job ending
    // after 600 ms stops the loop at lWaited 750.
    for( long lWaited = 0; currentJob != null && lWaited < WAIT_FOR_CURRENT_JOB_TIMEOUT; lWaited += waitUnit, currentJob = getActive() ) {
      try {
        Thread.sleep( waitUnit );
      } catch( InterruptedException ex ) {
        // An interrupt is logged and the polling carries on.
        Logger.getLogger().error( ex );
      }
    }
    // A non-null job here means the loop stopped because of the timeout.
    if( currentJob != null ) {
      Logger.getLogger().warn( "Previously running job is still not over after waiting for it to finish." );
    } else {
      Logger.getLogger().info( "Previously running job is done." );
    }
  }
  
  /**
   * Post run analysis job.
   */
  private static class PostAnalysisJob extends AbstractFlowTreeTraverser implements IJob {

    public PostAnalysisJob( JUnitRunInputData aInputData ) {
      super( aInputData );
    }

    @Override
    public void run( IProgressMonitor aMonitor ) {
      AssistantCore.getInstance().notifyRunStarted( UTRunType.PostRunAnalysis );
      try {
        super.run( aMonitor );
      } finally {
        AssistantCore.getInstance().notifyRunFinished( UTRunType.PostRunAnalysis, null );
      }
    }

    @Override
    protected List<IFlowTreeVisitor> createVisitors() {
      // Two exception visitors are added: true reports assertion failures, false reports all other
      // exceptions.
      List<IFlowTreeVisitor> result = new ArrayList<IFlowTreeVisitor>();
      result.add( new ExceptionsVisitor( true ) );
      result.add( new ExceptionsVisitor( false ) );
      result.add( new SideThreadsFinder() );
      result.add( new PropertiesChangeFinder() );
      result.add( new AssertsFinder() );
      result.add( new NewFilesFinder() );
      result.add( new StaticSettersFinder() );
      return result;
    }

    @Override
    public String getName() {
      return "Processing post unit test run analysis";
    }

    @Override
    public String getId() {
      return ID;
    }

    @Override
    public String getGroupId() {
      return GROUP_ID;
    }

    @Override
    public boolean isBackground() {
      return true;
    }

    /**
     * Used by getActive to find this job among active jobs.
     */
    private final static String ID = "uta.post.run.analysis";
    private final static String GROUP_ID = "uta.group.id";
  }
}
