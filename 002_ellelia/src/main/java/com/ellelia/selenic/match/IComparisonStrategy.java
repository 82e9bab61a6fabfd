package com.ellelia.selenic.match;

import com.ellelia.selenic.match.emf.EmfActionComparisonStrategy;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.xtest.ai.assistant.documents.ConfigurableThreadFactory;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Strategy for comparing objects to determine how correlated they are.
 */
public interface IComparisonStrategy<T, S> {
    /**
     * Threads come from a configurable factory; the second argument is taken to mark them as
     * daemon threads, so a stuck comparison does not keep the JVM alive.
     */
    static final ThreadFactory THREAD_FACTORY = new ConfigurableThreadFactory(IComparisonStrategy.class.getName(), true);

    /**
     * Compares the given objects.
     *
     * @return the comparison
     */
    IComparison<T, S> match(S left, S right);

    /**
     * Compares the given objects. If the comparison does not finish before the TTL, compare will be interrupted.
     *
     * @param left the left object
     * @param right the right object
     * @param ttl compare attempt will be discontinued after this interval in milliseconds.
     *
     * @return the comparison
     * @throws InterruptedException The performed comparison was interrupted because it took too long.
     * @throws TimeoutException The performed comparison timed out on waiting.
     */
    IComparison<T, S> match(S left, S right, long ttl) throws InterruptedException, TimeoutException;

    void init();

    /**
     * Returns the implemented action comparison strategy.
     */
    public static IComparisonStrategy<ITestAction, List<ITestAction>> actionStrategy() {
        return EmfActionComparisonStrategy.getInstance();
    }

    /**
     * Runs the callable on its own single-use thread and waits at most ttl milliseconds for the
     * result.
     */
    public static <T, S> IComparison<T, S> match(Callable<IComparison<T, S>> callable, long ttl)
            throws InterruptedException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor(THREAD_FACTORY);
        Future<IComparison<T, S>> future = executor.submit(callable);
        // Shutting down right after submit still lets the queued task run, and the thread ends
        // once the task finishes.
        executor.shutdown();

        try {
            return future.get(ttl, TimeUnit.MILLISECONDS);
        } catch (final ExecutionException e) {
            // A failure inside the comparison is rethrown unchecked, with the cause wrapped.
            throw new IllegalStateException(e);
        } catch (final InterruptedException | TimeoutException e) {
            // Cancelling interrupts the worker, so a timed-out comparison can stop if it checks
            // for interruption. The exception is then passed on for the caller to skip.
            future.cancel(true);
            throw e;
        }
    }
}
