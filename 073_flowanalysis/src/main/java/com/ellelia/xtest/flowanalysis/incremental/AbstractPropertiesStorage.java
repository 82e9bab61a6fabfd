package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Persistent storage of properties of elements (for example the types thrown by a method call):
 * {@link #store(Object[])} writes the current properties of the elements, {@link #changed(Object[])}
 * tells whether the current properties of any element differ from the stored ones. Elements are
 * stored under the locators given by the locator provider, optionally within a scope.
 */
abstract class AbstractPropertiesStorage {

  private final JcsRepository _readRepository;
  private final JcsRepository _writeRepository;
  private final IPersistentLocatorProvider _locatorProvider;
  private final Integer _scopeId;
  private final String _sName;

  protected AbstractPropertiesStorage( JcsRepositoryFactory repositoryFactory, String sName, Integer scopeId,
                                       ElementSerializer serializer, IPersistentLocatorProvider locatorProvider )
    throws IOException {
    _sName = sName;
    _scopeId = scopeId;
    _locatorProvider = locatorProvider;
    // The read and write repositories are the same object when the factory's read and write groups
    // are the same reference; close() relies on this to close that object only once.
    _readRepository = repositoryFactory.getReadRepository( sName, 0, serializer );
    if( repositoryFactory.getReadGroup() != repositoryFactory.getWriteGroup() ) {
      try {
        _writeRepository = repositoryFactory.getWriteRepository( sName, 0, serializer );
      } catch( IOException e ) {
        _readRepository.close();
        throw e;
      }
    } else {
      _writeRepository = _readRepository;
    }
  }

  protected AbstractPropertiesStorage( JcsRepositoryFactory repositoryFactory, String sName,
                                       ElementSerializer serializer, IPersistentLocatorProvider locatorProvider )
    throws IOException {
    this( repositoryFactory, sName, null, serializer, locatorProvider );
  }

  /**
   * @return the current properties of the element; compared with {@link Arrays#equals}
   */
  protected abstract Object[] getProperties( Object object );

  /**
   * @return text describing the element in debug messages
   */
  protected String dumpObject( Object object ) {
    return String.valueOf( object );
  }

  /**
   * Stores the current properties of the elements in the scope of the storage.
   */
  public void store( Object[] objects ) {
    store( objects, _scopeId );
  }

  public void store( Object[] objects, Integer scopeId ) {
    // A null array stores nothing, while changed treats a null array as changed.
    if( objects == null ) {
      return;
    }
    for( Object object : objects ) {
      Object locator = getLocator( object, scopeId );
      // Elements without a locator are skipped here, and changed reports them as changed, so their
      // stored data is never reused.
      if( locator != null ) {
        Object[] properties = getProperties( object );
        // A null properties array is stored as an empty one, the same normalization changed
        // applies before comparing.
        _writeRepository.store( locator, properties == null ? new Object[0] : properties );
      }
    }
  }

  /**
   * @return <code>true</code> when any element has no stored properties or its properties changed
   */
  public boolean changed( Object[] objects ) {
    return changed( objects, _scopeId );
  }

  public boolean changed( Object[] objects, Integer scopeId ) {
    if( objects == null ) {
      // Null means there is nothing to compare with, so the caller must recompute.
      return true;
    }
    for( Object object : objects ) {
      Object locator = getLocator( object, scopeId );
      if( locator == null ) {
        return true;
      }
      Object stored = _readRepository.retrieve( locator );
      Object[] current = getProperties( object );
      // A missing entry (retrieve gives no array) counts as changed. Example: stored [A, B]
      // against current [A, B] is unchanged, [A] against [A, B] is changed, and nothing stored
      // against current null (compared as []) is still changed.
      if( !(stored instanceof Object[]) || !Arrays.equals( (Object[])stored, current == null ? new Object[0] : current ) ) {
        Logger.INSTANCE.debug( "Stored " + _sName + " changed for: " + dumpObject( object ) ); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
      }
    }
    return false;
  }

  /**
   * @return stored properties of the element, or <code>null</code>
   */
  Object[] retrieve( Object object ) {
    Object locator = getLocator( object, _scopeId );
    Object stored = locator == null ? null : _readRepository.retrieve( locator );
    return stored instanceof Object[] ? (Object[])stored : null;
  }

  public void close() {
    _readRepository.close();
    if( _writeRepository != _readRepository ) {
      _writeRepository.close();
    }
  }

  private Object getLocator( Object object, Integer scopeId ) {
    Object locator = _locatorProvider.getLocator( object );
    // Without a scope the provider's locator is used as it is, so the scoped and unscoped entries
    // of one element sit under different keys.
    if( locator == null || scopeId == null ) {
      return locator;
    }
    return new ScopedLocator( locator, scopeId.intValue() );
  }

  /**
   * Repository key made of an element locator and a scope. equals and hashCode both use both
   * fields. getLocator creates it only with a non-null locator.
   */
  private static final class ScopedLocator implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object _locator;
    private final int _scopeId;

    ScopedLocator( Object locator, int scopeId ) {
      _locator = locator;
      _scopeId = scopeId;
    }

    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof ScopedLocator) ) {
        return false;
      }
      ScopedLocator other = (ScopedLocator)obj;
      return _scopeId == other._scopeId && _locator.equals( other._locator );
    }

    @Override
    public int hashCode() {
      // Example: locator hash 10 and scope 2 give 10 * 31 + 2 = 312.
      return _locator.hashCode() * 31 + _scopeId;
    }
  }
}
