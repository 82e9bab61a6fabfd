package com.ellelia.xtest.lic.client.internal.validator;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * Util class for decoding license password
 */
public final class PasswordDecoder
{

  /**
   * Decode <code>password</code> using <code>decryptionKey</code>
   * @param aEncryptedPassword password to parse
   * @param aPublicKey public key used to decode the password
   * @return decoded password
   * @throws IOException if the key or password cannot be decoded
   */
  public static DecodedPassword decodePassword( final byte[] aEncryptedPassword,
                                                final byte[] aPublicKey )
  throws IOException
  {
    // The public key is Base64 text, and the password is hex text.
    byte[] aKeyBytes = CryptoUtils.decodeBase64( aPublicKey );
    RSAPublicKey publicKey = CryptoUtils.getPublicKeyStructure( aKeyBytes );

    byte[] aEncodedPassword = CryptoUtils.decodeHex( aEncryptedPassword );
    BigInteger encoded = CryptoUtils.getUnsignedBigInteger( aEncodedPassword );
    // Applying the public exponent recovers the value produced with the private key.
    BigInteger decoded = encoded.modPow( publicKey.getPublicExponent(), publicKey.getModulus() );

    // BigInteger.toByteArray drops leading zero bytes and adds a zero sign byte when the top bit
    // is set, so the array length can vary.
    return new DecodedPassword( decoded.toByteArray() );
  }
  
  private PasswordDecoder()
  {
    // prevent instantiation
  }


}
