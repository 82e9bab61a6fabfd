package com.ellelia.xtest.common;

import java.util.function.Predicate;

/**
 * Represents an operation that tests a single argument, returns a {@code boolean} result and may
 * throw {@code THR}.
 */
@FunctionalInterface
public interface SafeThrowingPredicate<T, THR extends Throwable> {

  /**
   * Evaluates this predicate on the given argument.
   *
   * @param t the input argument
   * @return {@code true} if the input argument matches the predicate, otherwise {@code false}
   */
  boolean test( T t ) throws THR;

  /**
   * Converts {@code SafeThrowingPredicate<T, THR extends Throwable> predicate} to
   * {@code java.util.function.Predicate<T>} .
   *
   * @param predicate the predicate to convert.
   * @return A predicate that throws {@code RuntimeException} if an exception occurred during
   *         testing.
   */
  static <T, THR extends Throwable> Predicate<T> unchecked(
      SafeThrowingPredicate<T, THR> predicate ) {
    // Any Throwable, unchecked ones included, is wrapped in a new RuntimeException with the
    // original as its cause.
    return t -> {
      try {
        return predicate.test( t );
      }
      catch( Throwable thr ) {
        throw new RuntimeException( thr );
      }
    };
  }

  /**
   * Converts {@code SafeThrowingPredicate<T, THR extends Throwable> predicate} to
   * {@code java.util.function.Predicate<T>} .
   *
   * @param predicate the predicate to convert.
   * @return A predicate that logs an exception and returns {@code false} if an exception occurred
   *         during testing.
   */
  static <T, THR extends Throwable> Predicate<T> logged(
      SafeThrowingPredicate<T, THR> predicate ) {
    // A failed test counts as false, so in a filter the elements that throw are silently dropped
    // after logging.
    return t -> {
      try {
        return predicate.test( t );
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return false;
      }
    };
  }

}
