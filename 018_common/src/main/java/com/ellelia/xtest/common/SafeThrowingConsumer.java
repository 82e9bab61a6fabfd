package com.ellelia.xtest.common;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * {@link Consumer<T>} that can throw checked exceptions.
 */
@FunctionalInterface
public interface SafeThrowingConsumer<T, THR extends Throwable> {
  void accept(T param) throws THR;

  /**
   * Use this as {@link Consumer<T>} unwrapping all checked exceptions into {@link RuntimeException}.
   */
  static <T, THR extends Throwable> Consumer<T> unchecked(SafeThrowingConsumer<T, THR> c){
    return t -> {
      try {
        c.accept(t);
      }catch(Throwable thr){
        // Every throwable, including unchecked ones and errors, gets wrapped in a new
        // RuntimeException.
        throw new RuntimeException(thr);
      }
    };
  }

  /**
   * Use this as {@link Consumer<T>} ignoring all exceptions and only logging them.
   */
  static <T, THR extends Throwable> Consumer<T> logged(SafeThrowingConsumer<T, THR> c){
    return t -> {
      try {
        c.accept(t);
      }catch(Throwable thr){
        // The exception is logged and the value is silently skipped.
        Logger.getLogger().error(thr);
      }
    };
  }

  /**
   * Use this as {@link Consumer<T>} unwrapping all checked exceptions into given {@link RuntimeException}.
   */
  static <T, THR extends Throwable> Consumer<T> repackaged(SafeThrowingConsumer<T, THR> c, Function<Throwable,? extends RuntimeException> exceptionPackager){
    return t -> {
      try {
        c.accept(t);
      }catch(Throwable thr){
        // The packager decides the thrown type; it receives every throwable, including errors.
        throw exceptionPackager.apply(thr);
      }
    };
  }
}
