/*
 * Gives a cloned context its own preference store. The first getStore() call copies the source's
 * store with PreferenceUtil.copy and returns that same copy afterwards. The copy is made under the
 * instance lock, so concurrent first calls build only one copy.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class ClonedStorableServiceContext extends ClonedServiceContext implements IStorableServiceContext {

  private IParasoftPreferenceStore _store = null;

  public ClonedStorableServiceContext( final IStorableServiceContext source ) {
    super( source );
  }

  public synchronized IParasoftPreferenceStore getStore() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(),
        getClass().getName() + ".getStore" );
    meter.start();
    try {
      if ( _store == null )
      {
        _store = PreferenceUtil.copy( ((IStorableServiceContext)_source)
            .getStore() );
      }
      return _store;
    }
    finally {
      meter.stop();
    }
  }
}
