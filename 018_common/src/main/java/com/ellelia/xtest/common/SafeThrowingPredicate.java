package com.ellelia.xtest.common;

import java.util.function.Predicate;

/**
 * {@link Predicate<T>} that can throw checked exceptions.
 */
@FunctionalInterface
public interface SafeThrowingPredicate<T, THR extends Throwable> {

  boolean test(T param) throws THR;

  /**
   * Use this as {@link Predicate<T>} unwrapping all checked exceptions into {@link RuntimeException}.
   */
  static <T, THR extends Throwable> Predicate<T> unchecked(SafeThrowingPredicate<T, THR> c){
    return t -> {
      try {
        return c.test(t);
      }catch(Throwable thr){
        // Every throwable, including unchecked ones and errors, gets wrapped in a new
        // RuntimeException.
        throw new RuntimeException(thr);
      }
    };
  }

  /**
   * Use this as {@link Predicate<T>} ignoring all exceptions and only logging them, returns false in this case.
   */
  static <T, THR extends Throwable> Predicate<T> logged(SafeThrowingPredicate<T, THR> c){
    return t -> {
      try {
        return c.test(t);
      }catch(Throwable thr){
        // A failure counts as false, so failing items get filtered out.
        Logger.getLogger().error(thr);
        return false;
      }
    };
  }
}
