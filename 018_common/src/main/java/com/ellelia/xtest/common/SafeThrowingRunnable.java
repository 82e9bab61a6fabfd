package com.ellelia.xtest.common;

/**
 * {@link Runnable} that can throw checked exceptions.
 */
@FunctionalInterface
public interface SafeThrowingRunnable<THR extends Throwable> {
  void run() throws THR;

  /**
   * Use this as {@link Runnable} unwrapping all checked exceptions into {@link RuntimeException}.
   */
  static <THR extends Throwable> Runnable unchecked(SafeThrowingRunnable<THR> r){
    return () -> {
      try {
        r.run();
      }catch(Throwable thr){
        // Every throwable, including unchecked ones and errors, gets wrapped in a new
        // RuntimeException.
        throw new RuntimeException(thr);
      }
    };
  }

  /**
   * Use this as {@link Runnable} ignoring all exceptions and only logging them.
   */
  static <T extends Throwable> Runnable logged(SafeThrowingRunnable<T> r){
    return () -> {
      try {
        r.run();
      }catch(Throwable thr){
        // The exception is logged and the call returns normally.
        Logger.getLogger().error(thr);
      }
    };
  }
}
