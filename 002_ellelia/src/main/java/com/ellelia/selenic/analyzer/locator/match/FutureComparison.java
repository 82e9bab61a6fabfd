/*
 * Defers building a comparison from a strategy until a match is first requested. The build is
 * submitted to a shared pool and its future is cached, so later calls reuse the same built
 * comparison. Every getMatch blocks until the build completes and returns null if the build
 * failed. shutdown cancels a build that is still running.
 */
package com.ellelia.selenic.analyzer.locator.match;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.match.IHistoryComparison;
import com.ellelia.selenic.match.IMatch;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.xtest.ai.assistant.documents.ConfigurableThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings("hiding")
public class FutureComparison implements IComparison<Node, Document>, IHistoryComparison {
    
    private static final ThreadFactory THREAD_FACTORY = new ConfigurableThreadFactory(FutureComparison.class.getName(),
            true);
    /**
     * Shared by all instances; the build runs here so that shutdown can interrupt it through the
     * future.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(EXECUTOR::shutdown));
    }
    
    private final IComparisonStrategy<Node, Document> strategy; 
    private final Document left;
    private final Document right;
    /**
     * Null selects the strategy's untimed match overload in getComparison.
     */
    private final Long timeout;
    /**
     * Null until the first getMatch, then kept for the life of the instance.
     */
    private Future<IComparison<Node, Document>> comparisonFuture;
    
    public FutureComparison(Document left,
                            Document right,
                            Long timeout,
                            IComparisonStrategy<Node, Document> strategy) {
        this.strategy = strategy;
        this.left = left;
        this.right = right;
        this.timeout = timeout;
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
        // don't return a new FutureComparison with the same comparisonFuture, otherwise
        // the same comparison will be returned from the new FutureComparison
        return new FutureComparison(left, newRight, timeout, strategy);
    }

    @Override
    public IComparison<Node, Document> rightCompare(Document newRight,
                                                    long timeout) throws InterruptedException, TimeoutException {
        // The new instance uses the newly given timeout rather than this one's.
        return new FutureComparison(left, newRight, timeout, strategy);
    }
    
    @Override
    public IMatch<Node> getMatch(Node node) {
        IMatch<Node> match = null;
        // Blocks until the build finishes; a null result means the build failed or the wait was
        // interrupted.
        IComparison<Node, Document> comparison = getComparisonCheckingFuture();
        if (comparison != null) {
            match = comparison.getMatch(node);
        }
        return match;
    }

    @Override
    public IMatch<Node> getMatch(Node node,
                                 ITestAction passingAction,
                                 Node context,
                                 Object intelligence,
                                 List<? extends Object> passingLocatorResults) {
        IMatch<Node> match = null;
        IComparison<Node, Document> comparison = getComparisonCheckingFuture();
        // instanceof is false for null, so a null comparison reaches the null check below; a
        // comparison without history support gets the plain call, and the history arguments are
        // dropped.
        if (comparison instanceof IHistoryComparison) {
            match = ((IHistoryComparison)comparison).getMatch(node, passingAction, context, intelligence,
                passingLocatorResults);
        } else if (comparison != null) {
            match = comparison.getMatch(node);
        }
        return match;
    }

    private IComparison<Node, Document> getComparisonCheckingFuture() {
        if (comparisonFuture == null) {
            // The build runs on a pool thread while the caller waits on get without a limit.
            comparisonFuture = EXECUTOR.submit(this::getComparison);
        }
        IComparison<Node, Document> comparison = null;
        try {
            comparison = comparisonFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.getLogger().debug("Failed to build comparison", e);
            // After an ExecutionException the stored future stays done, so later calls fail the
            // same way and return null without rebuilding.
            comparisonFuture.cancel(true);
        }
        return comparison;
    }

    private IComparison<Node, Document> getComparison() throws TimeoutException, InterruptedException {
        IComparison<Node, Document> comparison = null;
        if (timeout != null) {
            // The timed overload may throw TimeoutException, which reaches the caller of get as an
            // ExecutionException.
            comparison = strategy.match(left, right, timeout);
        } else {
            comparison = strategy.match(left, right);
        }
        return comparison;
    }

    public void shutdown() {
        if (comparisonFuture != null) {
            // Interrupts the build thread if it is still running and has no effect once the build
            // is done.
            comparisonFuture.cancel(true);
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }

}
