package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of jobs: {@link #run(IProgressMonitor)} hands on to {@link #runImpl(IProgressMonitor)}.
 */
public abstract class AbstractJob implements IJob {

  /**
   * Final, so subclasses put their work in runImpl and every job enters through here.
   */
  @Override
  public final void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
    runImpl( monitor );
  }

  /**
   * The work of the job.
   */
  protected abstract void runImpl( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException;
}
