package com.ellelia.xtest.common;

/**
 * Lets code that throws a checked exception be passed where a plain Runnable is needed.
 */
@FunctionalInterface
public interface SafeThrowingRunnable<THR extends Throwable> {

  /**
   * Performs the operation, possibly throwing {@code THR}.
   */
  void run() throws THR;

  /**
   * Converts {@code SafeThrowingRunnable<T extends Throwable> runnable} to
   * {@code java.lang.Runnable} as {@code Runnable.run()} is not allowed to throw any exception.
   *
   * @param runnable the runnable to convert.
   * @return A Runnable, rethrowing original Throwable to {@code RuntimeException}.
   */
  static <THR extends Throwable> Runnable unchecked( SafeThrowingRunnable<THR> runnable ) {
    // The original Throwable is kept as the cause of the RuntimeException thrown to the caller.
    return () -> {
      try {
        runnable.run();
      }
      catch( Throwable t ) {
        throw new RuntimeException( t );
      }
    };
  }

  /**
   * Converts {@code SafeThrowingRunnable<T extends Throwable> runnable} to
   * {@code java.lang.Runnable} as {@code Runnable.run()} is not allowed to throw any exception.
   *
   * @param r the runnable to convert.
   * @return A Runnable, logging original to {@code Runnable}.
   */
  static <T extends Throwable> Runnable logged( SafeThrowingRunnable<T> r ) {
    // Failures are logged and swallowed, so the caller of run never learns that the task failed.
    return () -> {
      try {
        r.run();
      }
      catch( Throwable t ) {
        Logger.getLogger().error( t );
      }
    };
  }
}
