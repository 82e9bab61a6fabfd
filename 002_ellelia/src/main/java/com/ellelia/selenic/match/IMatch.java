package com.ellelia.selenic.match;

/**
 * Storage and access for a match produced by running an
 * {@link IComparison}.
 */
public interface IMatch<T> {
    /**
     * @return the left object used in the match
     */
    T getLeft();

    /**
     * @return the right object used in the match
     */
    T getRight();
}
