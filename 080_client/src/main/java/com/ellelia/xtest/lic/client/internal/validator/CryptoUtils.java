/*
 * Wraps Bouncy Castle encoders and ASN.1 parsing for the license validator: BASE64 and hex
 * conversion of byte arrays, RSA key pair generation through the JCA, and extraction of PKCS #1
 * RSA key structures from encoded key info blobs. Every method is static and builds its own
 * encoder or stream per call, so calls share no state. Decoding and parsing failures surface as
 * IOException, while a missing RSA algorithm during key generation becomes a RuntimeException.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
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
 * Crypto utilities for BASE64/HEX encoding and RSA key handling.
 */
public final class CryptoUtils
{

  private CryptoUtils()
  {
    // nothing to do
  }

  /**
   * Decodes BASE64 encoded bytes.
   */
  public static byte[] decodeBase64( byte[] aEncodedBytes )
  throws IOException
  {
    Base64Encoder encoder = new Base64Encoder();
    // The input length is only an initial capacity; the output stream grows as the decoder writes.
    ByteArrayOutputStream out = new ByteArrayOutputStream( aEncodedBytes.length );
    encoder.decode( aEncodedBytes, 0, aEncodedBytes.length, out );
    return out.toByteArray();
  }

  /**
   * BASE64 encodes byte array.
   */
  public static byte[] encodeBase64( byte[] aBytes )
  throws IOException
  {
    Base64Encoder encoder = new Base64Encoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream( aBytes.length );
    encoder.encode( aBytes, 0, aBytes.length, out );
    return out.toByteArray();
  }

  /**
   * Decodes HEX encoded bytes.
   */
  public static byte[] decodeHex( byte[] aEncodedBytes )
  throws IOException
  {
    // Odd-length input gets one zero byte prepended so the length becomes even before decoding.
    if( (aEncodedBytes.length % 2) == 1 ) {
      byte[] aTmp = new byte[aEncodedBytes.length+1];
      aTmp[0] = 0;
      System.arraycopy(aEncodedBytes, 0, aTmp, 1, aEncodedBytes.length);
      aEncodedBytes = aTmp;
    }

    HexEncoder encoder = new HexEncoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream( aEncodedBytes.length );

    // Index errors from the decoder are rethrown as IOException, matching the other failure paths
    // of this class.
    try{
      encoder.decode( aEncodedBytes, 0, aEncodedBytes.length, out );
    } catch( ArrayIndexOutOfBoundsException ex ) {
      throw new IOException( "Unable to decode input: " + ex.getMessage() ); //$NON-NLS-1$
    }
    return out.toByteArray();
  }

  /**
   * HEX encodes byte array.
   */
  public static byte[] encodeHex( byte[] aBytes )
  throws IOException
  {
    HexEncoder encoder = new HexEncoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream( aBytes.length );
    encoder.encode( aBytes, 0, aBytes.length, out );
    return out.toByteArray();
  }

  /**
   * Generates RSA key pair.
   */
  public static KeyPair generateKeyPair( int aBits )
  {
    KeyPairGenerator keyGenerator = null;
    try {
      keyGenerator = KeyPairGenerator.getInstance( "RSA" );
      // aBits sets the RSA modulus size in bits.
      keyGenerator.initialize( aBits );
    }catch( NoSuchAlgorithmException e ) {
      Logger.getLogger().error( e );
      throw new RuntimeException( "Unable to generate RSA key pair: " + e.getMessage() ); //$NON-NLS-1$
    }
    return keyGenerator.generateKeyPair();
  }

  /**
   * Parses encoded public key info and extracts RSA key data according to PKCS #1.
   */
  public static RSAPublicKey getPublicKeyStructure( byte[] aEncoded )
  throws IOException
  {
     ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(aEncoded));

     try{
       // Reads top-level ASN.1 objects until the input is used up. The first sequence whose
       // embedded key is itself a sequence is returned, and any other object is logged and
       // skipped.
       while( in.available() != 0 ) {
         ASN1Primitive obj = in.readObject();

         if( (obj instanceof DLSequence) || (obj instanceof DERSequence) ) {
           ASN1Sequence seq = (ASN1Sequence)obj;

           // The outer sequence is read as SubjectPublicKeyInfo, whose bit string carries the PKCS
           // #1 RSAPublicKey sequence of modulus and public exponent.
           SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance( seq );
           ASN1Primitive publicKey = info.parsePublicKey();
           if( (publicKey instanceof DLSequence) || (publicKey instanceof DERSequence) ) {
             return RSAPublicKey.getInstance(publicKey);
           } else{
             Logger.getLogger().error( "Unexpected public key: " + publicKey.getClass().getName() ); //$NON-NLS-1$
           }
         } else {
           Logger.getLogger().error( "Unexpected ASN1Primitive readed: " + obj.getClass().getName() ); //$NON-NLS-1$
         }
       }
     } finally{
      // Closing in finally releases the stream whether a key is returned or parsing throws.
      in.close();
     }
    // Reached when the input is empty or holds no usable public key sequence.
    throw new IOException( "Invalid public key structure" ); //$NON-NLS-1$
  }

  /**
   * Parses encoded private key info and extracts RSA key data according to PKCS #1.
   */
  public static RSAPrivateKey getPrivateKeyStructure( byte[] aEncoded ) throws IOException
  {
     ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(aEncoded));

     try{
       // Same scan as getPublicKeyStructure, but the outer sequence is read as PKCS #8
       // PrivateKeyInfo, and its octet string is parsed as a PKCS #1 RSAPrivateKey.
       while( in.available() != 0 ) {
         ASN1Primitive obj = in.readObject();

         if( (obj instanceof DLSequence) || (obj instanceof DERSequence) ) {
           ASN1Sequence seq = (ASN1Sequence)obj;

           PrivateKeyInfo info = PrivateKeyInfo.getInstance( seq );
           ASN1Encodable privateKey = info.parsePrivateKey();
           if(( privateKey instanceof DLSequence) || (privateKey instanceof DERSequence) ) {
             return RSAPrivateKey.getInstance(privateKey);
           } else{
             Logger.getLogger().error( "Unexpected private key: " + privateKey.getClass().getName() ); //$NON-NLS-1$
           }
         } else {
           Logger.getLogger().error( "Unexpected ASN1Primitive readed: " + obj.getClass().getName() ); //$NON-NLS-1$
         }
       }
     } finally{
      in.close();
     }
    // Reached when the input is empty or holds no matching private key sequence.
    throw new IOException( "Invalid private key structure" ); //$NON-NLS-1$
  }

  /**
   * Gets unsigned byte array as unsigned BigInteger.
   */
  public static BigInteger getUnsignedBigInteger( byte[] aBuffer )
  {
    // A leading zero byte stops BigInteger from reading a set top bit as a minus sign. For
    // example, {0xFF} alone gives -1, but with the prefix it gives 255. An empty buffer becomes
    // {0}, which is zero.
    byte[] aTmp = new byte[aBuffer.length+1];
    aTmp[0] = 0;
    System.arraycopy(aBuffer, 0, aTmp, 1, aBuffer.length);
    return new BigInteger(aTmp);
  }
}
