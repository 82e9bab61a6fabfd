package com.ellelia.xtest.common.nativecode;

/**
 * Process ID getter implemented using native code.
 */
public final class NativeProcessId {

  /**
   * Get the current process id using native code.
   * @return process id or 0 in case of error
   */
  public static int getProcessId() throws NativeCodeException {
    // The load result is ignored; a failed load shows up as a wrapped exception from the native
    // call.
    NativeDLL.loadLibrary();

    try {
      return processId();
    } catch( Throwable thr ) {
      throw new NativeCodeException( thr );
    }
  }

  /**
   * Native method implementation. Obtains the process id using native code.
   * @return Process id or <code>0</code> in case of failure.
   */
  private static native int processId();

  /** Hidden constructor of utility class. */
  private NativeProcessId() {
  }

}
