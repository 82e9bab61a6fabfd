/*
 * Converts a Serializable object to bytes and bytes back to an object.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.io.Serializable;

public interface ISerializer
{
  public byte[] serialize( Serializable object ) throws IOException;

  public Object deserialize( byte[] data ) throws IOException, ClassNotFoundException;
}
