package com.ellelia.xtest.common.crypto;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * One-way password hash of the traditional Unix crypt(3) form: two salt characters followed by
 * eleven hash characters.
 */
public class Crypt {

  /**
   * @param sPassword password to hash
   * @param sSalt two characters of {@link Password#SALT}
   * @return the hash, which starts with the salt
   */
  public String encrypt(String sPassword, String sSalt) {
    // Gives 13 characters: the two salt characters, then eleven hash characters. The same password
    // and salt always give the same hash.
    return UnixCrypt.crypt(sPassword, sSalt);
  }
}
