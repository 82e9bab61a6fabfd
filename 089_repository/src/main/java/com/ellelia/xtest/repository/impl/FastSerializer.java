/*
 * Adapts an FST configuration to the ISerializer contract, turning Serializable objects into bytes
 * and back; constructors chain to the one storing the configuration, which both methods then
 * share.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.ISerializer;

import de.ruedigermoeller.serialization.FSTConfiguration;

import java.io.IOException;
import java.io.Serializable;

public class FastSerializer implements ISerializer
{
  private final FSTConfiguration _configuration;

  public FastSerializer()
  {
    // The cast picks the ClassLoader constructor, since a bare null would be ambiguous between the
    // two one-argument constructors.
    this( (ClassLoader)null );
  }

  public FastSerializer( ClassLoader classLoader )
  {
    this( newConfiguration( classLoader ) );
  }

  public FastSerializer( FSTConfiguration configuration )
  {
    _configuration = configuration;
  }

  @Override
  public byte[] serialize( Serializable obj ) throws IOException
  {
    return _configuration.asByteArray( obj );
  }

  @Override
  public Object deserialize( byte[] data ) throws IOException, ClassNotFoundException
  {
    return _configuration.asObject( data );
  }

  private static FSTConfiguration newConfiguration( ClassLoader classLoader )
  {
    FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();
    // A null loader keeps the default configuration's own class loader.
    if( classLoader != null ) conf.setClassLoader( classLoader );
    return conf;
  }
}
