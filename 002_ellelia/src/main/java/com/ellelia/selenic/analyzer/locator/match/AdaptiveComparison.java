/*
 * Finds the node in the right document that matches a given node by running two strategies side by
 * side on a shared thread pool. Each instance wraps its primary and secondary strategies in
 * FutureComparison objects, which build their comparison only when a match is first requested.
 * getMatch submits one task per strategy and waits a bounded time for the primary, then a bounded
 * time for the secondary. It then cancels the secondary and waits without limit for the primary.
 * shutdownComparisons, also run from finalize, cancels comparison builds that are still running.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.match.IHistoryComparison;
import com.ellelia.selenic.match.IMatch;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.xtest.ai.assistant.documents.ConfigurableThreadFactory;
import com.ellelia.selenic.util.USystemProperties;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings("hiding")
public class AdaptiveComparison implements IComparison<Node, Document>, IHistoryComparison {
    
    /**
     * Both waits are in milliseconds and are read once, at class load, from system properties; the
     * per-instance timeout field does not shorten them, it only reaches the strategies.
     */
    protected static long PRIMARY_STRATEGY_TIMEOUT = USystemProperties.ADAPTIVE_PRIMARY_STRATEGY_TIMEOUT.getValue();
    protected static long SECONDARY_STRATEGY_TIMEOUT = USystemProperties.ADAPTIVE_SECONDARY_STRATEGY_TIMEOUT.getValue();

    private static final ThreadFactory THREAD_FACTORY = new ConfigurableThreadFactory(
            AdaptiveComparison.class.getName(), true);
    /**
     * One cached pool serves every instance, and threads are created on demand, so each getMatch
     * call can hold two pool threads at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);
    static {
        // At JVM exit the pool stops taking new tasks; shutdown does not interrupt tasks that are
        // already running.
        Runtime.getRuntime().addShutdownHook(new Thread(EXECUTOR::shutdown));
    }

    private final IComparisonStrategy<Node, Document> primary;
    private final IComparisonStrategy<Node, Document> secondary;
    private final FutureComparison primaryComparison;
    private final FutureComparison secondaryComparison;
    /**
     * May be null, which makes FutureComparison build with the strategy's untimed match overload.
     */
    private final Long timeout;
    private final Document left;
    private final Document right;
    
    public AdaptiveComparison(Document left,
                              Document right,
                              Long timeout,
                              IComparisonStrategy<Node, Document> primary,
                              IComparisonStrategy<Node, Document> secondary) {
        this.timeout = timeout;
        this.left = left;
        this.right = right;
        this.primary = primary;
        this.secondary = secondary;
        // Constructing a FutureComparison starts no work; the comparison is built on the first
        // getMatch.
        primaryComparison = new FutureComparison(left, right, timeout, primary);
        secondaryComparison = new FutureComparison(left, right, timeout, secondary);
    }

    @Override
    public Document getLeft() {
        return left;
    }

    @Override
    public Document getRight() {
        return right;
    }

    @Override
    public IComparison<Node, Document> rightCompare(Document newRight) {
        // Fresh FutureComparisons are created, so a comparison built for the old right document is
        // never reused for the new one.
        return new AdaptiveComparison(left, newRight, timeout, primary, secondary);
    }

    @Override
    public IComparison<Node, Document> rightCompare(Document newRight,
                                                    long timeout) throws InterruptedException, TimeoutException {
        return new AdaptiveComparison(left, newRight, timeout, primary, secondary);
    }

    @Override
    public IMatch<Node> getMatch(Node node) {
        // With a null passingAction, createStrategyCallable sends both strategies down the plain
        // getMatch path.
        return getMatch(node, null, null, null, Collections.emptyList());
    }

    @Override
    public IMatch<Node> getMatch(Node node,
                                 ITestAction passingAction,
                                 Node context,
                                 Object intelligence,
                                 List<? extends Object> passingLocatorResults) {
        IMatch<Node> match = null;
        Future<IMatch<Node>> primaryTask =
                EXECUTOR.submit(createStrategyCallable(primaryComparison, node, passingAction, context,
                        intelligence, passingLocatorResults));
        // The secondary is wrapped in its own FutureTask: cancelling the task makes its get return
        // at once, while the pool's future for the wrapper completes only when the thread has
        // really left run, which cancelAndWaitToFinish relies on.
        FutureTask<IMatch<Node>> secondaryTask =
                new FutureTask<>(createStrategyCallable(secondaryComparison, node, passingAction, context,
                        intelligence, passingLocatorResults));
        Future<?> secondaryTaskWrapper = EXECUTOR.submit(secondaryTask);
        // These flags record whether a wait ended by timeout rather than by failure; only when
        // both timed out and no match was found is the warning logged.
        boolean emfTimeout = false;
        boolean recommendationTimeout = false;
        try {
            try {
                Logger.getLogger().debug("Trying to get match from primary");
                // On timeout the primary keeps running and is consulted again after the secondary.
                match = primaryTask.get(PRIMARY_STRATEGY_TIMEOUT, TimeUnit.MILLISECONDS);
                Logger.getLogger().debug("Match after primary: {}", getMatchString(match));
            } catch (TimeoutException | ExecutionException e) {
                Logger.getLogger().debug("Failed to get match from primary with an exception", e);
                emfTimeout = e instanceof TimeoutException;
            }
            // A null result, a failure or a timeout from the primary all fall through to the
            // secondary.
            if (match == null) {
                try {
                    Logger.getLogger().debug("Trying to get match from secondary");
                    match = secondaryTask.get(SECONDARY_STRATEGY_TIMEOUT, TimeUnit.MILLISECONDS);
                    Logger.getLogger().debug("Match after secondary: {}", getMatchString(match));
                } catch (TimeoutException | ExecutionException e) {
                    Logger.getLogger().debug("Failed to get match from secondary with an exception", e);
                    recommendationTimeout = e instanceof TimeoutException;
                }
            }
            // The secondary is always cancelled and awaited before returning, even after it
            // supplied the match; if it ignores interruption, this waits until it finishes.
            cancelAndWaitToFinish(secondaryTask, secondaryTaskWrapper);
            if (match == null) {
                try {
                    Logger.getLogger().debug("Trying to get match from primary on second attempt");
                    // Unbounded wait: it returns at once if the primary already finished, rethrows
                    // its failure as ExecutionException if it failed, and otherwise blocks until
                    // it completes.
                    match = primaryTask.get();
                    Logger.getLogger().debug("Match after primary, second attempt: {}", getMatchString(match));
                } catch (ExecutionException e) {
                    Logger.getLogger().debug("Failed to get match from primary on second attempt with an exception", e);
                }
            }
            // For example, if both timed waits expire but the primary later returns a match on the
            // second attempt, no warning is logged.
            if (emfTimeout && recommendationTimeout && match == null) {
                Logger.getLogger().warn("Locate element operation timed out after waiting {} ms and {} ms.",
                        PRIMARY_STRATEGY_TIMEOUT, SECONDARY_STRATEGY_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Logger.getLogger().debug("Interrupted AdaptiveComparison getMatch()");
            // On interruption, any comparison builds still running are cancelled and the secondary
            // is stopped; match keeps whatever was set before the interruption, possibly null.
            shutdownComparisons();
            cancelAndWaitToFinish(secondaryTask, secondaryTaskWrapper);
        }
        return match;
    }

    /**
     * cancel(true) interrupts the pool thread if the task has started, and a task cancelled before
     * it starts returns from run immediately; wrapper.get then blocks until run returns, and any
     * exception is only logged.
     */
    private void cancelAndWaitToFinish(FutureTask<IMatch<Node>> task, Future<?> wrapper) {
        task.cancel(true);
        try {
            wrapper.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.getLogger().debug("Exception thrown while waiting for secondary task to cancel", e);
        }
    }
    
    /**
     * Only the match's class name is logged, not its nodes.
     */
    private String getMatchString(IMatch<Node> match) {
        return match != null ? match.getClass().getName() : "no match";
    }

    private Callable<IMatch<Node>> createStrategyCallable(IComparison<Node, Document> comparison,
                                                          Node node,
                                                          ITestAction passingAction,
                                                          Node context,
                                                          Object intelligence,
                                                          List<? extends Object> passingLocatorResults) {
        return () -> {
            // The history overload is used only when passingAction is non-null. Otherwise the
            // plain overload runs, which RecommendationComparison rejects with
            // UnsupportedOperationException, so that secondary task then ends in
            // ExecutionException and its timeout flag stays false.
            if (comparison instanceof IHistoryComparison && passingAction != null) {
                return ((IHistoryComparison)comparison).getMatch(node, passingAction, context, intelligence,
                                                                 passingLocatorResults);
            }
            return comparison.getMatch(node);
        };
    }

    /**
     * Cancels only the building of the underlying comparisons, not match tasks already submitted.
     */
    public void shutdownComparisons() {
        primaryComparison.shutdown();
        secondaryComparison.shutdown();
    }

    @Override
    public void finalize() throws Throwable {
        try {
            shutdownComparisons();
        } finally {
            super.finalize();
        }
    }

}
