/*
 * Serializes objects to byte arrays or files with Java object streams whose hooks are routed to
 * policies. Each stream it creates gets the object policy for replacing and resolving objects. It
 * also gets optional class policies for writing, reading and resolving class descriptors, and any
 * class policy left null makes that step use the standard stream behavior.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.repository.api.IClassAnnotationPolicy;
import com.ellelia.xtest.repository.api.IClassReadPolicy;
import com.ellelia.xtest.repository.api.IClassResolutionPolicy;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ElementSerializer
  implements ISerializer
{

  public ElementSerializer( ISerializationPolicy policy ) {
    // The cast picks the resolution-only constructor, so all three class policies are null and
    // classes resolve the standard way.
    this( policy, (IClassResolutionPolicy)null );
  }
  
  public ElementSerializer( ISerializationPolicy policy, IClassSerializationPolicy classPolicy ) {
    // One object serves as resolution, read and annotation policy, keeping written and read
    // descriptors in step.
    this( policy, classPolicy, classPolicy, classPolicy );
  }
  
  public ElementSerializer( ISerializationPolicy policy, IClassResolutionPolicy classResolutionPolicy ) {
    this( policy, classResolutionPolicy, null, null );
  }

  public ElementSerializer( ISerializationPolicy policy,
                            IClassResolutionPolicy classResolutionPolicy,
                            IClassReadPolicy classReadPolicy,
                            IClassAnnotationPolicy classAnnotationPolicy )
  {
    _policy = policy;
    _classResolutionPolicy = classResolutionPolicy;
    _classReadPolicy = classReadPolicy;
    _classAnnotationPolicy = classAnnotationPolicy;
  }

  /**
   * @see com.ellelia.xtest.repository.api.ISerializer#serialize(java.io.Serializable)
   */
  public byte[] serialize( Serializable obj ) throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = createObjectOutputStream( baos );
    try {
      oos.writeObject( obj );
    } finally {
      // Closing before toByteArray flushes the stream's buffered data, so the returned bytes hold
      // the complete object.
      oos.close();
    }

    return baos.toByteArray();
  }

  public Object deserialize( byte[] data ) throws IOException, ClassNotFoundException  {
    // An empty or non-serialized array fails when the stream header is read inside
    // createObjectInputStream, before readObject runs.
    ByteArrayInputStream bais = new ByteArrayInputStream( data );

    ObjectInputStream ois = createObjectInputStream( bais );
    try {
      return ois.readObject();
    } finally {
      ois.close();
    }
  }

  public void serialize( File file, Serializable finding )
    throws IOException
  {
    FileOutputStream fileStream = null;
    ObjectOutputStream stream = null;
    try {
      // FileOutputStream replaces any existing content of the file.
      fileStream = new FileOutputStream( file );
      stream
          = createObjectOutputStream( fileStream );
      stream.writeObject( finding );
    } finally {
      IOUtils.close( stream );
      IOUtils.close( fileStream );
    }
  }

  public Object deserialize( File file ) throws IOException, ClassNotFoundException {
    FileInputStream fileStream = null;
    try {
      fileStream = new FileInputStream( file );
      ObjectInputStream stream = createObjectInputStream( fileStream );
      return stream.readObject();
    } finally {
      IOUtils.close( fileStream );
    }
  }
  
  /**
   * The ObjectInputStream constructor reads and checks the stream header at once, so this can
   * throw IOException before any object is read.
   */
  public ObjectInputStream createObjectInputStream( InputStream stream ) throws IOException {
    return new PolicyObjectInputStream( stream,
                                        _policy,
                                        _classResolutionPolicy,
                                        _classReadPolicy );
  }

  /**
   * The header is written as soon as the stream is built, so the bytes of even an empty stream
   * start with it.
   */
  public ObjectOutputStream createObjectOutputStream( OutputStream stream ) throws IOException {
    return new PolicyObjectOutputStream( stream, _policy, _classAnnotationPolicy );
  }

  private final ISerializationPolicy _policy;
  private final IClassResolutionPolicy _classResolutionPolicy;
  private final IClassReadPolicy _classReadPolicy;
  private final IClassAnnotationPolicy _classAnnotationPolicy;
}
