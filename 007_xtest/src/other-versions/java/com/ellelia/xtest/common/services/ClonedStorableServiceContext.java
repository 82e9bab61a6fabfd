/*
 * Extends the cloned context with a preference store that is obtained once from the source's store
 * through PreferenceUtil.copy and reused on later calls.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class ClonedStorableServiceContext
    extends
      ClonedServiceContext
    implements
      IStorableServiceContext {

  private IParasoftPreferenceStore _store = null;

  public ClonedStorableServiceContext( IStorableServiceContext source ) {
    super( source );
  }

  @Override
  public synchronized IParasoftPreferenceStore getStore() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(),
        getClass().getName() + ".getStore" );
    meter.start();
    try {
      // The cast holds because the constructor only accepts an IStorableServiceContext, and
      // ClonedServiceContext keeps that object in _source.
      if( _store == null ) {
        _store = PreferenceUtil.copy( ((IStorableServiceContext)_source).getStore() );
      }
      return _store;
    }
    finally {
      meter.stop();
    }
  }
}
