/*
 * Adds a preference store to the cloned console context. The store comes from PreferenceUtil.copy
 * of the source's store on the first getStore call and is reused after that.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class ClonedStorableConsoleServiceContext
    extends
      ClonedConsoleServiceContext
    implements
      IStorableServiceContext {

  private IParasoftPreferenceStore _store = null;

  public ClonedStorableConsoleServiceContext( IStorableServiceContext source ) {
    // The source must implement IConsoleServiceContext as well as IStorableServiceContext, or this
    // cast throws ClassCastException.
    super( (IConsoleServiceContext)source );
  }

  @Override
  public synchronized IParasoftPreferenceStore getStore() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(),
        getClass().getName() + ".getStore" );
    meter.start();
    try {
      if( _store == null ) {
        // Runs once under the object lock; the store obtained then is returned even if the
        // source's store changes later.
        _store = PreferenceUtil.copy( ((IStorableServiceContext)_source).getStore() );
      }
      return _store;
    }
    finally {
      meter.stop();
    }
  }
}
