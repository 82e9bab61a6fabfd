package com.ellelia.xtest.common.crypto;

import java.util.Random;

/**
 * Provides utility methods for managing passwords.
 */
public final class Password
{
  /** Characters possible for salt */
  public static final String SALT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";

  /**
   * Encrypts password in the SHA-512 crypt form with a random salt.
   * @param sPassword source password.
   */
  public static String encryptPassword( String sPassword )
  {
    Crypt crypt = new Crypt();
    return crypt.encrypt( sPassword, "$6$" + getSalt() );
  }
  
  /**
   * Check if correct password is given for encrypted password.
   * @param sEncPassword
   *          Encrypted password.
   * @param sPassword
   *          Password to check.
   * @return <code>true</code> on correct password.
   */
  public static boolean checkPassword( String sEncPassword, String sPassword )
  {
    Crypt crypt = new Crypt();
    if( sEncPassword != null && sPassword!= null && sEncPassword.length() >= 2 &&
        sEncPassword.equals( crypt.encrypt( sPassword, sEncPassword ) ) ) {
      return true;
    }
    return false;
  }
  
  /**
   * Check if a password is correct.
   * @param sPassword Password to check.
   * @return Returns true on correct one.
   */
  public static boolean isCorrectPassword( String sPassword )
  {
    for( int i = 0, length = sPassword.length(); i < length; i++ ) {
      if( Character.isWhitespace( sPassword.charAt( i ) ) ||
          Character.isSpaceChar( sPassword.charAt( i ) ) ) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Return salt for encrypted password.
   */
  private static String getSalt()
  {
    StringBuffer sb = new StringBuffer();
    Random rnd = new Random();
  
    for( int i = 0; i < 16; ++i ) {
      int r = Math.abs( rnd.nextInt() ) % SALT.length();
      sb.append( SALT.charAt( r ) );
    }
    
    return sb.toString();
  }

  /**
   * Private constructor.
   */
  private Password()
  {}
}
