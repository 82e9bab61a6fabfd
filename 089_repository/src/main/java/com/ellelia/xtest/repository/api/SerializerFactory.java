/*
 * Each call returns a new serializer: the Java one pairs the identity policy with a
 * ClassResolutionPolicy over the loader, and the other is a FastSerializer given the loader.
 */
package com.ellelia.xtest.repository.api;

import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.FastSerializer;

/**
 * Builds serializers that load classes through the given loader: plain Java serialization or FST.
 */
public class SerializerFactory
{
  /**
   * No read or annotation policy is set, so class descriptors use the standard stream format.
   */
  public static ElementSerializer createJavaDefaultSerializer( ClassLoader loader ) {
    return new ElementSerializer( DefaultSerializationPolicy.INSTANCE,
                                  new ClassResolutionPolicy( loader ) );
  }

  public static ISerializer createFstSerializer( ClassLoader loader ) {
    return new FastSerializer( loader );
  }
}
