/*
 * One-argument function returning a result and declaring no checked exceptions.
 */
package com.ellelia.jtest.common.basic.function;

public interface Function<T, R> {
  R apply(T t);
}
