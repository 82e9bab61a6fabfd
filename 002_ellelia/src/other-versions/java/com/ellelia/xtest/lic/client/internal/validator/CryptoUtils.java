/*
 * Static helpers that convert byte arrays to and from Base64 and hex text, create RSA key pairs,
 * and parse ASN.1-encoded key bytes into Bouncy Castle RSA key structures. Each encoder writes
 * into a fresh in-memory stream and returns its bytes, so calls share no state. The two key
 * parsers read top-level ASN.1 objects in turn. They return on the first sequence whose inner key
 * is also a sequence, log anything else, and throw IOException once the input is used up.
 * getUnsignedBigInteger reads raw magnitude bytes as a non-negative number.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.bouncycastle.util.encoders.HexEncoder;

public final class CryptoUtils {
  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private CryptoUtils() {}

  public static byte[] decodeBase64(byte[] aEncodedBytes) throws IOException {
    Base64Encoder encoder = new Base64Encoder();
    // The input length is only an initial capacity; the stream grows if the output needs more
    // room.
    ByteArrayOutputStream out = new ByteArrayOutputStream(aEncodedBytes.length);
    encoder.decode(aEncodedBytes, 0, aEncodedBytes.length, out);
    return out.toByteArray();
  }

  public static byte[] encodeBase64(byte[] aBytes) throws IOException {
    Base64Encoder encoder = new Base64Encoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream(aBytes.length);
    encoder.encode(aBytes, 0, aBytes.length, out);
    return out.toByteArray();
  }

  public static byte[] decodeHex(byte[] aEncodedBytes) throws IOException {
    // One byte of value zero is put in front of an odd-length input so the length becomes even.
    if (aEncodedBytes.length % 2 == 1) {
      byte[] aTmp = new byte[aEncodedBytes.length + 1];
      aTmp[0] = 0;
      System.arraycopy(aEncodedBytes, 0, aTmp, 1, aEncodedBytes.length);
      aEncodedBytes = aTmp;
    }
    HexEncoder encoder = new HexEncoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream(aEncodedBytes.length);
    try {
      encoder.decode(aEncodedBytes, 0, aEncodedBytes.length, out);
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw new IOException("Unable to decode input: " + ex.getMessage());
    }
    return out.toByteArray();
  }

  public static byte[] encodeHex(byte[] aBytes) throws IOException {
    HexEncoder encoder = new HexEncoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream(aBytes.length);
    // Hex output is twice the input length, so the buffer grows past its initial capacity.
    encoder.encode(aBytes, 0, aBytes.length, out);
    return out.toByteArray();
  }

  /**
   * Generate a new RSA key pair.
   *
   * @param keyLength the key size in bits
   * @return newly generated <code>KeyPair</code>
   */
  public static KeyPair generateKeyPair(int keyLength) {
    KeyPairGenerator keyGenerator = null;
    try {
      keyGenerator = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
      keyGenerator.initialize(keyLength);
    } catch (NoSuchAlgorithmException e) {
      Logger.getLogger().error(e);
      // The unchecked exception lets callers skip a throws clause. A key size the provider rejects
      // fails in initialize with its own runtime exception, which this catch does not handle.
      throw new RuntimeCryptoException("Unable to generate RSA key pair: " + e.getMessage()); //$NON-NLS-1$
    }

    return keyGenerator.generateKeyPair();
  }

  public static RSAPublicKeyStructure getPublicKeyStructure(byte[] aEncoded) throws IOException {
    ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(aEncoded));
    try {
      // The loop stops once the stream has no bytes left. Empty input skips it and reaches the
      // IOException below.
      while (in.available() != 0) {
        ASN1Primitive obj = in.readObject();
        if (obj instanceof DLSequence || obj instanceof DERSequence) {
          ASN1Sequence seq = (ASN1Sequence) obj;
          // getPublicKey parses the bit string inside the key info as ASN.1; an RSA key yields a
          // sequence of modulus and exponent.
          SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(seq);
          ASN1Primitive publicKey = info.getPublicKey();
          if (publicKey instanceof DLSequence || publicKey instanceof DERSequence) {
            return new RSAPublicKeyStructure((ASN1Sequence) publicKey);
          } else {
            Logger.getLogger()
                .error("Unexpected public key: " + publicKey.getClass().getName()); //$NON-NLS-1$
          }
        } else {
          Logger.getLogger()
              .error("Unexpected ASN1Primitive readed: " + obj.getClass().getName()); //$NON-NLS-1$
        }
      }
    } finally {
      // Runs on both the return path and the exception path, so the stream is always closed.
      in.close();
    }
    throw new IOException("Invalid public key structure"); //$NON-NLS-1$
  }

  public static RSAPrivateKeyStructure getPrivateKeyStructure(byte[] aEncoded)
      throws IOException {
    ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(aEncoded));
    try {
      while (in.available() != 0) {
        ASN1Primitive obj = in.readObject();
        if (obj instanceof DLSequence || obj instanceof DERSequence) {
          ASN1Sequence seq = (ASN1Sequence) obj;
          // getPrivateKey parses the octet string inside the PKCS#8 info as ASN.1; an RSA key
          // yields a sequence of its components.
          PrivateKeyInfo info = new PrivateKeyInfo(seq);
          ASN1Primitive privateKey = info.getPrivateKey();
          if (privateKey instanceof DLSequence || privateKey instanceof DERSequence) {
            return new RSAPrivateKeyStructure((ASN1Sequence) privateKey);
          } else {
            Logger.getLogger()
                .error("Unexpected private key: " + privateKey.getClass().getName()); //$NON-NLS-1$
          }
        } else {
          Logger.getLogger()
              .error("Unexpected ASN1Primitive readed: " + obj.getClass().getName()); //$NON-NLS-1$
        }
      }
    } finally {
      in.close();
    }
    throw new IOException("Invalid private key structure"); //$NON-NLS-1$
  }

  /**
   * Returns BigInteger from byte array prefixed by zero byte
   */
  public static BigInteger getUnsignedBigInteger(byte[] aBuffer) {
    // The leading zero byte keeps the sign bit clear. For example, {0xFF} becomes {0x00, 0xFF},
    // which is 255 rather than -1, and an empty buffer gives zero.
    byte[] aTmp = new byte[aBuffer.length + 1];
    aTmp[0] = 0;
    System.arraycopy(aBuffer, 0, aTmp, 1, aBuffer.length);
    return new BigInteger(aTmp);
  }
}
