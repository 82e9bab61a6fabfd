package com.ellelia.xtest.common.crypto.internal;

/**
 * Reversible cipher of passwords and other secrets kept as text.
 */
public interface IPasswordCipher {

  /**
   * @return whether the text has the form this cipher gives
   */
  boolean isEncrypted(String src);

  /**
   * @return the encrypted text, <code>null</code> for <code>null</code>
   */
  String encrypt(String src);

  /**
   * @return the decrypted text, <code>null</code> for <code>null</code>
   * @throws IllegalArgumentException if the text was not made by this cipher
   */
  String decrypt(String src);
}
