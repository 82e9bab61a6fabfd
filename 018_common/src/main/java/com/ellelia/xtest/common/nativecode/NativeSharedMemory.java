package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.USystem;

/**
 * API for native Shared Memory access.
 */
public class NativeSharedMemory
{

  /**
   * Result code indicating that new shared memory was created.
   */
  public static final int  RESULT_SM_CREATED       = 1;

  /**
   * Result code indicating that the shared memory already existed.
   */
  public static final int  RESULT_SM_EXISTING      = 2;

  private String           _sKey                   = null;
  /**
   * A value of -1 means the int key is unset; initSharedMemory checks for this sentinel.
   */
  private int              _key                    = -1;

  /**
   * Creates new NativeSharedMemory object.
   */

  public NativeSharedMemory()
  {
    // The library is loaded here so the native methods are bound before any instance method calls
    // them.
    NativeDLL.loadLibrary();
  }

  /**
   * Sets the keys.
   * 
   * @param sKey
   *        The key for the Shared Memory in string format
   * @param key
   *        The key for the Shared Memory in int format
   */
  public void setKeys( String sKey, int key )
  {
    _key = key;
    _sKey = sKey;
  }

  /**
   * Opens, or creates if not exists, a Shared Memory with the key set up by a {@link #setKeys(String, int)} method.
   * 
   * @return result : one of values: {@link #RESULT_SM_CREATED}, or
   *         {@link #RESULT_SM_EXISTING}
   * @throws NativeCodeException
   *         if the Shared Memory cannot be opened nor created
   */
  public int initSharedMemory()
    throws NativeCodeException
  {
    // This fails only when both keys are still unset. Setting either the string key or the int key
    // is enough to proceed.
    if( _sKey == null && _key == -1 ) {
      throw new NativeCodeException( "Key not set.", null ); //$NON-NLS-1$
    }

    // An existing segment is opened first, and one is created only when none exists. So
    // RESULT_SM_EXISTING wins whenever both calls could succeed.
    if( getHandleNative() ) {
      return RESULT_SM_EXISTING;
    }
    else if( createHandleNative() ) {
      return RESULT_SM_CREATED;
    }
    else {
      // This may return null if the native error code is 0, in which case the message ends with
      // "null".
      String sErrorMessage = createErrorMessage();
      throw new NativeResultException( "Can't initialise shared memory. Native error message: " + sErrorMessage ); //$NON-NLS-1$
    }

  }

  /**
   * Unlocks the Shared Memory.
   * 
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   * @throws NativeResultException
   *         if any error occurrs, wraps error message received from native
   *         code
   */
  public boolean unlockSharedMemory()
    throws NativeResultException
  {
    boolean bResult = false;
    bResult = unlockSharedMemoryNative();
    if( !bResult ) {
      // handleError throws only when an error message exists. If the native error code is 0, it
      // returns quietly and false is still returned to the caller.
      handleError();
    }
    // The keys are reset only when no exception was thrown. After a reset, setKeys must be called
    // again before initSharedMemory.
    _sKey = null;
    _key = -1;
    return bResult;
  }

  /**
   * Sets the byte vector into the Shared Memory.
   * 
   * @param aByteArray
   *        The byte vector to set
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   * @throws NativeResultException
   *         if any error occurrs, wraps error message received from native
   *         code
   */
  public boolean setByteArray( byte[] aByteArray )
    throws NativeResultException
  {
    boolean bResult = setByteArrayNative( aByteArray );
    if( !bResult ) {
      handleError();
    }
    return bResult;
  }

  /**
   * Gets the bytes from the Shared Memory.
   * 
   * @param aByteArray
   *        The array to place the result in
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   * @throws NativeResultException
   *         if any error occurrs, wraps error message received from native
   *         code
   */
  public boolean getByteArray( byte[] aByteArray )
    throws NativeResultException
  {
    boolean bResult = getByteArrayNative( aByteArray );
    if( !bResult ) {
      handleError();
    }
    return bResult;
  }

  /*
   * Handles error of native code and throws corresponding exception.
   */
  private static void handleError()
    throws NativeResultException
  {
    // A null message means the native side reports no error, so the failure is returned to the
    // caller rather than thrown.
    String sErrorMessage = createErrorMessage();
    if( sErrorMessage != null ) {
      throw new NativeResultException( sErrorMessage );
    }
  }

  /*
   * Creates error message for native API that has been either a success or ended with an error.
   */
  private static String createErrorMessage()
  {
    String sOsName = USystem.getPlatformOSName();
    // Native error state is queried only on win32 and linux. Elsewhere a fixed, non-null message
    // is returned, so handleError always throws there.
    if( !"win32".equals( sOsName ) && !"linux".equals( sOsName ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      return "Unknown error in native library related to Shared Memory";
    }
    int code = getErrorCodeNative();
    // Error code 0 means no error, which makes handleError a no-op.
    if( code == 0 ) {//No error
      return null;
    }
    String sMessage = getErrorMessageNative();
    // A null native message becomes an empty string so the code and source still form a readable
    // message.
    if( sMessage == null ) {
      sMessage = ""; //$NON-NLS-1$
    }
    // The source is not null-checked and would appear as "null", e.g. " [code: 5 source: null]".
    String sSource = getErrorSourceNative();
    return sMessage
        + " [code: " + code + " source: " + sSource + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  }

  /**
   * Sets the byte vector into the Shared Memory.
   * 
   * @param aByteArray
   *        The byte vector to set
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   */
  private native boolean setByteArrayNative( byte[] aByteArray );

  /**
   * Gets the bytes from the Shared Memory.
   * 
   * @param aByteArray
   *        The array to place the result in
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   */
  private native boolean getByteArrayNative( byte[] aByteArray );

  /**
   * Unlocks the Shared Memory.
   * 
   * @return {@code true} if operation completed successfully and {@code false} otherwise
   */
  private native boolean unlockSharedMemoryNative();

  /**
   * Creates a handle to a new Shared Memory
   * 
   * @return {@code true} if created and {@code false} otherwise
   */
  private native boolean createHandleNative();

  /**
   * Gets a handle to an existing Shared Memory if it exists.
   * 
   * @return {@code true} if an existing Shared Memory was opened and {@code false} otherwise
   */
  private native boolean getHandleNative();

  /**
   * Retrieves information on an error during native.
   * 
   * @return error number of source error or 0 if there's no error
   */
  private static native int getErrorCodeNative();

  /**
   * Retrieves information on an error during native.
   * 
   * @return source of error message or null if there's no error
   */
  private static native String getErrorSourceNative();

  /**
   * Retrieves information on an error during native.
   * 
   * @return error message or null if there's no message
   */
  private static native String getErrorMessageNative();

}
