package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.RepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Provides useful utility methods for archivists.
 * 
 */
public final class UArchivist {

  private UArchivist() {}

  /**
   * Serializes a <code>Serializable</code> object into a byte array using the
   * specific <code>IStorePolicy</code>.
   * @param object the object to serialize
   * @param policy the policy used to replace objects during serialization
   * @return the serialized object stored in a byte array
   * @throws RepositoryException if any problems with the serialization
   *           encountered
   */
  public static byte[] serializeObject( final Serializable object, final IStorePolicy policy )
    throws RepositoryException {

    ObjectOutputStream oos = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The replacement hook only runs after enableReplaceObject(true), so the initializer block
      // must enable it.
      oos = new ObjectOutputStream( baos ) {
        {
          enableReplaceObject( true );
        }

        @Override
        protected Object replaceObject( Object obj ) throws IOException {
          return policy.replaceObject( obj );
        }
      };

      oos.writeObject( object );
      byte[] result = baos.toByteArray();
      // The bytes are copied before the reset, which affects only later writes and not the
      // returned array.
      oos.reset();
      return result;
    }
    catch( IOException e ) {
      throw new RepositoryException( "error during serialization", e ); //$NON-NLS-1$
    }
    finally {
      IOUtils.close( oos );
    }
  }
}
