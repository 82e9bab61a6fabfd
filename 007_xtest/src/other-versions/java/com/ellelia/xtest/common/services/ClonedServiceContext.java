/*
 * Wraps a source context and answers getPreferences with its own Properties object. That object is
 * filled once from the source's preferences through PropertiesUtil.safeCopyProperties and returned
 * on every later call. Later changes to the source's preferences are not picked up. The
 * constructor and the preferences call are timed with profiler meters.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public class ClonedServiceContext
    extends
      DefaultServicesContainer
    implements
      IParasoftServiceContext {

  protected IParasoftServiceContext _source;

  private Properties                _preferences = null;

  public ClonedServiceContext( IParasoftServiceContext source ) {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(), getClass().getName() );
    meter.start();
    _source = source;
    meter.stop();
  }

  @Override
  public synchronized Properties getPreferences() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(),
        getClass().getName() + ".getPreferences" );
    meter.start();
    try {
      // Synchronized lazy setup: the source is read only on the first call, and the meter times
      // that fill together with the call.
      if( _preferences == null ) {
        _preferences = new Properties();
        PropertiesUtil.safeCopyProperties( _source.getPreferences(), _preferences );
      }
      return _preferences;
    }
    finally {
      meter.stop();
    }
  }
}
