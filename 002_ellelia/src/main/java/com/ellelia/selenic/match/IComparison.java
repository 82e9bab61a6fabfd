package com.ellelia.selenic.match;

import java.util.concurrent.TimeoutException;

/**
 * Storage and access for a comparison resulting from running an
 * {@link IComparisonStrategy}.
 */
public interface IComparison<T, S> {
    /**
     * @return the left object used in the comparison
     */
    S getLeft();

    /**
     * @return the previous comparison's right object used in the comparison or the
     * first comparison's left object
     */
    S getRight();

    /**
     * Compares the current left object with the given right object.
     * @param right The right object
     * @return the comparison
     */
    IComparison<T, S> rightCompare(S right);

    /**
     * Compares the current left object with the given right object. If the
     * comparison does not finish before the TTL, compare will be interrupted.
     * @param right The right object
     * @param ttl The time to live in milliseconds
     * @return the comparison
     * @throws InterruptedException The performed comparison was interrupted because it took too long.
     * @throws TimeoutException The performed comparison timed out on waiting.
     */
    IComparison<T, S> rightCompare(S right, long ttl) throws InterruptedException, TimeoutException;

    /**
     * Finds the given object in the current left object, and finds the closest
     * match in the right object.
     *
     * @param left The object to match in the left object.
     * @return an object containing the match or null if a matching object could not
     * be found
     */
    IMatch<T> getMatch(T left);
}
