package com.ellelia.xtest.common;

import java.util.function.Function;

/**
 * Lets a function that throws a checked exception be used where a java.util.function.Function is
 * expected.
 */
@FunctionalInterface
public interface SafeThrowingFunction<T, R, THR extends Throwable> {

  /**
   * Applies this function to the given argument.
   *
   * @param t the function argument
   * @return the function result
   */
  R apply( T t ) throws THR;

  /**
   * Converts {@code SafeThrowingFunction<T, R, THR extends Throwable> function} to
   * {@code java.util.function.Function<T,R>} .
   *
   * @param function the function to convert.
   * @return A function that throws {@code RuntimeException} if an exception occurred during
   *         applying the original one.
   */
  static <T, R, THR extends Throwable> Function<T, R> unchecked(
      SafeThrowingFunction<T, R, THR> function ) {
    // Any Throwable is wrapped with the original as the cause, so callers get a RuntimeException
    // even when the function threw one itself.
    return t -> {
      try {
        return function.apply( t );
      }
      catch( Throwable thr ) {
        throw new RuntimeException( thr );
      }
    };
  }

  /**
   * Converts {@code SafeThrowingFunction<T, R, THR extends Throwable> function} to
   * {@code java.util.function.Function<T,R>} .
   *
   * @param function the function to convert.
   * @return A function that logs an exception and returns null if an exception occurred during
   *         applying the original one.
   */
  static <T, R, THR extends Throwable> Function<T, R> logged(
      SafeThrowingFunction<T, R, THR> function ) {
    // On failure the result is null, so callers cannot tell a failed call from a function that
    // really returned null.
    return t -> {
      try {
        return function.apply( t );
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    };
  }

}
