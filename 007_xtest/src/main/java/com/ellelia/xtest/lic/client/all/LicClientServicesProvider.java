/*
 * Fills the inherited service registry in groups, one method per group: core service factories, a
 * license definition provider, telemetry, preference factories and variable providers and
 * resolvers. Callers invoke whichever register methods they need. The two getters then look
 * services up through ServiceUtil with a caller-supplied context. Teardown through close or
 * uninstall runs in three steps: it asks every available service that supports shutdown to shut
 * down, then lets the superclass dispose all services, then calls postShutdown on those same
 * service objects.
 */
package com.ellelia.xtest.lic.client.all;

import com.ellelia.xtest.common.SystemServiceFactory;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.dtp.IDtpPublisherService;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.dtp.DtpPreferencesFactory;
import com.ellelia.xtest.common.dtp.DtpPublisherServiceFactory;
import com.ellelia.xtest.common.dtp.DtpServiceRegistryFactory;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.httpclient.DefaultProxySettingsProvider;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcServiceFactory;
import com.ellelia.xtest.common.preferences.GeneralPreferencesFactory;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferencesFactory;
import com.ellelia.xtest.common.profiler.ProfilerStatisticsService;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.telemetry.TelemetryReporterFactory;
import com.ellelia.xtest.common.variables.AnalysisTypeVariableProvider;
import com.ellelia.xtest.common.variables.ConfigNameVariableProvider;
import com.ellelia.xtest.common.variables.DtpProjectVariableProvider;
import com.ellelia.xtest.common.variables.DynamicVariablesResolver;
import com.ellelia.xtest.common.variables.EnvironmentVariablesResolver;
import com.ellelia.xtest.common.variables.ExecEnvVariableProvider;
import com.ellelia.xtest.common.variables.GeneralProjectVariableProvider;
import com.ellelia.xtest.common.variables.JvmPropertyVariableProvider;
import com.ellelia.xtest.common.variables.LocalSettingVariableProvider;
import com.ellelia.xtest.common.variables.ScontrolBranchVariableProvider;
import com.ellelia.xtest.common.variables.ToolNameVariableProvider;
import com.ellelia.xtest.common.variables.UserNameVariableProvider;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;
import com.ellelia.xtest.lic.client.LicenseNetworkAdvancedPreferencesFactory;
import com.ellelia.xtest.lic.client.LicensePreferencesFactory;
import com.ellelia.xtest.lic.client.internal.service.LicenseServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.internal.ServicesCounter;
import com.ellelia.xtest.services.internal.ServicesProfiler;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 *  Registers basic services and the specific {@link com.ellelia.xtest.services.api.license.ILicenseService}.
 */
public final class LicClientServicesProvider extends DefaultServicesProvider implements AutoCloseable {

  /**
   * The profiler statistics service is registered only if diagnostics collection is enabled at the
   * moment this runs, so enabling it later adds nothing. The other five registrations are
   * factories rather than service instances.
   */
  public void registerDefaultServices() {
    if( ServiceDiagnosticCollector.isEnabled() ) {
      registerService( IProfilerStatisticsService.class, new ProfilerStatisticsService() );
    }

    registerService( ISystemService.Factory.class, new SystemServiceFactory() );
    registerService( IProxySettingsProviderService.class, new DefaultProxySettingsProvider() );
    registerService( IOidcService.Factory.class, new OidcServiceFactory() );
    registerService( IDtpServiceRegistry.Factory.class, new DtpServiceRegistryFactory() );
    registerService( IDtpPublisherService.Factory.class, new DtpPublisherServiceFactory() );

    registerService( ILicenseService.Factory.class, new LicenseServiceFactory() );
  }

  /**
   * The provider is registered exactly as passed, with no null check or properties.
   */
  public void registerLicenseDefinitionProvider( ILicenseDefinitionProvider definitionProvider ) {
    registerService( ILicenseDefinitionProvider.class, definitionProvider );
  }

  public void registerTelemetryServices( ITelemetryConfiguration telemetryConfiguration ) {
    // A null configuration is skipped, but the reporter factory below is registered either way, so
    // a reporter factory can exist without any configuration service.
    if( telemetryConfiguration != null ) {
      registerService( ITelemetryConfiguration.class, telemetryConfiguration );
    }
    registerService( ITelemetryReporter.Factory.class, new TelemetryReporterFactory() );
  }

  /**
   * All five factories share the IPreferences.Factory type and differ only in their preferences.id
   * property, so that property is what tells the registrations apart; a new preference factory
   * needs its own id.
   */
  public void registerPreferenceServices() {
    // set general preferences 
    Properties generalProperties = new Properties();
    generalProperties.put( "preferences.id", "general.preferences.id" );
    registerService( IPreferences.Factory.class, new GeneralPreferencesFactory(), generalProperties );

    // set OIDC preferences
    Properties oidcServiceProperties = new Properties();
    oidcServiceProperties.put( "preferences.id", "oidc.preferences.id" );
    registerService( IPreferences.Factory.class, new OidcPreferencesFactory(), oidcServiceProperties );

    // DTP preferences
    Properties dtpServiceProperties = new Properties();
    dtpServiceProperties.put( "preferences.id", "dtp.preferences.id" );
    registerService( IPreferences.Factory.class, new DtpPreferencesFactory(), dtpServiceProperties );

    // license preferences setup
    Properties licenseProperties = new Properties();
    licenseProperties.put( "preferences.id", "license.preferences.id" );
    registerService( IPreferences.Factory.class, new LicensePreferencesFactory(), licenseProperties );
    // The advanced network license settings get their own id, separate from the plain license
    // preferences above.
    Properties advancedLicenseProperties = new Properties();
    advancedLicenseProperties.put( "preferences.id", "license.network.advanced.preferences.id" );
    registerService( IPreferences.Factory.class, new LicenseNetworkAdvancedPreferencesFactory(), advancedLicenseProperties );
  }

  /**
   * The ten dynamic providers are registered under one type with no properties, so no ranking
   * among them is set here.
   */
  public void registerVariableResolvers() {

    registerService( IDynamicVariableProvider.class, new ScontrolBranchVariableProvider() );
    registerService( IDynamicVariableProvider.class, new ExecEnvVariableProvider() );
    registerService( IDynamicVariableProvider.class, new UserNameVariableProvider() );
    registerService( IDynamicVariableProvider.class, new ConfigNameVariableProvider() );
    registerService( IDynamicVariableProvider.class, new ToolNameVariableProvider() );
    registerService( IDynamicVariableProvider.class, new AnalysisTypeVariableProvider() );
    registerService( IDynamicVariableProvider.class, new DtpProjectVariableProvider() );
    registerService( IDynamicVariableProvider.class, new GeneralProjectVariableProvider() );
    registerService( IDynamicVariableProvider.class, new JvmPropertyVariableProvider() );
    registerService( IDynamicVariableProvider.class, new LocalSettingVariableProvider() );

    //environment variables resolver
    Properties envVarProperties = new Properties();
    envVarProperties.setProperty( "service.ranking", "100" ); //higher rank so resolver is applied first
    envVarProperties.setProperty( "resolver.id", "xtest.environment.resolver" );
    // With rankings 100 and 80, the environment resolver outranks the dynamic one. A resolver
    // meant to run between them would need a ranking between 80 and 100. Each resolver.id names
    // its registration.
    registerService( IVariablesResolver.class, new EnvironmentVariablesResolver(), envVarProperties );

    //dynamic variables resolver
    Properties dynamicVarProperties = new Properties();
    dynamicVarProperties.setProperty( "service.ranking", "80" ); //lower than env. resolver
    dynamicVarProperties.setProperty( "resolver.id", "xtest.dynamic.resolver" );
    registerService( IVariablesResolver.class, new DynamicVariablesResolver(), dynamicVarProperties );
  }

  @Override
  public void uninstall() {

    // Statistics are logged before any service is shut down or disposed.
    if( ServiceDiagnosticCollector.isEnabled() ) {
      ServicesProfiler.log();
      ServicesCounter.log();
    }

    // Shutdown service providers first
    List<IParasoftServiceWithShutdown> allReferences = getAllReferences().stream()
        .map( r -> (ServiceRef)r )
        .filter( ServiceRef::isAvailable )
        .map( ServiceRef::getService )
        .filter( IParasoftServiceWithShutdown.class::isInstance )
        .map( s -> (IParasoftServiceWithShutdown)s )
        .collect( Collectors.toList() );
    // The list is built before super.uninstall so the same service objects can still be reached
    // for postShutdown after disposal. References that are not available are skipped, and each
    // reference is cast to ServiceRef.
    allReferences.forEach( IParasoftServiceWithShutdown::shutdown );
    // Dispose all services
    super.uninstall();
    // postShutdown runs on the list captured before disposal, so every service that got shutdown
    // also gets postShutdown, in the same order.
    allReferences.forEach( IParasoftServiceWithShutdown::postShutdown );
  }

  /**
   * Synchronized on this instance, so concurrent close calls run uninstall one after another.
   * Being AutoCloseable lets the provider be used in try-with-resources.
   */
  @Override
  public synchronized void close() {
    uninstall();
  }

  /**
   * The registry holds ILicenseService.Factory from registerDefaultServices, while this asks
   * ServiceUtil for ILicenseService with the given context.
   */
  public ILicenseService getLicenseService( IParasoftServiceContext context ) {
    return ServiceUtil.getService( ILicenseService.class, context );
  }

  public ISystemService getSystemService( IParasoftServiceContext context ) {
    return ServiceUtil.getService( ISystemService.class, context );
  }

}
