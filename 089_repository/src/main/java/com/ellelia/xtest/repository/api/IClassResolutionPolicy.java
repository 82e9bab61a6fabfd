/*
 * Maps a stream class descriptor to the Class used for deserialization.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.io.ObjectStreamClass;

public interface IClassResolutionPolicy
{
  public Class resolveClass( ObjectStreamClass desc )
    throws IOException, ClassNotFoundException;
}
