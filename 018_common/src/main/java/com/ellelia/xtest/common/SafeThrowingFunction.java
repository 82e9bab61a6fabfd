package com.ellelia.xtest.common;

import java.util.function.Function;

/**
 * {@link Function<T,R>} that can throw checked exceptions.
 */
@FunctionalInterface
public interface SafeThrowingFunction<T, R, THR extends Throwable> {

  /**
   * Throwing version of {@link Function<T,R>#apply()}.
   * 
   * @param param Parameter.
   * @return Result.
   * @throws THR Some throwable.
   */
  R apply(T param) throws THR;

  /**
   * Use this as {@link Function<T,R>} unwrapping all checked exceptions into {@link RuntimeException}.
   */
  static <T, R, THR extends Throwable> Function<T, R> unchecked(SafeThrowingFunction<T, R, THR> f){
    return t -> {
      try {
        return f.apply(t);
      }catch(Throwable thr){
        // Every throwable, including unchecked ones and errors, gets wrapped in a new
        // RuntimeException.
        throw new RuntimeException(thr);
      }
    };
  }

  /**
   * Use this as {@link Function<T,R>} ignoring all exceptions and only logging them, returns null in this case.
   */
  static <T, R, THR extends Throwable> Function<T, R> logged(SafeThrowingFunction<T, R, THR> f){
    return t -> {
      try {
        return f.apply(t);
      }catch(Throwable thr){
        // A failure gives null, so callers cannot tell it from a genuine null result.
        Logger.getLogger().error(thr);
        return null;
      }
    };
  }
}
