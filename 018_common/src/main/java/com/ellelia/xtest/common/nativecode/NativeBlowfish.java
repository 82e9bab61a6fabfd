package com.ellelia.xtest.common.nativecode;

/**
 * Blowfish utilities, implemented using native code.
 * We're using it to decode series of 32bit integers used to represent features from Xtest registry value. 
 */
public final class NativeBlowfish {

  /**
   * Decode encoded features.
   * @param nHigh most significant eight bytes number
   * @param nLow least significant eight bytes number
   * @return an array of two <code>int</code> values: the first one for high, the second one for low
   */
  public static int[] decodeFeatures( final int nHigh, final int nLow ) throws NativeCodeException {
    // The return value is ignored; if loading failed, the native call below throws and is wrapped
    // instead.
    NativeDLL.loadLibrary();

    try {
      return doDecodeFeatures( nHigh, nLow );
    } catch( Throwable thr ) {
      // Any failure, including a missing native method, reaches callers as a checked
      // NativeCodeException.
      throw new NativeCodeException( thr );
    }
  }

  /**
   * Native method implementation. Process decoding using Blowfish algorithm to get features.
   * @param nHigh
   *          High part of the encoded features.
   * @param nLow
   *          Low part of the encoded features.
   * @return two-element array with decoded features (high part at index 0, low at index 1) or
   *         <code>null</code> in case of error. 
   */
  private static native int[] doDecodeFeatures( int nHigh, int nLow );


  /**
   * Prevent from instantiation.
   */
  private NativeBlowfish() {}

}
