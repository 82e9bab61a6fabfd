/*
 * Takes a copy of the configuration's properties on first read and later writes only the
 * differences into a lazily opened preference store. syncSourceWithConfig compares the current
 * properties with that snapshot. It pushes new and changed keys, resets removed ones to their
 * defaults, then takes a fresh snapshot. reopen reloads from the source and discards both the
 * store and the snapshot.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.configuration.TestConfigurationsService;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A test configuration backed by source properties that can be stored.
 * It provides access to a {@link ConfigurationPreferenceStore store}.
 * The {@link #reopen()} method refreshes data from the source properties.
 *
 */
public class StorableTestConfiguration extends TestConfiguration implements IStorableTestConfiguration {

  private ConfigurationPreferenceStore _store = null;
  /**
   * Properties as first read after construction or reopen; null means there is no baseline to diff
   * against.
   */
  private Properties _propertiesSnapshot = null;
  private final FormattedProperties _source;

  public StorableTestConfiguration( String sConfigUrl, FormattedProperties properties,
    TestConfigurationsService configProvider ) {
    super( sConfigUrl, properties, configProvider );
    _source = properties;
  }

  @Override
  public synchronized Properties getProperties() {
    Properties result = super.getProperties();
    // Only the first read after construction or reopen records the baseline, so later edits show
    // up as differences.
    if( _propertiesSnapshot == null ) {
      makeSnapshot( result );
    }
    return result;
  }

  @Override
  public FormattedProperties getSourceProperties() {
    return _source;
  }

  @Override
  public synchronized ConfigurationPreferenceStore getStore() {
    if( _store == null ) {
      _store = ConfigurationPreferenceStore.create( this );
      try {
        // An open failure is logged, and the store is still cached and returned.
        _store.open();
      } catch( PreferenceException pe ) {
        Logger.getLogger().error( pe );
      }
    }
    return _store;
  }

  public synchronized void reopen() {
    syncConfigWithSource();
    // Dropping the store makes the next getStore create and open a fresh one over the reloaded
    // source.
    _store = null;
    _propertiesSnapshot = null;
  }

  synchronized void syncConfigWithSource() {
    setSourceProperties( _source );
  }

  synchronized void syncSourceWithConfig() {
    // Without a snapshot there is nothing to compare against, so nothing is written.
    if( _propertiesSnapshot == null ) {
      return;
    }
    ConfigurationPreferenceStore store = getStore();

    Set<Object> originalKeys = new HashSet<>( _propertiesSnapshot.keySet() );

    Properties configProperties = super.getProperties();
    Enumeration<?> propertyNames = configProperties.propertyNames();
    while( propertyNames.hasMoreElements() ) {
      String sKey = (String)propertyNames.nextElement();
      String sCurrentValue = configProperties.getProperty( sKey );
      String sSnapshotValue = _propertiesSnapshot.getProperty( sKey );
      // Example: with snapshot a=1,b=2 and current a=1,b=3,c=4, b and c are set and a is
      // untouched; current a=1 alone would reset b to its default.
      if( sSnapshotValue == null ) {
        store.setValue( sKey, sCurrentValue );
      } else if( !sSnapshotValue.equals( sCurrentValue ) ) {
        store.setValue( sKey, sCurrentValue ); //changed value
      }
      originalKeys.remove( sKey );
    }

    // Keys left over were in the snapshot but no longer exist in the configuration.
    for( Object removed : originalKeys ) {
      store.setToDefault( (String)removed );
    }

    // The new baseline keeps later syncs from writing the same changes again.
    makeSnapshot( configProperties );
  }

  private void makeSnapshot( Properties source ) {
    _propertiesSnapshot = new Properties();
    PropertiesUtil.safeCopyProperties( source, _propertiesSnapshot );
  }
}
