/*
 * Object output stream that passes each written object through a store policy and lets an
 * annotation policy write class descriptors, using the standard format when that policy is null.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IClassAnnotationPolicy;
import com.ellelia.xtest.repository.api.IStorePolicy;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

public class PolicyObjectOutputStream extends ObjectOutputStream {
  public PolicyObjectOutputStream( OutputStream out,
                                   IStorePolicy policy,
                                   IClassAnnotationPolicy classAnnotationPolicy )
    throws IOException, SecurityException
  {
    super( out );
    // Required for ObjectOutputStream to call replaceObject at all.
    enableReplaceObject( true );
    _policy = policy;
    _annotationPolicy = classAnnotationPolicy;
  }

  protected Object replaceObject( Object o ) throws IOException {
    return _policy.replaceObject( o );
  }

  protected void writeClassDescriptor( ObjectStreamClass desc )
    throws IOException
  {
    if( _annotationPolicy == null ) {
      super.writeClassDescriptor( desc );
    }
    else {
      // The policy receives this stream and writes the descriptor itself.
      _annotationPolicy.writeClassDescriptor( this, desc );
    }
  }

  private final IStorePolicy _policy;
  private final IClassAnnotationPolicy _annotationPolicy;
}
