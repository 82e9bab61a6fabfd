package com.ellelia.xtest.common.crypto;

/**
 * Cryptographic digest utility class.
 */
public final class DigestUtils
{
  //##############################################################################
  //## Public methods
  //##############################################################################
  /**
   * Encode given string using SHA digest algorithm and return hex representation
   * of computed 160-bit code.
   * <p>
   * Note: this class is thread-safe.
   * </p>
   * @return Hex-string SHA-encoded CharSequence.
   */
  public static String shaHex( String data )
  {
    // Each call hashes with SHA-1 and returns the 160-bit result as 40 hex characters, so equal
    // input strings always give equal output.
    return org.apache.commons.codec.digest.DigestUtils.shaHex( data );
  }
  
  
  //##############################################################################
  //## Constructor and utility classes
  //##############################################################################

  /**
   * Private ctor to prevent from creating class instances.
   */
  private DigestUtils() {}
}
