package com.ellelia.xtest.common.crypto;

/**
 * One-way password hash of the Unix crypt(3) form. A salt starting with "$6$" gives the SHA-512
 * form, which starts with the salt; a two-character salt gives the traditional form: the two salt
 * characters followed by eleven hash characters.
 */
public class Crypt {

  /**
   * @param sPassword password to hash
   * @param sSalt "$6$" or nothing followed by characters of {@link Password#SALT}, or a hash made
   *          by this method
   * @return the hash, which starts with the salt
   */
  public String encrypt(String sPassword, String sSalt) {
    return org.apache.commons.codec.digest.Crypt.crypt(sPassword, sSalt);
  }
}
