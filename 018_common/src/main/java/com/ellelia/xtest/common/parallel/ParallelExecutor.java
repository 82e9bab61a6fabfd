/*
 * Runs Runnable jobs on one of two lazily created daemon thread pools: a single-thread pool when
 * the computed job limit is 1 or less, otherwise a fixed pool. Each submitted job is wrapped so
 * that it counts down a latch shared by the whole batch, and the returned worker waits on that
 * latch. When the caller is itself a thread of the chosen pool, which is recognised by thread
 * name, the jobs run inline instead. dispose shuts both pools down and clears them, so a later
 * start builds new pools.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ParallelExecutor extends AbstractParallelRunner implements IParasoftServiceWithDispose {

  private ExecutorService _parallelExecutor = null;
  private ExecutorService _serialExecutor = null;

  private static final String PARALLEL_THREAD_NAME = "Parallel Runner Thread";
  private static final String SERIAL_THREAD_NAME = "Serial Runner Thread";

  public ParallelExecutor(final IParasoftServiceContext context) {
    super(context);
  }

  /**
   * Starts parallel jobs and returns associated worker that gives control over jobs's execution.
   *
   * @return worker that gives control over jobs's execution.
   */
  @Override
  public IParallelWorker startParallelJobs(final Runnable[] aJobs, final int parallelJobsLimit, final int freeMemoryLimit) {
    // The caller's wish is capped by preferences and the license. For example, a wish of 8 with 4
    // preferred threads and a license limit of 2 gives 2, which takes the parallel pool.
    final int parallelismLimit = getParallelJobsLimit(parallelJobsLimit, false);
    final ExecutorService executor;
    final String threadName;
    if (parallelismLimit <= 1) {
      executor = getSerialExecutor();
      threadName = SERIAL_THREAD_NAME;
    } else {
      executor = getParallelExecutor();
      threadName = PARALLEL_THREAD_NAME;
    }

    final Thread currentThread = Thread.currentThread();
    if (currentThread.getName().equals(threadName)) {
      // thread of executor is going to submit some job to the same executor = have to run job directly,
      // otherwise may end up with deadlock
      for (final Runnable runnable : aJobs) {
        runnable.run();
      }
      return new FinishedWorker();
    } else {
      // The latch starts at the job count; for an empty array it is already zero and waitToFinish
      // returns at once.
      final CountDownLatch latch = new CountDownLatch(aJobs.length);
      for (final Runnable runnable : aJobs) {
        final Runnable wrappedRunnable = new RunnableWrapper(runnable, latch);
        executor.submit(wrappedRunnable);
      }
      return new ParallelWorker(latch);
    }
  }

  @Override
  public synchronized void dispose() {
    // shutdown lets already submitted jobs finish but accepts no new ones; nulling the field makes
    // the next start create a fresh pool.
    if (_parallelExecutor != null) {
      _parallelExecutor.shutdown();
      _parallelExecutor = null;
    }
    if (_serialExecutor != null) {
      _serialExecutor.shutdown();
      _serialExecutor = null;
    }
  }

  public void postShutdown() {
    // nothing to do
  }

  private synchronized ExecutorService getParallelExecutor() {
    if (_parallelExecutor == null) {
      // The pool is sized once, without a per-call wish, so a later call whose own limit is
      // smaller but above 1 still shares this pool; its limit only picks serial or parallel.
      final int count = getParallelJobsLimit(-1, false);
      _parallelExecutor = Executors.newFixedThreadPool(count, new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
          final Thread thread = Executors.defaultThreadFactory().newThread(r);
          // Daemon threads do not keep the JVM running once all other threads have ended.
          thread.setDaemon(true);
          thread.setName(PARALLEL_THREAD_NAME);
          return thread;
        }
      });
    }
    return _parallelExecutor;
  }

  private ExecutorService getSerialExecutor() {
    if (_serialExecutor == null) {
      // A single worker thread, so jobs sent here run one at a time in submission order.
      _serialExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
          final Thread thread = Executors.defaultThreadFactory().newThread(r);
          thread.setDaemon(true);
          thread.setName(SERIAL_THREAD_NAME);
          return thread;
        }
      });
    }
    return _serialExecutor;
  }

  private static final class RunnableWrapper implements Runnable {
    private final Runnable _runnable;
    private final CountDownLatch _latch;

    private RunnableWrapper(final Runnable runnable, final CountDownLatch latch) {
      _runnable = runnable;
      _latch = latch;
    }

    @Override
    public void run() {
      // Counting down in finally releases waiters even when the job throws; the exception stays in
      // the Future returned by submit, which the caller discards.
      try {
        _runnable.run();
      } finally {
        _latch.countDown();
      }
    }
  }

  private static final class ParallelWorker implements IParallelWorker {
    private final CountDownLatch _latch;

    private ParallelWorker(final CountDownLatch latch) {
      _latch = latch;
    }

    /**
     * Blocks until every wrapped job of the batch has counted down; an interrupt of the waiting
     * thread ends the wait with InterruptedException.
     */
    @Override
    public void waitToFinish() throws InterruptedException {
      // Current thread may be interrupted (for example when cancelling job)
      // and it must end sooner than waitToFinish() returns,
      // so we should make some timeout which won't be reached
      _latch.await(Integer.MAX_VALUE, TimeUnit.SECONDS);
    }
  }

  /**
   * Returned after jobs already ran inline, so there is nothing left to wait for.
   */
  private static final class FinishedWorker implements IParallelWorker {
    @Override
    public void waitToFinish() throws InterruptedException {
      // nothing to do
    }
  }
}
