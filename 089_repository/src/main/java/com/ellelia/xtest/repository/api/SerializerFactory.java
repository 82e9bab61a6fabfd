package com.ellelia.xtest.repository.api;

import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

/**
 * Builds serializers that keep objects as they are and load classes through the given loader.
 */
public class SerializerFactory
{
  public static ElementSerializer createJavaDefaultSerializer( ClassLoader loader ) {
    return new ElementSerializer( DefaultSerializationPolicy.INSTANCE,
                                  new ClassResolutionPolicy( loader ) );
  }
}
