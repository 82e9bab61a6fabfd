package com.ellelia.xtest.lic.client.internal.validator.network;

/**
 * Base64 encoded RSA key pair: X.509 public key and PKCS#8 private key.
 */
public final class Keys
{
  private final byte[] _publicKey;
  private final byte[] _privateKey;

  /**
   * The arrays are kept as given, not copied, so callers and this object share them.
   */
  public Keys( byte[] publicKey, byte[] privateKey )
  {
    _publicKey = publicKey;
    _privateKey = privateKey;
  }

  public byte[] getPublicKey()
  {
    return _publicKey;
  }

  public byte[] getPrivateKey()
  {
    return _privateKey;
  }
}
