package com.ellelia.xtest.common;

import java.util.function.Consumer;

/**
 * Represents an operation that accepts a single argument, returns no result and may throw
 * {@code THR}.
 */
@FunctionalInterface
public interface SafeThrowingConsumer<T, THR extends Throwable> {
  /**
   * Performs this operation on the given argument.
   *
   * @param t the input argument
   */
  void accept( T t ) throws THR;

  /**
   * Converts {@code SafeThrowingConsumer<T, THR extends Throwable> consumer} to
   * {@code java.util.function.Consumer<T>} .
   *
   * @param consumer the consumer to convert.
   * @return A typed consumer that throws {@code RuntimeException} if an exception occurred during
   *         accepting argument.
   */
  static <T, THR extends Throwable> Consumer<T> unchecked(
      SafeThrowingConsumer<T, THR> consumer ) {
    // The original Throwable becomes the cause of the RuntimeException, so callers can unwrap it;
    // a RuntimeException thrown by the consumer is wrapped again, not rethrown as is.
    return t -> {
      try {
        consumer.accept( t );
      }
      catch( Throwable thr ) {
        throw new RuntimeException( thr );
      }
    };
  }

  /**
   * Converts {@code SafeThrowingConsumer<T, THR extends Throwable> consumer} to
   * {@code java.util.function.Consumer<T>} .
   *
   * @param consumer the consumer to convert.
   * @return A typed consumer that logs an exception if an exception occurred during accepting
   *         argument.
   */
  static <T, THR extends Throwable> Consumer<T> logged(
      SafeThrowingConsumer<T, THR> consumer ) {
    // Every failure, Errors included, is logged and dropped, so the next element of a stream or
    // loop is still processed.
    return t -> {
      try {
        consumer.accept( t );
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      }
    };

  }
}
