package com.ellelia.xtest.lic.client.internal.validator.network;

import java.io.IOException;

/**
 * Generates RSA key pairs used to encode the license server requests and responses.
 */
public interface IRSAKeysProvider
{
  /**
   * @param length key length in bits
   * @return new key pair, Base64 encoded
   */
  Keys generateKeys( int length ) throws IOException;
}
