package com.ellelia.xtest.common.crypto;

/**
 * Utility class containing encoding and decoding methods.
 */
public final class EncodeUtil {

  private EncodeUtil() {
  }

  /**
   * Encodes array of bytes to standard hexadecimal string
   * @param aByteToEncode byte to be encoded
   * @return string with encoded passed byte
   */
  public static String hexEncode( byte [] aByteToEncode ) {
    return hexEncode(aByteToEncode,false);
  }

  /**
   * Decodes hex string in standard encoding (it is guaranteed that the same passed into hexEncode string
   * will be decoded).
   * @param sToDecode string to decode
   * @return decoded byte [] if passed string is divisible by 2
   */
  public static byte [] hexDecode( String sToDecode ) {
    return hexDecode(sToDecode, false);
  }

  /**
   * Decodes hex string in standard encoding (it is guaranteed that the same passed into hexEncode string
   * will be decoded).
   * Does not throw exception if something goes wrong, but returns <code>null</code>
   * @param sToDecode string to decode
   * @return decoded byte [] if passed string is divisible by 2, or <code>null</code> if something goes wrong
   */
  public static byte [] tryHexDecode( String sToDecode ) {
    return tryHexDecode(sToDecode, false);
  }

  /**
   * Encodes array of bytes to hex string using their inverse.
   * @param aByteToEncode byte to be encoded
   * @return string with encoded passed byte
   */
  public static String hexCryptoEncode( byte [] aByteToEncode ) {
    return hexEncode(aByteToEncode, true);
  }

  /**
   * Decodes hex string using their inverse.
   * @param sToDecode string to decode
   * @return decoded byte [] if passed string is divisible by 2
   */
  public static byte [] hexCryptoDecode( String sToDecode ) {
    return hexDecode(sToDecode, true);
  }

  /**
   * Decodes hex string using their inverse.
   * Does not throw exception if something goes wrong, but returns <code>null</code>
   * @param sToDecode string to decode
   * @return decoded byte [] if passed string is divisible by 2, or <code>null</code> if something goes wrong
   */
  public static byte [] tryHexCryptoDecode( String sToDecode ) {
    return tryHexDecode(sToDecode, true);
  }

  private static String hexEncode(byte[] aByteToEncode, boolean cryptoMode) {
    StringBuffer sbResult= new StringBuffer();
    for( byte byteToEncode : aByteToEncode ) {
      // In crypto mode, negative bytes map to 127 - b. For example, -1 becomes 128 ("80") and -128
      // becomes 255 ("ff"). Non-negative bytes stay as they are.
      int byteValue = !cryptoMode ? Byte.toUnsignedInt( byteToEncode ) : (byteToEncode>=0 ? byteToEncode : (127 - byteToEncode));
      String sByte= Integer.toHexString( byteValue );
      // Every byte is padded to two digits so decoding can split the string into fixed pairs. For
      // example, 10 becomes "0a".
      if( sByte.length()==1 ) sbResult.append( '0' );
      sbResult.append( sByte );
    }
    return sbResult.toString();
  }

  private static byte [] hexDecode(String sToDecode, boolean cryptoMode) {
    byte[] decodedBytes = tryHexDecode(sToDecode, cryptoMode);
    if (decodedBytes == null) {
      Logger.getLogger().warn("Illegal input to standard decode: " + sToDecode);
      return null;
    }
    return decodedBytes;
  }

  private static byte [] tryHexDecode(String sToDecode, boolean cryptoMode) {
    // sToDecode must not be null. An empty string decodes to an empty array.
    if( sToDecode.length()%2!=0) return null;
    // Only lowercase hex digits are accepted, so "FF" returns null.
    if( !checkDigits(sToDecode) ) return null;

    int length = sToDecode.length() >> 1;
    byte [] aByteResult = new byte[length];
    for( int i = 0; i < length; i++ ) {
      try {
        final String sByte = sToDecode.substring (i << 1, (i + 1) << 1);
        if( cryptoMode ) {
          int value = Integer.valueOf( sByte, 16 );
          // This reverses the crypto encoding. For example, 0x80 = 128 gives 127 - 128 = -1, and
          // 0xff = 255 gives -128.
          aByteResult[i] = (byte)(value <= 127 ? value : (127 - value));
        } else {
          // byteValue keeps the low 8 bits, so "ff" (255) becomes -1.
          aByteResult[i] = Integer.valueOf( sByte, 16 ).byteValue();
        }
      } catch ( NumberFormatException nfe ) {
        return null;
      }
    }
    return aByteResult;
  }

  private static boolean checkDigits(String sToDecode) {
    for (char aChar : sToDecode.toCharArray()) {
      if (aChar < '0' || aChar > '9') {
        if (aChar < 'a' || aChar > 'f') {
          return false;
        }
      }
    }
    return true;
  }

}
