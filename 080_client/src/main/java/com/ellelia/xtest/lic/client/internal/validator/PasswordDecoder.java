package com.ellelia.xtest.lic.client.internal.validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.bouncycastle.util.encoders.HexEncoder;

/**
 * Decodes license passwords.
 */
public final class PasswordDecoder
{
  /**
   * Decodes encoded password (licpw file) content using tool key data.
   *
   * @param aEncryptedPassword Password from the licpw file.
   * @param toolKey Unique key representation for specified versions of Parasoft tool.
   * @return Decoded password.
   * @throws java.io.IOException in case of any decoding problems.
   */
  public static DecodedPassword decodePassword( byte[] aEncryptedPassword, ToolKey toolKey )
    throws java.io.IOException
  {
    // The tool key holds a Base64 public key, which is read as an ASN.1 SubjectPublicKeyInfo
    // below.
    byte[] aKeyBytes = decodeBase64( toolKey.getPublicKey() );

    RSAPublicKey publicKey = getPublicKeyStructure( aKeyBytes );

    byte[] aEncodedPassword = decodeHex( aEncryptedPassword );
    // The leading zero byte added there keeps a first byte of 0x80 or above from being read as a
    // negative number.
    BigInteger encoded = getUnsignedBigInteger( aEncodedPassword );

    // Applies the public RSA exponent to the password number, so only a value made with the
    // matching private key decodes to meaningful bytes.
    BigInteger decoded = encoded.modPow( publicKey.getPublicExponent(), publicKey.getModulus() );

    // BigInteger.toByteArray drops leading zero bytes and may add a zero sign byte, so the array
    // length can differ from the original.
    return new DecodedPassword( decoded.toByteArray() );
  }
  
  private PasswordDecoder()
  {
    
  }  

  /**
   * Decodes Base64 array to byte array.
   * 
   * @param aEncodedBytes Encoded data, must be valid Base64 string.
   * @return Byte array for decoded data.
   * @throws IOException if any problematic decoding occurs.
   */
  public static byte[] decodeBase64( byte[] aEncodedBytes ) throws IOException
  {
    Base64Encoder encoder = new Base64Encoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream( aEncodedBytes.length );
    encoder.decode( aEncodedBytes, 0, aEncodedBytes.length, out );
    return out.toByteArray();
  }

  /**
   * Decodes Hex array to byte array.
   * 
   * @param aEncodedBytes Encoded data, must be valid Hex string.
   * @return Byte array for decoded data.
   * @throws IOException in case of any invalid Hex encoding.
   */
  public static byte[] decodeHex( byte[] aEncodedBytes ) throws IOException
  {
    // An odd-length input gets a zero byte prepended so the decoder sees whole byte pairs.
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

  /**
   * Reads RSA public key structure from byte array.
   * 
   * @param aEncoded byte array with encoded public key info.
   * @return RSA public key structure.
   * @throws IOException in case of any IO problems or when no valid key is found.
   */
  public static RSAPublicKey getPublicKeyStructure( byte[] aEncoded ) throws IOException
  {
    ASN1InputStream in = new ASN1InputStream( new ByteArrayInputStream( aEncoded ) );
    try {
      // Reads top-level ASN.1 objects until the stream is empty. Non-sequence objects are logged
      // and skipped, and the first sequence with a sequence key is returned.
      while( true ) {
        if( in.available() == 0 ) {
          break;
        }
        ASN1Primitive obj = in.readObject();
        if( !( obj instanceof DLSequence || obj instanceof DERSequence ) ) {
          Logger.getLogger().error( "Unexpected ASN1Primitive: " + obj.getClass().getName() );
          continue;
        }
        ASN1Sequence seq = (ASN1Sequence)obj;
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance( seq );
        ASN1Primitive publicKey = info.parsePublicKey();
        if( publicKey instanceof DLSequence || publicKey instanceof DERSequence ) {
          return RSAPublicKey.getInstance( publicKey );
        } else {
          Logger.getLogger().error( "Unexpected public key: " + publicKey.getClass().getName() );
        }
      }
    } finally {
      // The stream is closed on every path, including return and exceptions.
      in.close();
    }
    // Reached only when no usable key sequence was found, including for empty input.
    throw new IOException( "Invalid public key structure" );
  }


  /**
   * Converts regular byte array to BigInteger.
   * 
   * @param aBuffer byte array.
   * @return unsigned BigInteger for the specified buffer.
   */
  public static BigInteger getUnsignedBigInteger( byte[] aBuffer )
  {
    // For example, {0xFF} becomes {0x00, 0xFF}, which is 255 rather than -1.
    byte[] aTmp = new byte[aBuffer.length + 1];
    aTmp[0] = 0; // leading zero byte keeps the value non-negative
    System.arraycopy( aBuffer, 0, aTmp, 1, aBuffer.length );
    return new BigInteger( aTmp );
  }
}
