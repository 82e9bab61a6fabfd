/*
 * Converts passwords to and from a lowercase hex form. encryptPassword adds a repeating
 * per-position key to each UTF-8 byte and hex-encodes the result, and decryptPassword hex-decodes,
 * subtracts the same keys and rebuilds a UTF-8 string. isEncrypted guesses whether a value has
 * that form, and decryptIfNecessary decrypts only values that pass the guess.
 */
package com.ellelia.selenic.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A utility class to encrypt and decrypt passwords.
 *
 */
public final class CryptUtil
{
   //Salt used for simple password encryption.
   private static int[] _keys= new int[]{0, 0, 0, 0, 0, 0};

   private CryptUtil() {}

   /**
    * Decrypt a password if necessary.
    * @param password the password to decrypt
    * @return the decrypted password if it was encrypted, otherwise the original password
    */
   public static String decryptIfNecessary(String password) {
      // A null password comes back as null, and if decryption throws, the original value is
      // returned unchanged.
      if (password != null) {
         if (isEncrypted(password)) {
            try {
                password = decryptPassword(password);
            }
            catch (UnsupportedEncodingException uee) { }
         }
      }
      return password;
   }

   /**
    * An heuristic to guess if the given String is a valid encoded String.
    * @param sPassword the password to evaluate
    * @return <code>true</code> if the encoded result looks valid.
    */
   public static boolean isEncrypted( String sPassword )
   {
      byte[] abPassword = hexDecode( sPassword );
      if ( abPassword == null )
         return false;
      try
      {
         // Any even-length run of lowercase hex digits decodes, so the guess rests on the
         // decrypted text having no control or whitespace characters; an empty string passes and
         // counts as encrypted.
         String sDecrypted = decryptPassword( sPassword );
         int length = sDecrypted.length();
         for (int i = 0; i < length; i++) {
            int codePoint = sDecrypted.codePointAt(i);
            if ( Character.isISOControl( codePoint )
                || Character.isWhitespace( codePoint ) )
               return false;
         }
      }
      catch ( UnsupportedEncodingException uee )
      {
         return false;
      }
      return true;
   }

   public static String decryptPassword( String sToDecrypt )
                       throws UnsupportedEncodingException
   {
      if ( sToDecrypt == null )
         return null;

      byte[] abResult= hexDecode( sToDecrypt );
      if ( abResult == null )
         throw new UnsupportedEncodingException();
      // The key index wraps with i % _keys.length, so with six entries byte 7 uses the same key as
      // byte 1.
      for ( int i = 0 ; i < abResult.length ; i++ )
         abResult[i] -= _keys[i % _keys.length];
      return new String( abResult, StandardCharsets.UTF_8);
   }

   public static String encryptPassword( String toCrypt )
                       throws UnsupportedEncodingException
   {
      if ( toCrypt == null )
         return null;

      byte[] abResult= toCrypt.getBytes(StandardCharsets.UTF_8);
      if ( abResult == null )
         throw new UnsupportedEncodingException();
      for ( int i = 0 ; i < abResult.length ; i++ )
         abResult[i] += _keys[i % _keys.length];
      return hexEncode( abResult );
   }

   private static int unsignedValue( byte value )
   {
      // Maps negative bytes into 128..255 so each byte fits two hex digits, e.g. -1 becomes 127 -
      // (-1) = 128, written "80"; signedValue reverses this.
      return (value >= 0) ? value : 127 - value;
   }

   private static byte signedValue( int value )
   {
      return (byte) ((value <= 127) ? value : 127 - value);
   }

   private static String hexEncode( byte[] aByteToEncode )
   {
      StringBuffer sbResult= new StringBuffer();
      for ( int i = 0, length = aByteToEncode.length ; i < length ; i++ )
      {
         String sByte= Integer.toHexString( unsignedValue(aByteToEncode[i]) );
         if ( sByte.length() == 1 )
            sbResult.append( '0' );
         sbResult.append( sByte );
      }
      return sbResult.toString();
   }

   private static byte[] hexDecode( String sToDecode )
   {
      // An odd length, or any character outside 0-9 and a-f (uppercase included), yields null,
      // which callers treat as not encrypted or turn into UnsupportedEncodingException.
      if ( sToDecode.length() % 2 != 0 )
      {
         return null;
      }
      if ( !checkDigits( sToDecode ) )
      {
         return null;
      }
      int length= sToDecode.length() >> 1;
      byte[] aByteResult= new byte[ length ];
      for ( int i= 0 ; i < length ; i++ )
      {
         String sByte;
         try
         {
            sByte= sToDecode.substring( i << 1, (i + 1) << 1 );
            // Each two-character pair is parsed as base 16 and mapped back to a signed byte, e.g.
            // "80" gives 128, then 127 - 128 = -1.
            aByteResult[i]= signedValue( Integer.valueOf( sByte, 16 ) );
         }
         catch ( NumberFormatException nfe )
         {
            return null;
         }
      }
      return aByteResult;
   }

   private static boolean checkDigits( String sToDecode )
   {
      char[]  aChars= sToDecode.toCharArray();
      for (char aChar : aChars)
      {
           if ( (aChar < '0') || (aChar > '9') )
            if ( (aChar < 'a') || (aChar > 'f') )
               return false;
      }
      return true;
   }
}
