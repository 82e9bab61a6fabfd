package com.ellelia.xtest.common.crypto.internal;

import com.ellelia.xtest.common.crypto.EncodeUtil;
import com.ellelia.xtest.common.crypto.RollCrypt;

import java.io.UnsupportedEncodingException;

/**
 * Legacy cipher: {@link RollCrypt} over a fixed key table, giving lower case hex text.
 */
public class RollCipher implements IPasswordCipher {

  public static final RollCipher DEFAULT = new RollCipher(new int[] { 7, 3, 11, 5, 13, 2, 17, 19 });

  private final RollCrypt _crypt;

  public RollCipher(int[] aKeys) {
    _crypt = new RollCrypt(aKeys);
  }

  @Override
  public boolean isEncrypted(String src) {
    // Any non-empty text that decodes as hex counts, so a plain text made only of hex digits
    // passes too. A prefix is needed to tell them apart.
    return (src != null) && !src.isEmpty() && (EncodeUtil.tryHexDecode(src) != null);
  }

  @Override
  public String encrypt(String src) {
    try {
      return _crypt.doEncrypt(src);
    } catch (UnsupportedEncodingException e) {
      // The checked encoding error becomes the exception that the interface declares.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public String decrypt(String src) {
    // Null skips the check and goes to RollCrypt as it is.
    if ((src != null) && !isEncrypted(src)) {
      throw new IllegalArgumentException("Not a hex text.");
    }
    try {
      return _crypt.doDecrypt(src);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
