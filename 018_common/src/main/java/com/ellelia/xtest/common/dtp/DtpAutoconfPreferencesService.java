package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.UJDK;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.localsettings.compatibility.LocalSettingsCompatibilityUtil;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.RawConsoleServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IPreferencesService2;
import com.ellelia.xtest.preference.api.autoconf.IAutoconfPreferencesService;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DtpAutoconfPreferencesService
	implements
		IPreferencesService2,
		IAutoconfPreferencesService,
		IDiagnosableService
{
	/**
	 * Shared by all instances and keyed by server and project, so a result read by one instance is
	 * reused by others.
	 */
	private static final Map<String, CacheEntry> _CACHE = Collections.synchronizedMap(new HashMap<String, CacheEntry>());

	private static final long READ_CACHE_TIMEOUT = 1000*60*2; // 2 minutes


	/**
	 * {@inheritDoc}
	 * <p>
	 * Directly using standard {@link LocalSettingsUtil#load(File)}.
	 */
	@Override
	public Properties loadPreferences(File file) throws IOException {
		return LocalSettingsUtil.load(file);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Try load local settings from DTP, and merge them with existing settings.
	 */
	@Override
	public Properties processPreferences(Properties preferences, IConsole console) {
		Logger.getLogger().info("DtpAutoconfPreferencesService.processPreferences...");
		LocalSettings settings = new LocalSettings(preferences);

		// Substitutes a no-op console so the code below can write messages without null checks.
		if (console == null) {
			console = EmptyConsole.getInstance();
		}

		IParasoftServiceContext context = new RawConsoleServiceContext(preferences, console);

		// create default test parameters like runtime.command_line
		setDefaultTestParameters(settings);

		IDtpPreferences dtpPreferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);

		if (dtpPreferences != null) {

			String sServerSpec = dtpPreferences.getServerUrl();

			try {
				if (DtpAutoconfPreferencesService.isAutoconfEnabled(context)) { // check if autoconf is enabled
					LocalSettings dtpSettings = getFilteredAutoconfPreferences(context);

					// merge dtp settings with current settings
					if (dtpSettings != null) {
						// The first element is dtpSettings, so it is meant to take precedence over
						// the local settings when both define a key.
						settings = new LocalSettings(new LocalSettings[]{ dtpSettings, settings });

						console.writeln(NLS.getFormatted(Messages.DTP_AUTOCONF_FINISHED, sServerSpec));
						Logger.getLogger().info( "DTP auto configuration finished.");
					}
				} else {
					String sMessage = NLS.getFormatted( Messages.DTP_AUTOCONF_DISABLED, "dtp.autoconfig" );
					console.writeln(sMessage, MessageSeverity.LOW);
					Logger.getLogger().info( "DTP autoconfiguration is disabled.");
				}
			} catch (RuntimeException re) {
				console.writeln(NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec));
				Logger.getLogger().fatal(re);
			} catch (Error err) { // catch all Errors
				console.writeln(NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec));
				Logger.getLogger().fatal(err);
			} finally {
				// Diagnostics are collected whether or not the read succeeded.
				ServiceDiagnosticCollector.collect(this, context);
			}
		}

		// check compatibility
		LocalSettingsCompatibilityUtil.checkCompatibility(settings, console);

		// validate settings
		LocalSettingsValidatorUtil.validate(settings, settings,  console);

		return settings;
	}

	/**
	 * Returns settings fetched from DTP when using DTP autoconf service. If there is no
	 * DTP autoconf service registered then null is returned.
	 */
	@Override
	public LocalSettings getAutoconfPreferences(IParasoftServiceContext context) {
		IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
		return getAutoconfPreferences(context, console);
	}

	@Override
	public void resetCache(){
		// Clears both successful and failed entries, forcing the next read to contact the server.
		_CACHE.clear();
	};

	/**
	 * Reads settings from DTP, reporting progress to the given console.
	 * Returns null if DTP preferences or services are not available.
	 */
	LocalSettings getAutoconfPreferences(IParasoftServiceContext context, IConsole console) {

		final IDtpPreferences preferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
		if(null == preferences){
			Logger.getLogger().info("DTP preferences are not available.");
			return null;
		}
		final String sServerSpec = preferences.getServerUrl();

		// create dtp service
		final IDtpServiceRegistry serviceRegistry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
		if (serviceRegistry == null) {
			console.writeln(NLS.getFormatted(Messages.DTP_SERVICES_NOT_AVAILABLE, sServerSpec));
			Logger.getLogger().warn( "IDtpServiceRegistry is not available.");
			return null;
		}

		// get properties from DTP
		Properties properties = readDtpLocalSettings(serviceRegistry, preferences, console, context);

		if (properties != null) {
			return new LocalSettings(properties);
		} else {
			return null;
		}
	}

	/*++++++++++++++++++++++++++++++++++++++++++++++++
	 + IDiagnosableService
	  ++++++++++++++++++++++++++++++++++++++++++++++++*/
	/**
	 * {@inheritDoc}
	 * <p>
	 * Sanitizes sensitive settings determined by {@link com.ellelia.xtest.common.api.ISystemService}</p>.
	 */
	@Override
	public Properties getServiceSettings( IParasoftServiceContext context ) {
		return DtpAutoconfPreferencesServiceDiagnostics.getServiceSettings( context );
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * sanitizes sensitive settings determined by {@link com.ellelia.xtest.common.api.ISystemService}.<p>
	 */
	@Override
	public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
		return DtpAutoconfPreferencesServiceDiagnostics.getDiagnosticInfo( this, context );
	} // getDiagnosticInfo


	//
	// internal helper methods
	//
	
	/**
	 * Checks if the DTP autoconfiguration should be performed. In the command line mode
	 * the autoconfiguration occurs only when requested using dtp.autoconfig=true;
	 * otherwise it is always enabled.
	 * @param context
	 * @return
	 */
	static boolean isAutoconfEnabled(IParasoftServiceContext context) {
		// UI in CLI mode
		if( UApplication.isCommandLineMode() ) {
			Properties prefs = context.getPreferences();
			// Boolean.valueOf is true only for "true" ignoring case, so a missing or malformed
			// value disables autoconfiguration in command line mode.
			if( false == Boolean.valueOf( prefs.getProperty( "dtp.autoconfig" ) ) ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Fetches autoconfiguration preferences using {@link #getAutoconfPreferences(IParasoftServiceContext)}
	 * and returns object with no filters.
	 */
	private LocalSettings getFilteredAutoconfPreferences( IParasoftServiceContext context ) {
		// Uses the public overload, which resolves its console from the context instead of the
		// console passed to processPreferences.
		LocalSettings settings = getAutoconfPreferences(context);

		if(null == settings){
			Logger.getLogger().info("Autoconf preferences are null.");
			return null;
		}

		// create filter
		ILocalSettingsFilter filter = new AcceptAllFilter();

		// apply filter
		Properties resolvedPreferences = settings.getProperties(filter);

		// return result
		return new LocalSettings(resolvedPreferences);
	}

	/**
	 * Reads local settings from DTP.
	 */
	protected Properties readDtpLocalSettings(IDtpServiceRegistry serviceRegistry,
		IDtpPreferences preferences, IConsole console, IParasoftServiceContext context) {

		final String sProjectName;
		{
			// obtain project name from DTP settings
			String name = preferences.getProject();
			name = UString.getNotNull(name);
			if (UString.isEmpty(name)) {
				// An empty or null project name is still used as an empty string, both in the
				// cache key and in the request.
				console.writeln(Messages.DEFAULT_PROJECT);
			}
			sProjectName = name;
		}

		final String sServerSpec = preferences.getServerUrl();

		{
			// inform about status
			String sMessage = NLS.getFormatted(Messages.SETUP_READING_DTP, sServerSpec);
			console.writeln(sMessage, MessageSeverity.LOW);

			final String sCacheKey = createCacheKey(sServerSpec, sProjectName);

			// prevent concurrent reads from DTP
			synchronized (_CACHE) {
				// lookup in cache
				CacheEntry entry = _CACHE.get(sCacheKey);

				if( entry != null && entry.isValid() ) {
					console.writeln(NLS.getFormatted(Messages.SETTINGS_ALREADY_LOADED, sServerSpec), MessageSeverity.LOW);
					return entry.getData();
				}

				//
				// data not available or not valid, obtain it
				//
				// inform about status
				sMessage = NLS.getFormatted(Messages.LOADING_SETTINGS_FROM, sServerSpec);
				console.writeln(sMessage, MessageSeverity.LOW);

				Properties properties = null;
				try {
					// obtain URI for localSettings service
					URI serviceURI = serviceRegistry.getServiceURI(
						"localSettings",
						"v1.9");
					if (serviceURI == null) {
						String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP_NO_URI, sServerSpec);
						console.writeln(sErrMessage, MessageSeverity.HIGH);
						Logger.getLogger().warn("Can't obtain URI to service: localSettings");
						// This return still runs the finally block, so a missing service URI is
						// cached as a failure like any other.
						return null;
					}

					// retrieve settings
					properties = retrieveSettings(serviceURI, preferences, sProjectName, context);

					console.writeln(Messages.LOADING_SETTINGS_SUCCESSFULL, MessageSeverity.LOW);

					return properties;
				} catch (ExplainedDtpException ede) {
					String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP, sServerSpec, ede.getMessage());
					console.writeln(sErrMessage, MessageSeverity.HIGH);
					Logger.getLogger().error(ede);
					return null;
				} catch (DtpException dtpe) {
					String sErrMessage = NLS.getFormatted(Messages.ERROR_READING_DTP_NO_EXPLANATION, sServerSpec);
					console.writeln(sErrMessage, MessageSeverity.HIGH);
					Logger.getLogger().error(dtpe);
					return null;
				} finally {
					// A failed read is cached too, with null data, so a broken server is not
					// queried again by every caller; CacheEntry.isValid keeps such an entry for
					// READ_CACHE_TIMEOUT, while a successful entry never expires until resetCache.
					_CACHE.put(sCacheKey, new CacheEntry(properties));
				}
			} // synchronized
		}
	} // readDtpLocalSettings


	/**
	 * Retrieves settings from Dtp based on url path and dtp xml service version.
	 * @throws DtpException
	 */
	protected Properties retrieveSettings(URI serviceURI, IDtpPreferences prefs, String sProjectName, IParasoftServiceContext context) throws DtpException {
		XRestLocalSettingsClient client = new XRestLocalSettingsClient(serviceURI, context, prefs);
		client.addMandatoryParam("project", sProjectName);
		return client.readLocalSettings();
	}

	protected static String createCacheKey(String sServerSpec, String sProjectName) {
		return new StringBuilder()
			.append(sServerSpec)
			.append(":")
			.append(sProjectName)
			.toString();
	}

	/**
	 * Sets default values for test parameters like runtime.command_line.
	 */
	private static void setDefaultTestParameters(Properties preferences) {
		// check if setting already exists
		if( preferences.containsKey( "runtime.command_line" ) ) {
			return;
		}

		// get Java command line
		String sCmdLine = UJDK.getCurrentJavaCommandLine(); 

		// check if command line exists
		if( null != sCmdLine  &&  sCmdLine.trim().length() > 0 ) {
			preferences.setProperty( "runtime.command_line", sCmdLine.toString() );
		}
	}


	/**
	 * Cache entry encapsulating loaded {@link Properties}.
	 */
	private static final class CacheEntry{

		/**
		 * Data
		 */
		private Properties _data = null;

		/**
		 * Timestamp when this entry was created.
		 */
		private long _timeOfCreation = 0;

		/**
		 * Simple Ctor
		 * @param data loaded properties
		 */
		private CacheEntry(Properties data){
			_data = data;
			_timeOfCreation = System.currentTimeMillis();
		}

		/**
		 * @return data loaded previously
		 */
		private Properties getData(){ return _data; }

		/**
		 * @return <code>true</code> if data is not null or the whole entry is not expired
		 */
		private boolean isValid(){
			// Loaded data never expires on its own; only resetCache removes it.
			if( null != _data ){
				return true;
			}

			// not a success but not an error, expire only by timout
			if( System.currentTimeMillis() - _timeOfCreation < READ_CACHE_TIMEOUT ){
				return true;
			}

			return false;
		}
	}

	/**
	 * Implementation of {@link ILocalSettingsFilter} that accepts all settings.
	 */
	private static final class AcceptAllFilter implements ILocalSettingsFilter {

		@Override
		public FilterResult accepts(String sLocalSettingsKey) {
			return ACCEPTED;
		}
	}
}
