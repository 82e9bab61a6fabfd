package com.ellelia.xtest.common.crypto.internal;

/**
 * Encrypts with the first cipher and decrypts with the first cipher that recognizes the text, so
 * that texts of older ciphers still decrypt.
 */
public class CompoundCipher implements IPasswordCipher {

  private final IPasswordCipher[] _ciphers;

  /**
   * The first cipher encrypts, so at least one is required; an empty list fails in encrypt.
   */
  public CompoundCipher(IPasswordCipher... ciphers) {
    _ciphers = ciphers;
  }

  @Override
  public boolean isEncrypted(String src) {
    return findCipher(src) != null;
  }

  @Override
  public String encrypt(String src) {
    return _ciphers[0].encrypt(src);
  }

  @Override
  public String decrypt(String src) {
    if (src == null) {
      return null;
    }
    IPasswordCipher cipher = findCipher(src);
    if (cipher == null) {
      throw new IllegalArgumentException("Not an encrypted text.");
    }
    return cipher.decrypt(src);
  }

  private IPasswordCipher findCipher(String src) {
    if (src == null) {
      return null;
    }
    // Order matters: the first cipher that accepts the text decrypts it.
    for (IPasswordCipher cipher : _ciphers) {
      if (cipher.isEncrypted(src)) {
        return cipher;
      }
    }
    return null;
  }
}
