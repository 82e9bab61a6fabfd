/*
 * Object input stream that hands object resolution and class descriptor handling to policies.
 * Every object read is passed to the retrieval policy, while a null read or resolution policy
 * makes that step fall back to standard ObjectInputStream behavior.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IClassReadPolicy;
import com.ellelia.xtest.repository.api.IClassResolutionPolicy;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRetrievalPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class PolicyObjectInputStream
  extends ObjectInputStream
{
  public PolicyObjectInputStream( InputStream in, IRetrievalPolicy policy )
    throws IOException
  {
    // The cast selects the combined-policy overload, leaving both class policies null.
    this( in, policy, (IClassSerializationPolicy)null );
  }

  public PolicyObjectInputStream( InputStream in,
                                  IRetrievalPolicy policy,
                                  IClassSerializationPolicy classSerializationPolicy )
    throws IOException
  {
    // The same object handles both descriptor reading and class resolution.
    this( in, policy, classSerializationPolicy, classSerializationPolicy );
  }

  public PolicyObjectInputStream( InputStream in,
                                  IRetrievalPolicy policy,
                                  IClassResolutionPolicy classResolutionPolicy,
                                  IClassReadPolicy classReadPolicy )
    throws IOException
  {
    // The superclass constructor reads the stream header first, so construction fails on a stream
    // without one.
    super( in );
    _policy = policy;
    _classResolutionPolicy = classResolutionPolicy;
    _classReadPolicy = classReadPolicy;
    // Without this call ObjectInputStream never invokes resolveObject, and the retrieval policy
    // would be skipped.
    enableResolveObject( true );
  }

  protected Object resolveObject( Object obj ) throws IOException {
    return _policy.resolveObject( obj );
  }

  protected ObjectStreamClass readClassDescriptor() 
    throws IOException, ClassNotFoundException
  {
    if( _classReadPolicy == null ) 
    {
      return super.readClassDescriptor();
    }
    else
    {
      // The read policy gets this stream and must read descriptors in the same form the writing
      // side used for them.
      return _classReadPolicy.readClassDescriptor( this );
    }
  }

  protected Class resolveClass( ObjectStreamClass desc )
    throws IOException,
      ClassNotFoundException
  {
    if( _classResolutionPolicy == null ) 
    {
      return super.resolveClass( desc );
    }
    else
    {
      return _classResolutionPolicy.resolveClass( desc );
    }
  }

  private final IRetrievalPolicy _policy;
  private final IClassResolutionPolicy _classResolutionPolicy;
  private final IClassReadPolicy _classReadPolicy;
}
