/*
 * Base for policies that wrap another one: replaceObject, resolveObject and close forward to the
 * wrapped policy. With a null wrapped policy, objects pass through unchanged and close does
 * nothing.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;

public abstract class SerializationPolicyDecorator
  implements ISerializationPolicy
{
  protected SerializationPolicyDecorator( ISerializationPolicy decorated )
  {
    _decorated = decorated;
  }

  @Override
  public Object replaceObject( Object object )
    throws IOException
  {
    return _decorated == null ? object : _decorated.replaceObject( object );
  }

  @Override
  public Object resolveObject( Object object )
    throws IOException
  {
    return _decorated == null ? object : _decorated.resolveObject( object );
  }

  @Override
  public void close() {
    if (_decorated != null) {
      _decorated.close();
    }
  }

  private final ISerializationPolicy _decorated;
}
