/*
 * Identity policy: objects pass through storage and retrieval unchanged and close() does nothing;
 * the private constructor leaves INSTANCE as the only object.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;

public final class DefaultSerializationPolicy
  implements ISerializationPolicy
{
  public Object replaceObject( Object object ) throws IOException
  {
    return object;
  }

  public Object resolveObject( Object object ) throws IOException
  {
    return object;
  }

  public void close() {}
  
  public static final ISerializationPolicy INSTANCE = new DefaultSerializationPolicy();
          
  private DefaultSerializationPolicy() {}
}
