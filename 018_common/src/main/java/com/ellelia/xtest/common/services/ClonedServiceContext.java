/*
 * Wraps a source context and gives it its own preferences, while the service container comes from
 * DefaultServicesContainer. The first getPreferences() call copies the source's properties into a
 * new Properties object, and later calls return that same copy, so changes made through it do not
 * reach the source's object.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * ClonedServiceContext is cloned context for <code>IParasoftServiceContext</code>,
 * which have it's own properties set.
 */
public class ClonedServiceContext extends DefaultServicesContainer implements IParasoftServiceContext {

  protected IParasoftServiceContext _source;

  private Properties _preferences        = null;

  public ClonedServiceContext( final IParasoftServiceContext source ) {

    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(), getClass().getName() );
    meter.start();
    _source = source; 
    meter.stop();
  }

  public synchronized Properties getPreferences() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( getClass(), getClass().getName()+".getPreferences" );
    meter.start();
    try {
      // The check and the copy run under the instance lock, so two threads cannot build two
      // copies, and the source is read at most once.
      if ( _preferences == null )
      {
        _preferences = new Properties();
        PropertiesUtil.safeCopyProperties(_source.getPreferences(), _preferences);
      }
      return _preferences;
    }
    finally {
      meter.stop();
    }
  }
}
