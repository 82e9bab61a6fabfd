package com.ellelia.xtest.common.crypto;

import java.io.UnsupportedEncodingException;

/**
 * Simple Roll Crypt algorithm, provides encode-decode capabilities
 * for given input string that based on roll crypt key table.
 */
public class RollCrypt {

  /**
   * Combined encryption key.
   */
  private int[] _keys = null;

  /**
   * Creates roll crypt for given key table.
   * @param aKeys
   *          Encryption keys.
   */
  public RollCrypt( int[] aKeys )
  {
    if( aKeys == null || aKeys.length < 1 ){
      throw new IllegalArgumentException( "Need at least one element in key table." );
    }
    // The array is kept as given, so later changes to it by the caller change both encryption and
    // decryption.
    _keys = aKeys;
  }

  /**
   * Method performs input string encryption that involves addition and
   * subtraction operations. Method provides encoding to UTF-8.
   * @param sToEncrypt
   *          String to encrypt.
   * @return Encrypted string, <code>null</code> if input string was a <code>null</code>.
   * @throws UnsupportedEncodingException
   *           In case of any problem with UTF-8 encoding.
   */
  public String doEncrypt( String sToEncrypt ) throws UnsupportedEncodingException
  {
    if( sToEncrypt == null ){
      return null;
    }
    byte[] abResult = sToEncrypt.getBytes( "UTF-8" );
    if( abResult == null ) {
      throw new UnsupportedEncodingException();
    }

    for( int i = 0; i < abResult.length; i++ ) {
      // Byte addition wraps modulo 256 and only the key's low 8 bits count. For example, with keys
      // {1, 2}, "AB" (0x41, 0x42) becomes 0x42, 0x44.
      abResult[i] += _keys[ i % _keys.length ];
    }

    return EncodeUtil.hexEncode( abResult );
  }

  /**
   * Method performs input string decryption that involves addition and
   * subtraction operations. Method provides decoding from UTF-8.
   * @param sToDecrypt
   *          String to decrypt.
   * @return Decrypted input string, <code>null</code> if input string was null.
   * @throws UnsupportedEncodingException
   *           In case of any problem with UTF-8 encoding.
   */
  public String doDecrypt( String sToDecrypt ) throws UnsupportedEncodingException
  {
    if( sToDecrypt == null ){
      return null;
    }
    byte[] abResult = EncodeUtil.hexDecode( sToDecrypt );
    if( abResult == null ){
      throw new UnsupportedEncodingException();
    }

    for( int i = 0; i < abResult.length; i++ ) {
      // This only undoes the encryption if the same key table is used and byte positions line up
      // from index 0.
      abResult[i] -= _keys[ i % _keys.length ];
    }

    // Bytes that are not valid UTF-8, for example after a wrong key, become replacement characters
    // rather than causing an exception.
    return new String( abResult, "UTF-8" );
  }

}
