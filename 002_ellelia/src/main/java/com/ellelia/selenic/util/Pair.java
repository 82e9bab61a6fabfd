package com.ellelia.selenic.util;

import java.util.Objects;

/**
 * Immutable pair of two values; either may be null. Equal when both values are equal.
 */
public final class Pair<F, S> {

    private final F first;
    private final S second;

    /**
     * Private; instances come only from create.
     */
    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null values.
        return Objects.hash(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Also false for null. Type arguments are erased, so pairs with equal values are equal
        // whatever their declared types.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
