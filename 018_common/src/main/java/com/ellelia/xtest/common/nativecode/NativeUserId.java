package com.ellelia.xtest.common.nativecode;

/**
 * API for getting user id from native code.
 */
public final class NativeUserId
{

  /**
   * Use {@link #getUserId()}.
   */
  private NativeUserId()
  {
    // Utility class -- prevents instantiation
  }

  /**
   * Retrieves an identifier of the current user from the native code.
   * 
   * @return A user identifier
   * @throws NativeCodeException
   *         If there was an error communicating with the native code
   */
  public static int getUserId()
    throws NativeCodeException
  {
    // The library is loaded first so the native userId call is bound before it runs.
    NativeDLL.loadLibrary();
    try {
      return userId();
    }
    catch( Throwable t ) {
      // Any Throwable, including errors raised by a missing native binding, is wrapped so callers
      // only need to handle NativeCodeException.
      throw new NativeCodeException( t );
    }
  }

  private native static int userId();

}
