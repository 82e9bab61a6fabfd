package com.ellelia.xtest.common.crypto;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hex encoding and digests.
 */
public final class CodecUtils {

  /**
   * Holds static helpers only; it is never instantiated.
   */
  private CodecUtils() {
    // static helpers only
  }

  /** @return the lower case hex form of the bytes */
  public static String encodeHexString(byte[] data) {
    // Two characters per byte, so 4 bytes give 8 characters.
    return Hex.encodeHexString(data);
  }

  /** @return the lower case hex form of the SHA-1 digest of the UTF-8 bytes of the text */
  public static String shaHex(String sData) {
    // SHA-1 gives 20 bytes, so the result is always 40 hex characters.
    return DigestUtils.sha1Hex(sData);
  }
}
