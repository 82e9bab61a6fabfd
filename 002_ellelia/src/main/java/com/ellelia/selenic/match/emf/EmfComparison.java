package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.match.IMatch;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.ecore.EObject;

/**
 * EMF implementation of {@link IComparison}.
 *
 * @param <T> the mapped node type.
 * @param <S> the original model type.
 */
public class EmfComparison<T, S> implements IComparison<T, S> {
    /**
     * The original models are kept so that later right-side comparisons can reuse them.
     */
    private final S left, right;
    private final ModelMapping<T> leftMapping, rightMapping;
    private final BiFunction<S, ModelMapping<T>, EObject> modelBuilder;
    private final Comparison eComparison;

    /**
     * Construct a new comparison based on the two models
     *
     * @param monitor the comparison progress monitor.
     * @param left the left model
     * @param right the right model
     * @param modelBuilder builder to create the EMF subject from the given model.
     */
    public EmfComparison(Monitor monitor, S left, S right,
                         BiFunction<S, ModelMapping<T>, EObject> modelBuilder) {
        this.left = left;
        this.right = right;
        this.modelBuilder = modelBuilder;
        leftMapping = new ModelMapping<>();
        rightMapping = new ModelMapping<>();
        // Each side is built into its own mapping, so lookups are never mixed between the two
        // sides.
        final EObject eLeft = modelBuilder.apply(left, leftMapping);
        final EObject eRight = modelBuilder.apply(right, rightMapping);
        eComparison = buildComparison(monitor, eLeft, eRight);
    }

    /**
     * Construct a new comparison based on a new right model
     *
     * @param monitor the comparison progress monitor.
     * @param left the original left model.
     * @param right the original right model.
     * @param eLeft the previous EMF model representing the left model (to be reused).
     * @param leftMapping the previous node model mapping.
     * @param modelBuilder the builder of the new model.
     */
    private EmfComparison(Monitor monitor, S left, S right,
                          EObject eLeft,
                          ModelMapping<T> leftMapping,
                          BiFunction<S, ModelMapping<T>, EObject> modelBuilder) {
        this.left = left;
        this.right = right;
        this.modelBuilder = modelBuilder;
        this.leftMapping = leftMapping;
        // The reused left EMF model keeps its mapping, and only the new right side gets a fresh
        // mapping.
        rightMapping = new ModelMapping<>();
        final EObject eRight = modelBuilder.apply(right, rightMapping);
        eComparison = buildComparison(monitor, eLeft, eRight);
    }

    /**
     * Perform the comparison and, when debug logging is enabled, validate and log the result
     *
     * @param monitor the comparison progress monitor.
     * @param eLeft the EMF of the left data model.
     * @param eRight the EMF of the right data model.
     * @return the comparison the models.
     */
    private static Comparison buildComparison(Monitor monitor, EObject eLeft, EObject eRight) {
        final org.eclipse.emf.compare.Comparison eComparison = EmfCompareUtil.match(monitor, eLeft, eRight);
        final org.slf4j.Logger logger = Logger.getLogger();
        // Validation runs only when debug logging is enabled, because it walks the whole
        // comparison.
        if (logger.isDebugEnabled()) {
            EmfUtil.validate(eComparison, logger);
        }
        return eComparison;
    }

    @Override
    public S getLeft() {
        return left;
    }

    @Override
    public S getRight() {
        return right;
    }

    @Override
    public IComparison<T, S> rightCompare(S newRight) {
        return rightCompare(new LoggingMonitor(Logger.getLogger()), newRight);
    }

    @Override
    public IComparison<T, S> rightCompare(S newRight, long timeout) throws InterruptedException, TimeoutException {
        final Monitor monitor = new LoggingMonitor(Logger.getLogger());
        // The same monitor goes to the worker, so cancelling it on timeout can stop the ongoing
        // match.
        return match(monitor, () -> rightCompare(monitor, newRight), timeout);
    }

    /**
     * (non-API) Run a comparison with a timeout, cancelling the monitor on interruption or timeout.
     *
     * @param monitor the comparison progress monitor.
     * @param callable the comparison to run.
     * @param timeout the timeout.
     * @return the comparison result.
     */
    static <T, S> IComparison<T, S> match(Monitor monitor, Callable<IComparison<T, S>> callable, long timeout)
            throws InterruptedException, TimeoutException {
        IComparison<T, S> ret;
        try {
            ret = IComparisonStrategy.match(callable, timeout);
        } catch (InterruptedException | TimeoutException e) {
            // Cancellation happens before the exception is rethrown, and the caller still receives
            // the original exception.
            monitor.setCanceled(true);
            throw e;
        }
        return ret;
    }

    /**
     * (non-API) Perform right comparison.
     *
     * @param monitor the comparison progress monitor.
     * @param newRight the new right-side model.
     * @return a right-compared model.
     */
    private IComparison<T, S> rightCompare(Monitor monitor, S newRight) {
        // The old right side becomes the new left side. Its EMF root, taken from this comparison,
        // and its mapping are reused instead of being rebuilt.
        return new EmfComparison<>(monitor, this.right, newRight, EmfCompareUtil.getRightRoot(this.eComparison),
                                   this.rightMapping, this.modelBuilder);
    }

    @Override
    public IMatch<T> getMatch(T node) {
        final EObject eLeft = leftMapping.lookup(node);
        // Returns null when the node is not in the left mapping or has no match.
        final org.eclipse.emf.compare.Match eMatch = eLeft != null ? eComparison.getMatch(eLeft) : null;
        // Each call creates a new wrapper, so wrappers cannot be compared by identity.
        return eMatch != null ? new EmfMatch(eMatch) : null;
    }

    /**
     * Save comparison as XML.
     * @return the comparison XML.
     */
    @Override
    public String toString() {
        try {
            return EmfCompareUtil.save(eComparison);
        } catch(IOException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to serialize comparison", e);
            // If serialization fails, the default EMF string form is returned, so toString never
            // throws an IOException.
            return eComparison.toString();
        }
    }

    /**
     * EMF implementation of {@link IMatch}.
     */
    public class EmfMatch implements IMatch<T> {
        private final org.eclipse.emf.compare.Match eMatch;

        public EmfMatch(org.eclipse.emf.compare.Match eMatch) {
            this.eMatch = eMatch;
        }

        @Override
        public T getLeft() {
            final EObject left = eMatch.getLeft();
            return left != null ? leftMapping.lookup(left) : null;
        }

        @Override
        public T getRight() {
            final EObject right = eMatch.getRight();
            return right != null ? rightMapping.lookup(right) : null;
        }
    }
}
