package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Copies the stored properties of the methods still referred to by stored coverage from the old
 * caches into new ones, leaving out what is no longer referred to.
 */
public class PropertiesStorageCompactor {

  private final IPersistentLocatorProvider _readLocatorProvider;
  private final IPersistentLocatorProvider _writeLocatorProvider;
  /**
   * Insertion order is kept and duplicates are dropped, so each method is copied once, in the
   * order it was first collected.
   */
  private final Set<IModelMethod> _methods = new LinkedHashSet<IModelMethod>();

  public PropertiesStorageCompactor( IPersistentLocatorProvider readLocatorProvider,
                                     IPersistentLocatorProvider writeLocatorProvider ) {
    _readLocatorProvider = readLocatorProvider;
    _writeLocatorProvider = writeLocatorProvider;
  }

  /**
   * Adds to what earlier calls collected; a null array adds nothing.
   */
  public void collectProperties( IModelMethod[] methods ) {
    if( methods != null ) {
      for( IModelMethod method : methods ) {
        _methods.add( method );
      }
    }
  }

  /**
   * Copies the properties of the collected methods from the storage with the given name.
   */
  public void copy( JcsRepositoryGroup readGroup, JcsRepositoryGroup writeGroup, ISerializationPolicy readPolicy,
                    ISerializationPolicy writePolicy, String sStorageName,
                    IClassSerializationPolicy classSerializationPolicy )
    throws IOException {
    JcsRepositoryFactory readFactory = new JcsRepositoryFactory( readGroup );
    JcsRepositoryFactory writeFactory = new JcsRepositoryFactory( writeGroup );
    // The source is closed in the outer finally, even when opening the target fails.
    JcsRepository source = readFactory.getReadRepository( sStorageName, 0,
                                                          new ElementSerializer( readPolicy, classSerializationPolicy ) );
    try {
      JcsRepository target = writeFactory.getWriteRepository( sStorageName, 0,
                                                              new ElementSerializer( writePolicy,
                                                                                     classSerializationPolicy ) );
      try {
        for( IModelMethod method : _methods ) {
          Object readLocator = _readLocatorProvider.getLocator( method );
          Object writeLocator = _writeLocatorProvider.getLocator( method );
          // A method that either provider cannot locate is skipped rather than stored under a
          // missing key.
          if( readLocator == null || writeLocator == null ) {
            continue;
          }
          Object properties = source.retrieve( readLocator );
          // A method with nothing stored in the old cache leaves no entry in the new one.
          if( properties != null ) {
            target.store( writeLocator, properties );
          }
        }
      } finally {
        // The target is closed first, then the source in the outer finally.
        target.close();
      }
    } finally {
      source.close();
    }
  }

  /**
   * After this call, copy has nothing to copy until methods are collected again.
   */
  public void clearCache() {
    _methods.clear();
  }
}
