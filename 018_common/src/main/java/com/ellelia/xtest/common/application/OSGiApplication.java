/*
 * Runs as a command-line application: construction switches the HTTP client to CLI mode and
 * registers a memory-usage listener before loading statistics. isCommandLineMode always returns
 * true, so LlmPreferences skips working out llm.enabled. It has no id or version, and its shutdown
 * hooks do nothing.
 */
package com.ellelia.xtest.common.application;

import com.ellelia.xtest.common.diagnostic.IMemoryStatsProvider;
import com.ellelia.xtest.common.diagnostic.JavaMemoryStatsProvider;
import com.ellelia.xtest.common.diagnostic.MemoryUsageCountersManager;
import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;

public class OSGiApplication implements IApplication
{
  private IPreferenceStoreFactory _storeFactory = null;

  public OSGiApplication() {
    SHttpClient.setCliMode();
    initStatistics();
  }

  protected void initStatistics() {
    IMemoryStatsProvider memStatsProvider = new JavaMemoryStatsProvider();
    UStatistics.addMemoryUsageListener( new MemoryUsageCountersManager( memStatsProvider ) );
    // The listener is added before load, so it is already in place when the statistics load.
    UStatistics.load();
  }

  @Override
  public IPreferenceStoreFactory getPreferenceStoreFactory() {
    // Created on the first request and reused afterwards.
    if (_storeFactory == null) {
      _storeFactory = new OSGiPreferenceStoreFactory();
    }
    return _storeFactory;
  }

  @Override
  public boolean isCommandLineMode() {
    return true;
  }

  @Override
  public void shutdown() { }

  @Override
  public void postShutdown() { }

  @Override
  public String getId() {
    return null;
  }

  @Override
  public Integer[] getVersion() {
    return null;
  }
}
