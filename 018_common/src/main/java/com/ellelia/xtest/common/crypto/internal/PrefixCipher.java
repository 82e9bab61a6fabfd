package com.ellelia.xtest.common.crypto.internal;

/**
 * Marks the text of another cipher with a prefix, so it is told from plain text at once.
 */
public class PrefixCipher implements IPasswordCipher {

  /** AES text marked as such. */
  public static final PrefixCipher DEFAULT = new PrefixCipher("{AES}", AES128Cipher.DEFAULT);

  /** Roll text marked as such. */
  public static final PrefixCipher LEGACY_DEFAULT = new PrefixCipher("{ROLL}", RollCipher.DEFAULT);

  private final String _sPrefix;
  private final IPasswordCipher _cipher;

  public PrefixCipher(String sPrefix, IPasswordCipher cipher) {
    _sPrefix = sPrefix;
    _cipher = cipher;
  }

  @Override
  public boolean isEncrypted(String src) {
    // Both the prefix and the inner form must match. A prefixed text that the inner cipher rejects
    // is not encrypted.
    return (src != null) && src.startsWith(_sPrefix) && _cipher.isEncrypted(src.substring(_sPrefix.length()));
  }

  @Override
  public String encrypt(String src) {
    // "x" encrypts to the prefix followed by the inner cipher's text.
    return (src == null) ? null : _sPrefix + _cipher.encrypt(src);
  }

  @Override
  public String decrypt(String src) {
    if (src == null) {
      return null;
    }
    // Only the prefix is checked here; the inner cipher checks the rest when it decrypts.
    if (!src.startsWith(_sPrefix)) {
      throw new IllegalArgumentException("Missing prefix " + _sPrefix);
    }
    return _cipher.decrypt(src.substring(_sPrefix.length()));
  }
}
