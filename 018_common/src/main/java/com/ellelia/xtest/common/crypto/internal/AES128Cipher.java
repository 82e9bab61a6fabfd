package com.ellelia.xtest.common.crypto.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128 bit key in CBC mode. With a salt, every encryption starts from a random
 * initialization vector which is put before the cipher bytes; with a pseudo salt the vector is
 * fixed, so equal data give equal cipher bytes. As a password cipher the bytes are written in
 * Base64.
 */
public class AES128Cipher implements IPasswordCipher {

  /** Passwords: random vector. */
  public static final AES128Cipher DEFAULT = new AES128Cipher("xtest.common.password", true);

  /** Passwords of the former form: fixed vector. */
  public static final AES128Cipher LEGACY_DEFAULT = new AES128Cipher("xtest.common.password", false);

  /** Data: random vector. */
  public static final AES128Cipher CBC_WITH_SALT = new AES128Cipher("xtest.common.data", true);

  /** Data exchanged with the licence server: fixed vector. */
  public static final AES128Cipher CBC_WITH_PSEUDO_SALT = new AES128Cipher("xtest.common.lsdata", false);

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int BLOCK = 16;

  private final SecretKeySpec _key;
  private final boolean _bSalt;
  private final byte[] _pseudoSalt;

  private AES128Cipher(String sKeyName, boolean bSalt) {
    // The SHA-256 of the name gives 32 bytes. Bytes 0 to 15 are the key and bytes 16 to 31 the
    // fixed vector. DEFAULT and LEGACY_DEFAULT share the name, so they share the key and differ
    // only in where the vector comes from.
    byte[] digest = sha256(sKeyName);
    _key = new SecretKeySpec(Arrays.copyOf(digest, BLOCK), "AES");
    _pseudoSalt = Arrays.copyOfRange(digest, BLOCK, 2 * BLOCK);
    _bSalt = bSalt;
  }

  /**
   * @return the cipher bytes of the data (with the salt in front if salted)
   */
  public byte[] encrypt(byte[] data) {
    try {
      byte[] iv = _pseudoSalt;
      if (_bSalt) {
        iv = new byte[BLOCK];
        // A fresh vector per call makes equal data give different cipher bytes.
        new SecureRandom().nextBytes(iv);
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, _key, new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      // Without a salt the vector is fixed and known for decryption, so only the cipher bytes are
      // returned.
      if (!_bSalt) {
        return encrypted;
      }
      // The vector comes first, then the cipher bytes. 5 data bytes pad to one block, so the
      // result is 16 + 16 = 32 bytes.
      byte[] result = new byte[BLOCK + encrypted.length];
      System.arraycopy(iv, 0, result, 0, BLOCK);
      System.arraycopy(encrypted, 0, result, BLOCK, encrypted.length);
      return result;
    } catch (GeneralSecurityException e) {
      // The transformation and key are fixed, so a failure here does not come from the data.
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the data of the cipher bytes
   * @throws IllegalArgumentException if the bytes were not made by this cipher
   */
  public byte[] decrypt(byte[] data) {
    // Padding always adds at least one block, so the bytes after the vector must be one or more
    // whole blocks. A salted cipher rejects 20 bytes (too short) and 40 bytes (24 is not a
    // multiple of 16).
    int offset = _bSalt ? BLOCK : 0;
    if ((data == null) || (data.length < offset + BLOCK) || (((data.length - offset) % BLOCK) != 0)) {
      throw new IllegalArgumentException("Not an encrypted data.");
    }
    try {
      byte[] iv = _bSalt ? Arrays.copyOf(data, BLOCK) : _pseudoSalt;
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, _key, new IvParameterSpec(iv));
      return cipher.doFinal(data, offset, data.length - offset);
    } catch (GeneralSecurityException e) {
      // Padding and key errors become IllegalArgumentException, which isEncrypted reads as "not
      // encrypted".
      throw new IllegalArgumentException("Cannot decrypt: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isEncrypted(String src) {
    if ((src == null) || src.isEmpty()) {
      return false;
    }
    try {
      // Invalid Base64 also throws IllegalArgumentException. A text counts only if it fully
      // decrypts.
      decrypt(Base64.getDecoder().decode(src));
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public String encrypt(String src) {
    if (src == null) {
      return null;
    }
    // The data are the UTF-8 bytes of the text, and the result is Base64 without line breaks.
    return Base64.getEncoder().encodeToString(encrypt(src.getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public String decrypt(String src) {
    if (src == null) {
      return null;
    }
    // Base64 errors and cipher errors both come out as IllegalArgumentException.
    return new String(decrypt(Base64.getDecoder().decode(src)), StandardCharsets.UTF_8);
  }

  private static byte[] sha256(String s) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
