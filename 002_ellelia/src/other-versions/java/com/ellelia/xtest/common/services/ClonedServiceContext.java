package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Properties;

/**
 * Proxy to {@link IStorableServiceContext} that keeps copies of preferences and store.
 */
public class ClonedServiceContext extends DefaultServicesContainer
  implements IStorableServiceContext {

  private final IStorableServiceContext _source;
  /**
   * Copied lazily on first access, after which changes to the source are not seen.
   */
  private Properties _preferences = null;
  private IParasoftPreferenceStore _store = null;

  /**
   * Constructs a clone whose preferences and store are copied on first access
   * from given source context. 
   * @param source source context (from which data will be cloned)
   */
  public ClonedServiceContext( IStorableServiceContext source ) {
    PerformanceMeter pm = Profiler.getDefault().getMeter( getClass(), getClass().getName() );
    pm.start();
    _source = source;
    pm.stop();
  }

  /**
   * Synchronized so concurrent first calls copy only once and share one instance.
   */
  public synchronized Properties getPreferences() {
    PerformanceMeter pm = Profiler.getDefault().getMeter( getClass(),
      getClass().getName() + ".getPreferences" ); //$NON-NLS-1$
    pm.start();
    try {
      if( _preferences == null ) {
        _preferences = new Properties();
        // The copy is taken from the source when first requested, not at construction.
        PropertiesUtil.safeCopyProperties( _source.getPreferences(), _preferences );
      }
      return _preferences;
    } finally {
      pm.stop();
    }
  }

  public synchronized IParasoftPreferenceStore getStore() {
    PerformanceMeter pm = Profiler.getDefault().getMeter( getClass(),
      getClass().getName() + ".getStore" ); //$NON-NLS-1$
    pm.start();
    try {
      if( _store == null ) {
        // The store is copied independently of the preferences, so both may reflect the source at
        // different times.
        _store = PreferenceUtil.copy( _source.getStore() );
      }
      return _store;
    } finally {
      pm.stop();
    }
  }
}
