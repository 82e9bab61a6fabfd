/*
 * Static helpers for license cryptography: Base64 and hex conversion through Bouncy Castle
 * encoders, RSA key generation, and parsing of encoded keys into their ASN.1 RSA structures.
 * generateKeys chains generateKeyPair and encodeBase64 to produce a Keys holder of Base64 text.
 * encodeData and decodeData pass bytes through RequestEncoder with the BOR key pair, using the
 * public key for requests and the private key for responses. The only state is two constant key
 * pairs.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.bouncycastle.util.encoders.HexEncoder;

/**  
 * Provides utilities for license cryptography.  
 *  
 */ 
public final class CryptoUtils {
  /**
   * Hide constructor.
   * There is no situation in which creating an instance of this class would be beneficial.
   */
  private CryptoUtils() {
    // nop
  }

  public static byte[] decodeBase64( byte[] aEncodedBytes ) throws IOException {
    Base64Encoder encoder = new Base64Encoder();
    // The buffer starts at the input length, which is more than the decoded size (about three
    // quarters of it), so it never needs to grow.
    ByteArrayOutputStream out = new ByteArrayOutputStream( aEncodedBytes.length );
    encoder.decode( aEncodedBytes, 0, aEncodedBytes.length, out );
    return out.toByteArray();
  }

  public static byte[] encodeBase64( byte[] aBytes ) throws IOException {
    Base64Encoder encoder = new Base64Encoder();
    // Base64 output is about four thirds of the input, so the buffer grows past this starting
    // size.
    ByteArrayOutputStream out = new ByteArrayOutputStream( aBytes.length );
    encoder.encode( aBytes, 0, aBytes.length, out );
    return out.toByteArray();
  }

  public static byte[] decodeHex( byte[] aEncodedBytes ) throws IOException {
    // Odd-length input gets a zero byte in front, so the length is even for pair-wise decoding;
    // for example, 3 bytes become 4.
    if( aEncodedBytes.length % 2 == 1 ) {
      byte[] aTmp = new byte[aEncodedBytes.length + 1];
      aTmp[0] = 0;
      System.arraycopy( aEncodedBytes, 0, aTmp, 1, aEncodedBytes.length );
      aEncodedBytes = aTmp;
    }
    HexEncoder encoder = new HexEncoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream( aEncodedBytes.length );
    try {
      encoder.decode( aEncodedBytes, 0, aEncodedBytes.length, out );
    } catch( ArrayIndexOutOfBoundsException ex ) {
      throw new IOException( "Unable to decode input: " + ex.getMessage() );
    }
    return out.toByteArray();
  }

  public static byte[] encodeHex( byte[] aBytes ) throws IOException {
    HexEncoder encoder = new HexEncoder();
    // Hex output is exactly twice the input length, so this buffer doubles once.
    ByteArrayOutputStream out = new ByteArrayOutputStream( aBytes.length );
    encoder.encode( aBytes, 0, aBytes.length, out );
    return out.toByteArray();
  }

  /**
   * An unavailable RSA algorithm is logged and rethrown unchecked. An invalid length passed to
   * initialize throws InvalidParameterException, which is not caught here.
   */
  public static KeyPair generateKeyPair( int keyLength ) {
    KeyPairGenerator keyGenerator = null;
    try {
      keyGenerator = KeyPairGenerator.getInstance( "RSA" );
      keyGenerator.initialize( keyLength );
    } catch( NoSuchAlgorithmException nsae ) {
      Logger.getLogger().error( nsae );
      throw new ParasoftRuntimeException( "Unable to generate RSA key pair: " + nsae.getMessage() );
    }
    return keyGenerator.generateKeyPair();
  }

  /**
   * Reads ASN.1 objects in turn and returns the first sequence that parses as SubjectPublicKeyInfo
   * with a sequence inside. Objects of any other type are logged and skipped. If the stream ends
   * with no match, it throws. The input must be raw DER bytes, not Base64 text.
   */
  public static RSAPublicKey getPublicKeyStructure( byte[] aEncoded ) throws IOException {
    ASN1InputStream in = new ASN1InputStream( new ByteArrayInputStream( aEncoded ) );
    try {
      while( in.available() != 0 ) {
        ASN1Primitive obj = in.readObject();
        if( obj instanceof DLSequence || obj instanceof DERSequence ) {
          ASN1Sequence seq = (ASN1Sequence)obj;
          SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance( seq );
          ASN1Primitive publicKey = info.parsePublicKey();
          if( publicKey instanceof DLSequence || publicKey instanceof DERSequence ) {
            return RSAPublicKey.getInstance( publicKey );
          } else {
            Logger.getLogger().error( "Unexpected public key: " + publicKey.getClass().getName() );
          }
        } else {
          Logger.getLogger().error( "Unexpected ASN1Primitive: " + obj.getClass().getName() );
        }
      }
    } finally {
      // The stream is closed on return, on a parse exception and when no match was found.
      in.close();
    }
    throw new IOException( "Invalid public key structure" );
  }

  /**
   * Works like getPublicKeyStructure, but parses PKCS#8 PrivateKeyInfo.
   */
  public static RSAPrivateKey getPrivateKeyStructure( byte[] aEncoded ) throws IOException {
    ASN1InputStream in = new ASN1InputStream( new ByteArrayInputStream( aEncoded ) );
    try {
      while( in.available() != 0 ) {
        ASN1Primitive obj = in.readObject();
        if( obj instanceof DLSequence || obj instanceof DERSequence ) {
          ASN1Sequence seq = (ASN1Sequence)obj;
          PrivateKeyInfo info = PrivateKeyInfo.getInstance( seq );
          ASN1Encodable privateKey = info.parsePrivateKey();
          if( privateKey instanceof DLSequence || privateKey instanceof DERSequence ) {
            return RSAPrivateKey.getInstance( privateKey );
          } else {
            Logger.getLogger().error( "Unexpected private key: " + privateKey.getClass().getName() );
          }
        } else {
          Logger.getLogger().error( "Unexpected ASN1Primitive: " + obj.getClass().getName() );
        }
      }
    } finally {
      in.close();
    }
    throw new IOException( "Invalid private key structure" );
  }

  /**
   * A leading zero byte keeps BigInteger's two's-complement reading non-negative. For example,
   * {0xFF} alone would be -1, but {0x00, 0xFF} gives 255. Empty input gives 0.
   */
  public static BigInteger getUnsignedBigInteger( byte[] aBuffer ) {
    byte[] aTmp = new byte[aBuffer.length + 1];
    aTmp[0] = 0;
    System.arraycopy( aBuffer, 0, aTmp, 1, aBuffer.length );
    return new BigInteger( aTmp );
  }

  /**
   * Java encodes RSA keys as X.509 (public) and PKCS#8 (private). Both are returned as Base64, so
   * they must go through decodeBase64 before the structure parsers.
   */
  public static Keys generateKeys( int length ) throws IOException {
    KeyPair keyPair = generateKeyPair( length );
    byte[] pubKey = encodeBase64( keyPair.getPublic().getEncoded() );
    byte[] privKey = encodeBase64( keyPair.getPrivate().getEncoded() );
    return new Keys( pubKey, privKey );
  }

  /**
   * Returns the shared instance, and Keys stores its arrays by reference, so changing a returned
   * array affects every later caller.
   */
  public static Keys getNetKeys() {
    return NET_KEYS;
  }

  public static final class Keys {
    private final byte[] _publicKey;
    private final byte[] _privateKey;

    public Keys( byte[] publicKey, byte[] privateKey ) {
      _publicKey = publicKey;
      _privateKey = privateKey;
    }

    public byte[] getPublicKey() {
      return _publicKey;
    }

    public byte[] getPrivateKey() {
      return _privateKey;
    }
  }

  /**
   * Null or empty input returns null without calling the encoder. An IOException is logged and
   * also yields null, so callers cannot tell failure from empty input.
   */
  public static byte[] encodeData( byte[] aByte ) {
    if( aByte != null && aByte.length > 0 ) {
      try {
        return RequestEncoder.encodeRequest( aByte, BOR_KEYS.getPublicKey() );
      } catch( IOException ioe ) {
        Logger.getLogger().error( ioe );
      }
    }
    return null;
  }

  /**
   * Follows the same null rules as encodeData, but decodes with the private half of the same key
   * pair.
   */
  public static byte[] decodeData( byte[] aByte ) {
    if( aByte != null && aByte.length > 0 ) {
      try {
        return RequestEncoder.decodeResponse( aByte, BOR_KEYS.getPrivateKey() );
      } catch( IOException ioe ) {
        Logger.getLogger().error( ioe );
      }
    }
    return null;
  }

  /** Base64 encoded key pair */
  private static final Keys NET_KEYS = new Keys( "NET_PUBLIC_KEY_PLACEHOLDER".getBytes( StandardCharsets.US_ASCII ),
      "NET_PRIVATE_KEY_PLACEHOLDER".getBytes( StandardCharsets.US_ASCII ) );

  /** Base64 encoded key pair used for request encoding and response decoding */
  private static final Keys BOR_KEYS = new Keys( "BOR_PUBLIC_KEY_PLACEHOLDER".getBytes( StandardCharsets.US_ASCII ),
      "BOR_PRIVATE_KEY_PLACEHOLDER".getBytes( StandardCharsets.US_ASCII ) );
}
