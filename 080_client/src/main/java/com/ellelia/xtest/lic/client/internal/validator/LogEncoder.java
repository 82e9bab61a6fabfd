package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts/Decrypts logging string.
 */
public final class LogEncoder
{
  /**
   * Encoding key.
   */
  private static final byte[] KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                               0x00, 0x00, 0x00, 0x00};

  /**
   * Encrypts a string.
   * 
   * @param sToEncrypt String to encrypt.
   * @return Encrypted string.
   * @throws UnsupportedEncodingException if the input string cannot be encoded.
   */
  public static String doEncrypt( String sToEncrypt ) throws UnsupportedEncodingException
  {
    // A null input gives null rather than an exception, so callers can pass an absent log string
    // through unchanged.
    if( sToEncrypt == null ) {
      return null;
    }

    byte[] abResult = sToEncrypt.getBytes( "UTF-8" );
    if( abResult == null ) {
      throw new UnsupportedEncodingException();
    }

    // Each byte is shifted by the key byte at the same position modulo the key length. Byte
    // addition wraps, so any input byte value is allowed.
    for( int i=0; i < abResult.length; i++ ) {
      abResult[i] += KEY[i % KEY.length];
    }

    // The output is hex, twice the UTF-8 length; for example, a two-byte input becomes four hex
    // characters.
    return new String( Hex.encode( abResult ), "UTF-8" );
  }

  /**
   * Decrypts a string.
   * 
   * @param sToDecrypt String to decrypt.
   * @return Decrypted string.
   * @throws UnsupportedEncodingException if the input string cannot be decoded.
   */
  public static String doDecrypt( String sToDecrypt ) throws UnsupportedEncodingException
  {
    if( sToDecrypt == null ) {
      return null;
    }
    byte[] abResult = null;
    try {
      // Malformed hex is logged here and then reported below as UnsupportedEncodingException.
      abResult = Hex.decode( sToDecrypt.getBytes( "UTF-8" ) );
    }catch( ArrayIndexOutOfBoundsException exc ) {
      ParasoftLogger.getLogger( LogEncoder.class ).error( exc );
    }

    if( abResult == null ) {
      throw new UnsupportedEncodingException();
    }

    // This reverses doEncrypt, subtracting the same key byte at the same position. It round-trips
    // only text produced by doEncrypt.
    for( int i=0; i < abResult.length; i++ ) {
      abResult[i] -= KEY[i % KEY.length];
    }

    return new String( abResult, "UTF-8" );
  }

  private LogEncoder()
  {
  }
}
