/*
 * Persists the active test configuration as one serialized "url;name" entry in the context's
 * preference store, and reads it back. On a read, a missing or blank entry leads first to a legacy
 * key that holds a bare URL. That URL is resolved through the configurations service, written
 * under the current key, and the legacy key is cleared. If neither key yields a config, the URL
 * from the configuration preferences is resolved and is not stored. Public entry points
 * synchronize on the instance, and the resolve path may call setActive while already holding that
 * lock.
 */
package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Stores the current active config.
 */
final class ActiveConfigStorage {

	/**
	 * Supplies the preference store used on every call, and the context used to look up the
	 * preferences and the configurations service.
	 */
	private final IStorableServiceContext _context;

	/**
	 * Current key, whose value is produced by ConfigInfoSerializer.toProperty.
	 */
	private static final String ACTIVE_CONFIG_STORE_KEY = "_configuration.active"; //$NON-NLS-1$
	/**
	 * Legacy key whose value is a plain configuration URL; getActiveConfigProperty reads it once
	 * and then resets it.
	 */
	private static final String OLD_ACTIVE_CONFIG_STORE_KEY = "configuration.active"; //$NON-NLS-1$

	ActiveConfigStorage( IStorableServiceContext context ){
		_context = context;
	}

	/**
	 * Sets the active config.
	 * 
	 * @param config
	 *            configuration. Can be null - if the active configuration should be removed
	 */
	synchronized void setActive( ConfigInfo config ){
		IParasoftPreferenceStore store = _context.getStore();
		// A null or EMPTY config resets the key to its default instead of storing an entry.
		if( config != null && !ConfigInfo.EMPTY.equals( config ) ) {
			String sNewEntry = ConfigInfoSerializer.toProperty( config );
			store.setValue( ACTIVE_CONFIG_STORE_KEY, sNewEntry );
		} else {
			store.setToDefault( ACTIVE_CONFIG_STORE_KEY );
		}
	}

	/**
	 * Gets active config
	 * 
	 * @return current active config. If active configuration is not set the default active
	 *         configuration is returned; <code>null</code> if the stored one is empty or none exists
	 */
	synchronized ConfigInfo getActive(){
		IParasoftPreferenceStore store = _context.getStore();
		ConfigInfo activeConfig = getActiveConfigProperty( store );
		if( activeConfig != null ) {
			// A stored entry that deserializes to EMPTY means no active config, so it yields null
			// without consulting the default.
			if( ConfigInfo.EMPTY.equals( activeConfig ) ) {
				return null;
			}
			return activeConfig;
		}
		return getDefaultActive();
	}

	synchronized ConfigInfo getDefaultActive(){
		IConfigurationPreferences configurationPreferences = PreferencesServiceUtil.getPreferences( IConfigurationPreferences.class,
				_context );
		if( configurationPreferences == null ) {
			return null;
		}

		// false: the default is resolved for this call only and is not written back as the active
		// config.
		return getActiveConfig( configurationPreferences.getDefaultActiveTestConfigurationUrl(), false );
	}

	private ConfigInfo getActiveConfigProperty( IParasoftPreferenceStore store ){
		String sActiveValue = store.getString( ACTIVE_CONFIG_STORE_KEY );
		// A lone separator is treated like a missing value, so control falls through to the legacy
		// key.
		if( !UString.isEmpty( sActiveValue ) && !";".equals( sActiveValue ) ) { //$NON-NLS-1$
			return ConfigInfoSerializer.fromProperty( sActiveValue );
		} else {
			String sOldKey = store.getString( OLD_ACTIVE_CONFIG_STORE_KEY );
			if( UString.isNonEmpty( sOldKey ) ) {
				// The legacy key is cleared before its URL is resolved, so this conversion is
				// tried only once, even when the URL no longer resolves.
				store.setToDefault( OLD_ACTIVE_CONFIG_STORE_KEY );

				// true stores the resolved config under the current key, so later reads take the
				// first branch.
				return getActiveConfig( sOldKey, true );
			}
		}
		return null;

	}

	private ConfigInfo getActiveConfig( String sUrl, boolean bSetAsActive ){
		if( UString.isEmptyTrimmed( sUrl ) ) {
			return null;
		}

		ITestConfigurationsService service = ServiceUtil.getService( ITestConfigurationsService.class, _context );
		if( service == null ) {
			return null;
		}

		ITestConfiguration config = null;
		// Uses the extended service interface, passing true, when the service implements it;
		// otherwise the plain lookup is used.
		if( service instanceof ITestConfigurationsService2 ) {
			config = ((ITestConfigurationsService2)service).getTestConfiguration( sUrl, true );
		} else {
			config = service.getTestConfiguration( sUrl );
		}

		if( config != null ) {
			ConfigInfo info = new ConfigInfo( config );

			if( bSetAsActive ) {
				// Re-enters the synchronized setActive on the same thread, which Java's reentrant
				// monitors permit.
				setActive( info );
			}

			return info;
		}

		return null;
	}

}
