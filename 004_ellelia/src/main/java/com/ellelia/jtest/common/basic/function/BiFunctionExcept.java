/*
 * Two-argument function whose apply may throw the checked exception type X.
 */
package com.ellelia.jtest.common.basic.function;

public interface BiFunctionExcept<T, U, R, X extends Exception> {
  R apply(T t, U u) throws X;
}
