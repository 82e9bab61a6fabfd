/*
 * Lets a caller take over how each class descriptor is written to an object stream.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public interface IClassAnnotationPolicy
{
  void writeClassDescriptor( ObjectOutputStream out, ObjectStreamClass desc )
    throws IOException;

  void save();
}
