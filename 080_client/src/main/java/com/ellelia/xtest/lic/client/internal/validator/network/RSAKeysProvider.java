/*
 * Generates an RSA key pair with the requested modulus length. Both keys are returned as BASE64
 * bytes of their standard JCA encodings: X.509 SubjectPublicKeyInfo for the public key and PKCS #8
 * for the private key.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.lic.client.internal.validator.CryptoUtils;

import java.io.IOException;
import java.security.KeyPair;

public class RSAKeysProvider implements IRSAKeysProvider
{

  @Override
  public Keys generateKeys(int length) throws IOException
  {
    KeyPair keyPair = CryptoUtils.generateKeyPair( length );
    byte[] pubKey = CryptoUtils.encodeBase64( keyPair.getPublic().getEncoded() );
    byte[] privKey = CryptoUtils.encodeBase64( keyPair.getPrivate().getEncoded() );
    return new Keys( pubKey, privKey );
  }

}
