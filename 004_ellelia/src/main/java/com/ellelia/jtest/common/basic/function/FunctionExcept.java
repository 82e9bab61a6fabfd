/*
 * One-argument function whose apply may throw the checked exception type X.
 */
package com.ellelia.jtest.common.basic.function;

public interface FunctionExcept<T, R, X extends Exception> {
  R apply(T t) throws X;
}
