/*
 * Static helpers that encrypt and decrypt password strings and byte data; each timed call starts a
 * profiler meter and stops it in finally. Password strings go through one compound cipher built
 * from the AES, prefix and roll ciphers, while byte data uses one of two AES CBC variants. A
 * command-line main encrypts a file or directory tree. Each file's content is written as a
 * length-prefixed encrypted record into a sibling file named with an "encrypted-" prefix, and
 * readEncryptedString reads such a record back.
 */
package com.ellelia.xtest.common.crypto;

import com.ellelia.xtest.common.crypto.internal.AES128Cipher;
import com.ellelia.xtest.common.crypto.internal.CompoundCipher;
import com.ellelia.xtest.common.crypto.internal.IPasswordCipher;
import com.ellelia.xtest.common.crypto.internal.PrefixCipher;
import com.ellelia.xtest.common.crypto.internal.RollCipher;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

/**
 * Contains common methods for crypto.
 */
public final class CryptUtil {

  private CryptUtil() {
  }

  /**
   * Returns true if the passed password is encrypted (with new/default algorithm).
   */
  public static boolean isEncryptedPassword( String src ) {
    return _PASSWORD_CIPHER.isEncrypted(src);
  }

  /**
   * Returns true if the passed text is encrypted with any of the known algorithms, so it is to be
   * decrypted before use.
   */
  public static boolean isEncrypted( String src ) {
    // Delegates to the same compound cipher as isEncryptedPassword, so both methods return the
    // same answer for any input.
    return _PASSWORD_CIPHER.isEncrypted(src);
  }
  
  /**
   * Gets the password encrypted in a way ready to pass to formatters.
   */
  public static String encryptPassword( String src ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.encryptPassword");
    meter.start();
    try {
      return _PASSWORD_CIPHER.encrypt( src );
    } finally {
      meter.stop();
    }
  }
  
  /**
   * Generates password encrypted using the legacy algorithm.
   */
  public static String legacyEncryptPassword( String src ) {
    // Bypasses the compound cipher and calls the roll cipher directly.
    return RollCipher.DEFAULT.encrypt( src );
  }

  /**
   * Decrypt the password coming from formatters/tests.
   *
   * @param src password as string.
   * @return decrypted password.
   */
  public static String decryptPassword( String src ) throws UnsupportedEncodingException {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.decryptPassword");
    meter.start();
    try {
      return _PASSWORD_CIPHER.decrypt( src );
    } catch (IllegalArgumentException iae) {
      // Cipher failures arrive as IllegalArgumentException and are rethrown as a checked
      // UnsupportedEncodingException with the same message. The meter still stops in finally.
      throw new UnsupportedEncodingException(iae.getMessage());
    } finally {
      meter.stop();
    }
  }

  /**
   * Encrypt and decrypt both use the salted CBC variant, while the LS pair below uses the
   * pseudo-salt variant. Bytes must be decrypted by the method matching the one that encrypted
   * them.
   */
  public static byte[] encrypt(byte[] aByte) {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.encrypt");
    meter.start();
    try {
      return AES128Cipher.CBC_WITH_SALT.encrypt(aByte);
    } finally {
      meter.stop();
    }
  }

  public static byte[] decrypt(byte[] aByte) {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.decrypt");
    meter.start();
    try {
      return AES128Cipher.CBC_WITH_SALT.decrypt(aByte);
    } finally {
      meter.stop();
    }
  }

  /**
   * Encrypts License Server data.
   */
  public static byte[] encryptLSData(byte[] aByte) {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.encryptLSData");
    meter.start();
    try {
      return AES128Cipher.CBC_WITH_PSEUDO_SALT.encrypt(aByte);
    } finally {
      meter.stop();
    }
  }

  /**
   * Decrypts License Server data.
   */
  public static byte[] decryptLSData(byte[] aByte) {
    PerformanceMeter meter = Profiler.getDefault().getMeter(CryptUtil.class, "CryptUtil.decryptLSData");
    meter.start();
    try {
      return AES128Cipher.CBC_WITH_PSEUDO_SALT.decrypt(aByte);
    } finally {
      meter.stop();
    }
  }

  /**
   * Returns annonymized string when password (or other secret) doesn't have be revealed e.g. for logging purposes.
   */
  public static String anonymize( String src ) {
    // Returns fixed markers, so neither the content nor the length of the secret appears. For
    // example, null gives ">>not set<<", "" gives ">>empty<<", and "abc" gives ">>hidden<<".
    if (src == null) {
      return ">>not set<<";
    }
    return src.isEmpty() ? ">>empty<<" : ">>hidden<<";
  }
  
  /**
   * Built once at class initialisation, which completes before any static method of this class
   * runs, so the field's position after the methods does not matter.
   */
  private static final IPasswordCipher _PASSWORD_CIPHER = new CompoundCipher( 
      AES128Cipher.DEFAULT, 
      PrefixCipher.DEFAULT, PrefixCipher.LEGACY_DEFAULT, AES128Cipher.DEFAULT, AES128Cipher.LEGACY_DEFAULT,
      RollCipher.DEFAULT 
  );

  /**
   * Runs encryption of selected file.
   *
   * @param args - input path [--delete-original]
   */
  public static void main(String[] args) throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException {
    String source = null;
    boolean deleteOriginal = false;
    // The flag may appear anywhere and is matched case-insensitively. Any other argument becomes
    // the source, and the last one wins: "a.txt b.txt" encrypts only b.txt. With no source, main
    // returns silently.
    for (String arg : args) {
      if ("--delete-original".equalsIgnoreCase(arg)) {
        deleteOriginal = true;
      } else {
        source = arg;
      }
    }
    if (source == null) { 
      return; 
    }
    
    // Loads this class by name only to print its canonical name before any work starts.
    Class<?> clazz = Class.forName("com.ellelia.xtest.common.crypto.CryptUtil");
    System.out.print("Printing classname: ");
    System.out.println(clazz.getCanonicalName());
    File sourceFile = new File(source);
    if (sourceFile.isFile()) {
      encrypt(sourceFile, deleteOriginal);
    } else if (sourceFile.isDirectory()) {
      encrypt(sourceFile.listFiles(), deleteOriginal);
    } else {
      System.err.println("No such file or directory: " + sourceFile.getAbsolutePath());
    }
  }

  /**
   * Anything that is not a plain file is descended into through listFiles, so whole subtrees are
   * processed.
   */
  private static void encrypt(File[] files, boolean deleteOriginal) throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException {
    for (File sourceFile : files) {
      if (sourceFile.isFile()) {
        encrypt(sourceFile, deleteOriginal);
      } else {
        encrypt(sourceFile.listFiles(), deleteOriginal);
      }
    }
  }

  private static void encrypt(File source, boolean deleteOriginal) throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException {
    System.out.println("Attempt to encrypt the file at " + source.getAbsolutePath() );
    // Reads the whole file into memory and decodes it as UTF-8 before encrypting.
    String unencryptedContent = new String(Files.readAllBytes( source.toPath() ), EncodingUtil.getUtf8Encoding() );
    // The output sits beside the source, so dir/notes.txt becomes dir/encrypted-notes.txt, and the
    // FileOutputStream overwrites any existing file of that name.
    File destination = new File(source.getParent(), "encrypted-" + source.getName());
    System.out.println("Set the output file to " + destination.getAbsolutePath() );
    destination.createNewFile();
    
    try(DataOutputStream out = new DataOutputStream( new FileOutputStream( destination ))) {
      writeEncryptedString( out, unencryptedContent );
      System.out.println( "The encrypted file is written successfully" );
    }
    // Reached only after the stream has closed without an exception, so a failed write leaves the
    // original file in place.
    if (deleteOriginal) {
      source.delete();
    }

  }

  private static byte[] stringToBytes( String src ) {
    return src.getBytes( EncodingUtil.getUtf8Encoding() );
  }

  private static String bytesToString( byte[] src ) {
    return new String( src, EncodingUtil.getUtf8Encoding() );
  }

  private static void writeEncryptedString( DataOutput out, String s ) throws IOException {
    if( s == null ) {
      out.writeByte( 0 );
    } else {
      // A record is a 4-byte int length followed by that many bytes. An empty string is written as
      // length 0 with no bytes, which readEncryptedString maps back to "".
      byte[] data= s.isEmpty() ? new byte []{} : encryptInternal( stringToBytes( s ) );
      out.writeInt( data.length );
      out.write( data );
    }
  }

  public static String readEncryptedString( DataInput in ) throws IOException {
    // The length comes first as an int, and readFully then needs exactly that many bytes; it
    // throws EOFException if the stream ends early.
    byte[] data= new byte[ in.readInt() ];
    in.readFully( data );
    return data.length==0 ? "" : bytesToString( decryptInteral( data ) );
  }

  /**
   * The bytes are turned into text because the password cipher works on strings, and the encrypted
   * string is then stored as UTF-8 bytes. decryptInteral reverses this.
   */
  private static byte[] encryptInternal( byte[] data ) throws IOException {
    String s = bytesToString(data);
    return stringToBytes( encryptPassword( s ) );
  }

  private static byte[] decryptInteral( byte[] data ) throws IOException {
    String s = bytesToString(data);
    return stringToBytes( decryptPassword( s ) );
  }

}
