package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.api.ISerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the persistent repositories of incremental analysis: repositories read from the read group
 * and written to the write group (the same group unless caches are being compacted into a new
 * one). A repository of a given name is opened once per group and shared by all who ask for it
 * (the analysis threads); it is really closed when the last of them closes it.
 */
public class JcsRepositoryFactory {

  /**
   * Group whose directory the read repositories are opened in.
   */
  private final JcsRepositoryGroup _readGroup;
  private final JcsRepositoryGroup _writeGroup;
  private final Map<String, SharedRepository> _openRepositories = new HashMap<String, SharedRepository>();

  public JcsRepositoryFactory( JcsRepositoryGroup readGroup, JcsRepositoryGroup writeGroup ) {
    _readGroup = readGroup;
    // A null write group falls back to the read group, so reads and writes then share one
    // repository per name.
    _writeGroup = writeGroup == null ? readGroup : writeGroup;
  }

  public JcsRepositoryFactory( JcsRepositoryGroup group ) {
    this( group, group );
  }

  public JcsRepositoryGroup getReadGroup() {
    return _readGroup;
  }

  public JcsRepositoryGroup getWriteGroup() {
    return _writeGroup;
  }

  public JcsRepository getReadRepository( String sName, int nMemSize, ISerializer serializer ) throws IOException {
    return getRepository( _readGroup, sName, nMemSize, serializer );
  }

  public JcsRepository getWriteRepository( String sName, int nMemSize, ISerializer serializer ) throws IOException {
    return getRepository( _writeGroup, sName, nMemSize, serializer );
  }

  private synchronized JcsRepository getRepository( JcsRepositoryGroup group, String sName, int nMemSize,
                                                    ISerializer serializer )
    throws IOException {
    // Keyed by the group's identity plus the name: the same name in distinct read and write groups
    // opens two repositories, and in one group a single shared one.
    String sKey = System.identityHashCode( group ) + "/" + sName; //$NON-NLS-1$
    SharedRepository repository = _openRepositories.get( sKey );
    if( repository == null ) {
      JcsRepositoryPreferences preferences = new JcsRepositoryPreferences( sName, serializer, nMemSize,
                                                                           "Flow Analysis Profiler" ); //$NON-NLS-1$
      preferences.setMemoryCacheName( JcsRepositoryPreferences.CACHE_FIFO );
      preferences.setEternal( true );
      preferences.setPurgatorySize( -1 );
      preferences.setDiskSize( -1 );
      preferences.setCacheDir( group.getDirectory().getPath() );
      // Preferences are fixed at first open; later callers with another memory size or serializer
      // get the existing repository unchanged.
      repository = new SharedRepository( preferences, sKey );
      _openRepositories.put( sKey, repository );
    }
    // Each call counts one user and must be matched by exactly one close().
    repository._users++;
    return repository;
  }

  private synchronized boolean release( SharedRepository repository ) {
    repository._users--;
    if( repository._users > 0 ) {
      return false;
    }
    // Removed from the map, so the next request for this name opens a new repository.
    _openRepositories.remove( repository._sKey );
    return true;
  }

  private final class SharedRepository extends JcsRepository {
    private final String _sKey;
    private int _users = 0;

    SharedRepository( JcsRepositoryPreferences preferences, String sKey ) throws IOException {
      super( preferences );
      _sKey = sKey;
    }

    @Override
    public synchronized void close() {
      // The count changes under the factory lock; only the last user's close really closes the
      // repository.
      if( release( this ) ) {
        super.close();
      }
    }
  }
}
