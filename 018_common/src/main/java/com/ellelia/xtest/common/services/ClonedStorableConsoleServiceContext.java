/*
 * Adds a private preference store to a cloned console context, while getConsole() still goes to
 * the source. The first getStore() call copies the source's store and keeps that copy for later
 * calls.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class ClonedStorableConsoleServiceContext extends ClonedConsoleServiceContext implements IStorableServiceContext {

  private IParasoftPreferenceStore _store        = null;

  public ClonedStorableConsoleServiceContext( final IStorableServiceContext source ) {

    // The source must also be an IConsoleServiceContext, or this cast throws ClassCastException.
    super( (IConsoleServiceContext)source );
  }

  public synchronized IParasoftPreferenceStore getStore() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(), getClass().getName()+".getStore" );
    meter.start();
    try {
      if ( _store == null )
      {
        _store = PreferenceUtil.copy(((IStorableServiceContext)_source).getStore());
      }
      return _store;
    }
    finally {
      meter.stop();
    }
  }
}
