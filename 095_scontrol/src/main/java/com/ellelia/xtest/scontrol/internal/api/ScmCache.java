package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.scontrol.api.ISourceControl;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds no lock of its own; ScmService calls it only from synchronized methods. Keys are weak, so
 * an entry disappears once no one else holds its File.
 */
class ScmCache {

  /**
   * Source control instances keyed by weakly referenced files. Used as a main cache.
   */
  private final Map<File, ISourceControl> _cachedInstances = new WeakHashMap<File, ISourceControl>();

  /**
   * Source control instances keyed by weakly referenced files. Used for non-cached requests.
   */
  private final Map<File, ISourceControl> _instances = new WeakHashMap<File, ISourceControl>();

  /**
   * Files which are not controlled under SCM.
   */
  private final Set<File> _notControlled = new HashSet<File>();

  /**
   * Clears all three stores together so a repository can be recognized again from scratch.
   */
  public void resetCaches() {
    _cachedInstances.clear();
    _instances.clear();
    _notControlled.clear();
  }

  public ISourceControl getInstance( File resource, boolean bCached ) {
    Map<File, ISourceControl> cache = bCached ? _cachedInstances : _instances;
    return cache.get( resource );
  }

  /**
   * Prefers the main cache and falls back to the non-cached store; null if neither has the file.
   */
  public ISourceControl getInstance( File resource ) {
    ISourceControl scontrol = getInstance( resource, true );
    if( scontrol == null ) {
      scontrol = getInstance( resource, false );
    }
    return scontrol;
  }

  /**
   * @param file
   * @return true if file is excluded from SCM
   */
  public boolean isNotControlled( File file ) {
    // This set holds its files strongly, unlike the two weak maps, so it lasts until resetCaches.
    return _notControlled.contains( file );
  }

  /**
   * Registers a relation between <code>file</code> and <code>sourceControl</code>. If
   * <code>sourceControl</code> is <code>null</code>, registers that <code>file</code> does not
   * belong to any repository.
   */
  public void addInstance( File file, ISourceControl sourceControl, boolean bCached ) {
    // A null instance marks the file as uncontrolled whatever bCached says.
    if( sourceControl == null ) {
      _notControlled.add( file );
    }
    else {
      Map<File, ISourceControl> cache = bCached ? _cachedInstances : _instances;
      cache.put( file, sourceControl );
    }
  }

}
