/*
 * Supplies class descriptors read from an object stream in place of the standard reading.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public interface IClassReadPolicy
{
  ObjectStreamClass readClassDescriptor( ObjectInputStream in )
    throws IOException;
}
