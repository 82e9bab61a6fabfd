package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Instances of classes implementing this interface can be executed by the
 * {@link IParallelWorkplace}. In parallel multiple instances of this interface will be asked
 * to execute their work and produce results. Each time
 * {@link IParallelWorkplace#start(Runnable[]) IParallelWorkplace.start()} is called new instances
 * will be created, the same instances won't be executed twice.
 * 
 */
public interface IParallelJob {

  /**
   * Lets the workplace run memory-heavy jobs more serially.
   */
  public static enum JobPriority {
    /** Priority for jobs executed by parallel workplace */
    Normal,
    /** Parallel job that may consume a lot of heap space during work */
    MemConsuming;
  };

  /**
   * This method is called before the first call to {@link #isAvailable()}
   * or {@link #isFinished()} method was made.
   * 
   * @param synchronizer A collection synchronizer that should be used to create thread safe
   *            collections that can be used internally in IParallelJob implementation.
   */
  void initialize(ICollectionSynchronizer synchronizer);

  /**
   * Tells if there is work to be done by this IParallelJob instance. Called under the job pool lock,
   * {@link #syncInput()} method will be called to get the work data when this method returns true.
   */
  boolean isAvailable();

  /**
   * Tells if there will be no more available work to be done by this IParallelJob instance.
   * Called under the job pool lock, presumably after a call to {@link #syncInput()} returned null.
   * <p>
   * It does not matter what this method returns at the time when {@link #initialize(ICollectionSynchronizer)}
   * or {@link #syncOutput(Object)} are called.
   * <p>
   * Do <b>not</b> consume reason objects in this method. Move them to initial data for
   * {@link #work(Object, IProgressMonitor)}, where reason object can be consumed.
   * 
   * @return {@code true} if this job has ended
   */
  boolean isFinished();

  /**
   * Get the data needed to execute the work. Called under the job pool lock.
   */
  Object syncInput();

  /**
   * Signals that the work is finished. Called under the job pool lock.
   * <p>
   * This should consume the reason object returned by {@link #syncInput()}.
   * Do <b>not</b> consume it in {@link #isFinished()}.
   * 
   * @param output The object returned as a result of {@link #work(Object, IProgressMonitor)}.
   */
  void syncOutput(Object output);

  /**
   * Performs the actual job for this IParallelJob instance. Multiple instances of this method will
   * be called in parallel. Do <b>not</b> call this method by yourself!
   * <p>
   * The object within the monitor will not be used as a data holder between executions. New
   * monitors are created for each execution so feel free to change anything you'd want.
   * 
   * @param input Input object as returned by previous {@link #syncInput()} call.
   * @param monitor that can be used by the job to obtain progress information, notify queue
   * state changes, etc.
   * @return The result of job's work. This object will be synchronized and passed to
   * {@link #syncOutput(Object)}. Do not use it for any other purpose such as storing
   * progress status information. To see what kind of objects should be returned by this
   * method see {@link #syncOutput(Object)} doc.
   */
  Object work(Object input, IProgressMonitor monitor);

  /**
   * Gets job priority, so that parallel workplace can schedule job execution.
   * <p>
   * Jobs with {@link JobPriority#MemConsuming} priority can be executed in a serial fashion
   * to prevent spawning too much threads at the same time which could lead to
   * "Out of memory error".
   * 
   * @return priority level of the job
   */
  JobPriority getPriority();
}
