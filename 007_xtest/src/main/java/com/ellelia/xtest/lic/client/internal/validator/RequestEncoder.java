/*
 * Encrypts a request with an RSA public key and decrypts a response with an RSA private key, both
 * passed in Base64 and parsed through CryptoUtils. The request is split into chunks of up to 60
 * bytes; each chunk, read as an unsigned integer, is raised to the public exponent and written as
 * hex followed by a space. The response is split on spaces; each hex token is decrypted with the
 * CRT values, and its trailing zero bytes are removed before the text is joined.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import java.io.IOException;
import java.math.BigInteger;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * Util class for encoding license requests and decoding responses
 */
public final class RequestEncoder{

  private static final int _CHUNK_SIZE = 60;

  private RequestEncoder() {}

  public static byte[] encodeRequest( final byte[] aRequest, final byte[] aPublicKey )
    throws IOException
  {
    byte[] aKeyBytes = CryptoUtils.decodeBase64( aPublicKey );
    RSAPublicKey publicKey = CryptoUtils.getPublicKeyStructure( aKeyBytes );

    int length = aRequest.length;
    StringBuffer encodedBuffer = new StringBuffer( length * 3 );

    int pos = 0;
    // Each buffer is one byte longer than a chunk and is filled from offset 0, so its last byte
    // stays zero and a short final chunk is zero-padded at the end. For example, 130 bytes give
    // chunks of 60, 60 and 10, each in a 61-byte buffer.
    int toCryptSize = _CHUNK_SIZE + 1;
    while( pos < length ) {
      byte[] aToCrypt = new byte[ toCryptSize ];
      int len = ( ( pos + _CHUNK_SIZE ) < length ) ? _CHUNK_SIZE : ( length - pos );
      System.arraycopy( aRequest, pos, aToCrypt, 0, len );
      pos += len;
      BigInteger plain = CryptoUtils.getUnsignedBigInteger( aToCrypt );
      BigInteger encoded = plain.modPow( publicKey.getPublicExponent(), publicKey.getModulus() );

      byte[] abEncodedHex = CryptoUtils.encodeHex( encoded.toByteArray() );
      encodedBuffer.append( new String( abEncodedHex ) );
      encodedBuffer.append( ' ' );
    }

    return encodedBuffer.toString().getBytes();
  }

  /**
   * Decodes the response using RSA decryption sped up with the Chinese remainder theorem.
   */
  public static byte[] decodeResponse( final byte[] aResponse, final byte[] aPrivateKey ) throws IOException
  {
    byte[] aKeyBytes = CryptoUtils.decodeBase64( aPrivateKey );
    RSAPrivateKey privateKey = CryptoUtils.getPrivateKeyStructure( aKeyBytes );

    StringBuffer decodedResponse = new StringBuffer(128);

    StringTokenizer tokenizer = new StringTokenizer( new String(aResponse), " " );
    while(tokenizer.hasMoreTokens()) {
      String sToken = tokenizer.nextToken();

      byte[] aEncoded = CryptoUtils.decodeHex(sToken.getBytes());
      BigInteger encoded = CryptoUtils.getUnsignedBigInteger(aEncoded);
  
      BigInteger decoded = calculateInverse(encoded, privateKey);
      
      byte[] aDecoded = decoded.toByteArray();
      // Get rid of trailing nulls
      int length = aDecoded.length;
      // Strips the zero padding that encodeRequest adds after each chunk.
      while ((length > 0) && (aDecoded[length - 1] == 0)){
        length--;
      }

      decodedResponse.append(new String(aDecoded, 0, length));
    }

    return decodedResponse.toString().getBytes();
  }

  private static BigInteger calculateInverse( BigInteger encoded, RSAPrivateKey privateKey)
  {
    // This is the CRT form of RSA: m2 = c^dQ mod q and m1 = c^dP mod p.
    BigInteger q2 = encoded.mod( privateKey.getPrime2() ).modPow( privateKey.getExponent2(), privateKey.getPrime2() );
    BigInteger p2 = encoded.mod( privateKey.getPrime1() ).modPow( privateKey.getExponent1(), privateKey.getPrime1() );
    BigInteger tmp1 = p2.subtract( q2 );
    BigInteger tmp2 = tmp1.multiply( privateKey.getCoefficient() );
    // BigInteger.mod never returns a negative value, so h = qInv*(m1-m2) mod p lies in [0, p) even
    // when m1 < m2. The result m2 + h*q is then below p*q.
    BigInteger tmp3 = tmp2.mod( privateKey.getPrime1() );
    BigInteger tmp4 = tmp3.multiply( privateKey.getPrime2() );
    return tmp4.add( q2 );
  }
}
