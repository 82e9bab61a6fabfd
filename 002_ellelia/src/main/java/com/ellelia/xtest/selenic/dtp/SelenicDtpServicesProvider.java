/*
 * Starts and owns the process-wide service registry used to publish results. On first start, the
 * provider sets system properties for diagnostics, local storage and native libraries, installs
 * itself as the global services provider, and then registers services by interface. When it is
 * started only to show the machine id, just the system service is registered and no license
 * service exists, so both license checks report false. The single instance and its license factory
 * are shared state. Shutdown stops the license factory, clears the instance and uninstalls, after
 * which start can build a fresh provider.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.common.SystemServiceFactory;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.console.StdoutConsoleServiceFactory;
import com.ellelia.xtest.common.dtp.DtpPreferencesFactory;
import com.ellelia.xtest.common.dtp.DtpServiceRegistryFactory;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.io.FileInfoServiceFactory;
import com.ellelia.xtest.common.issuetracking.IssueTrackingTagsPreferencesFactory;
import com.ellelia.xtest.common.issuetracking.IssueTrackingTagsServiceFactory;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationsManagersFactory;
import com.ellelia.xtest.common.nativecode.NativeDLL;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.variables.ConfigNameVariableProvider;
import com.ellelia.xtest.common.variables.DtpProjectVariableProvider;
import com.ellelia.xtest.common.variables.DynamicVariablesResolver;
import com.ellelia.xtest.common.variables.ExecEnvVariableProvider;
import com.ellelia.xtest.common.variables.ScontrolBranchVariableProvider;
import com.ellelia.xtest.common.variables.UserNameVariableProvider;
import com.ellelia.xtest.lic.client.LicenseNetworkAdvancedPreferencesFactory;
import com.ellelia.xtest.lic.client.internal.service.LicenseServiceFactory;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.internal.ReportsServiceFactory;
import com.ellelia.xtest.reports.internal.transformers.XMLReportTransformer;
import com.ellelia.xtest.reports.publish.XRestReportPublisherFactory;
import com.ellelia.xtest.reports.publish.sources.SourcesReporterServiceFactory;
import com.ellelia.xtest.reports.xml.XMLReporterServiceFactory;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.factory.IResultFactory;
import com.ellelia.xtest.results.internal.ResultsInitManager;
import com.ellelia.xtest.results.internal.factory.DefaultExecutionResultFactory;
import com.ellelia.xtest.results.internal.factory.DefaultScopeResultFactory;
import com.ellelia.xtest.results.sourcecontrol.SourceControlProcessor;
import com.ellelia.xtest.results.xapi.IResultsInitManager;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.results.xml.UnitTestViolationStorage;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceFactory;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControlService;
import com.ellelia.xtest.scontrol.internal.mercurial.HgSourceControlService;
import com.ellelia.xtest.scontrol.internal.perforce.PerforceSourceControlService;
import com.ellelia.xtest.scontrol.internal.svn.SVNSourceControlService;
import com.ellelia.xtest.scontrol.tfs.internal.TFSSourceControlService;
import com.ellelia.xtest.selenic.license.SelenicLicenseDefinitionProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SelenicDtpServicesProvider extends DefaultServicesProvider {
  /**
   * System property for the local storage directory.
   */
  private static final String PARASOFT_LOCAL_STORAGE_DIR = "parasoft.local.storage.dir";
  /**
   * Subdirectory of the install directory that holds the native libraries, with one
   * platform-specific folder beneath it.
   */
  private static final String XTEST_OS_LIBS_DIR = "os";
  /**
   * The single instance of this class.
   */
  private static SelenicDtpServicesProvider INSTANCE = null;
  private final IParasoftServiceContext context;
  /**
   * Set only when a license service is created and null in machine-id mode; shutdown checks it
   * before use.
   */
  private IParasoftServiceWithShutdown licenseServiceFactory;

  /**
   * Creates the provider on the first call only; later calls return the existing instance and
   * ignore their arguments until shutdown clears it. The install directory is the license file's
   * parent, and preferences are loaded for that same file. If the license file has no parent, the
   * install directory is null and the native library paths resolve against the working directory.
   */
  public static SelenicDtpServicesProvider start(File licenseFile, Properties properties, boolean showMachineId) {
    if (INSTANCE == null) {
      INSTANCE = new SelenicDtpServicesProvider(licenseFile.getParentFile(),
                                                new SelenicContext(properties, PPreferenceStore.getInstance(licenseFile)), showMachineId);
    }
    return INSTANCE;
  }

  /**
   * Returns null before start and after shutdown.
   */
  public static SelenicDtpServicesProvider getInstance() {
    return INSTANCE;
  }

  private SelenicDtpServicesProvider(File installDir, IParasoftServiceContext context, boolean showMachineId) {
    this.context = context;
    licenseServiceFactory = null;
    // Diagnostics are switched off only when the caller has not already set the property, so an
    // explicit value wins.
    if (System.getProperty("parasoft.diagnostics.off") == null) {
      System.setProperty("parasoft.diagnostics.off", Boolean.TRUE.toString());
    }

    if (System.getProperty(PARASOFT_LOCAL_STORAGE_DIR) == null) {
      // Defaults local storage to a fixed subfolder of java.io.tmpdir, again only when the
      // property is unset.
      Path storageDir = Paths.get(System.getProperty("java.io.tmpdir"), "parasoft", "selenic");
      System.setProperty(PARASOFT_LOCAL_STORAGE_DIR, storageDir.toString());
    }

    // Native libraries are looked up in os/<platform folder> under the install directory, and a
    // second property points at the os base directory itself. Both properties are set
    // unconditionally, overwriting any earlier values.
    File osBaseDir = new File(installDir, XTEST_OS_LIBS_DIR);
    File platformLibsDir = new File(osBaseDir, NativeDLL.getOSArchLibraryDir());
    System.setProperty("xtest.os.libs.dir", platformLibsDir.getAbsolutePath());
    System.setProperty("com.microsoft.tfs.jni.native.base-directory", osBaseDir.getAbsolutePath());

    // Installed globally before any service is registered; the system service below is the only
    // one registered in both modes.
    ServiceUtil.setServicesProvider(this);

    registerService(ISystemService.Factory.class, new SystemServiceFactory());

    // In machine-id mode this whole block is skipped, leaving licenseServiceFactory null and no
    // license, reporting, variable or source control services registered.
    if (!showMachineId) {
      licenseServiceFactory = new LicenseServiceFactory();

      // The hook captures the factory reference when it is created, so this call must come after
      // the assignment above; it shuts down the license factory at JVM exit.
      setShutdownHook();

      // registers service instances:
      registerService(ILicenseService.Factory.class, licenseServiceFactory);
      registerService(ILicenseDefinitionProvider.class, new SelenicLicenseDefinitionProvider());
      registerService(IDtpServiceRegistry.Factory.class, new DtpServiceRegistryFactory());

      // Three preference factories are registered under the same interface, each told apart by its
      // preferences.id property.
      Properties advancedLicenseProperties = new Properties();
      advancedLicenseProperties.put("preferences.id", "license.network.advanced.preferences.id");
      registerService(IPreferences.Factory.class, new LicenseNetworkAdvancedPreferencesFactory(), advancedLicenseProperties);

      Properties dtpServiceProperties = new Properties();
      dtpServiceProperties.put("preferences.id", "dtp.preferences.id");
      registerService(IPreferences.Factory.class, new DtpPreferencesFactory(), dtpServiceProperties);

      // One resolver, then five dynamic variable providers registered under a single interface.
      registerService(IVariablesResolver.class, new DynamicVariablesResolver());
      registerService(IDynamicVariableProvider.class, new ConfigNameVariableProvider());
      registerService(IDynamicVariableProvider.class, new DtpProjectVariableProvider());
      registerService(IDynamicVariableProvider.class, new ExecEnvVariableProvider());
      registerService(IDynamicVariableProvider.class, new ScontrolBranchVariableProvider());
      registerService(IDynamicVariableProvider.class, new UserNameVariableProvider());
      registerService(IFileInfoService.Factory.class, new FileInfoServiceFactory());
      registerService(ILocationsManager.Factory.class, new LocationsManagersFactory());
      // Two result factories are registered under IResultFactory, one for scope results and one
      // for execution results.
      registerService(IResultFactory.class, new DefaultScopeResultFactory());
      // Two reporter factories share one interface: XML output and sources reporting.
      registerService(IResultReporterService.Factory.class, new XMLReporterServiceFactory());
      registerService(IResultReporterService.Factory.class, new SourcesReporterServiceFactory());
      registerService(IResultsInitManager.class, new ResultsInitManager());
      registerService(IReportPublisherService.Factory.class, new XRestReportPublisherFactory());
      registerService(IReportTransformerService.class, new XMLReportTransformer());
      registerService(IReportsService.Factory.class, new ReportsServiceFactory());
      registerService(IResultFactory.class, new DefaultExecutionResultFactory());
      registerService(IViolationXmlStorage.class, new UnitTestViolationStorage());

      // The console factory is tagged with a console.id property, the same way the preference
      // factories are tagged.
      Properties serviceProperties = new Properties();
      serviceProperties.setProperty("console.id", "StdoutConsoleService");
      registerService(IConsoleService.Factory.class, new StdoutConsoleServiceFactory(), serviceProperties);
      // Test ids for published results come from the identifier service in this package, which
      // builds type#method strings.
      registerService(ITestIdentifierService.class, new SelenicTestIdentifierService());

      Properties issueTrackingPreferenceProperties = new Properties();
      issueTrackingPreferenceProperties.put("preferences.id", "issuetags.preferences.id");
      registerService(IPreferences.Factory.class, new IssueTrackingTagsPreferencesFactory(), issueTrackingPreferenceProperties);
      registerService(IIssueTrackingTagsService.Factory.class, new IssueTrackingTagsServiceFactory());

      // services related to source control (scontrol)
      registerService(IScmService.Factory.class, new ScmServiceFactory());
      registerService(IResultPostProcessorService.class, new SourceControlProcessor());
      registerService(ISourceControlService.class, new GitSourceControlService());
      registerService(ISourceControlService.class, new SVNSourceControlService());
      registerService(ISourceControlService.class, new TFSSourceControlService());
      registerService(ISourceControlService.class, new HgSourceControlService());
      registerService(ISourceControlService.class, new PerforceSourceControlService());
    }
  }

  /**
   * Order matters: the license factory is stopped first, then the instance is cleared, then the
   * provider is uninstalled. After this, start creates a new provider.
   */
  public void shutdown() {
    // no license service is created when only the machine id is shown
    if (licenseServiceFactory != null) {
      licenseServiceFactory.shutdown();
    }
    INSTANCE = null;
    uninstall();
  }

  public IParasoftServiceContext getContext() {
    return context;
  }

  /**
   * False when no license service is available, as when the provider was started with
   * showMachineId set to true.
   */
  public boolean isPublishLicensed() {
    // A null service yields false; otherwise the result is whether the named feature is enabled in
    // the license.
    ILicenseService service = ServiceUtil.getLicenseService(context);

    // With no (trusted) license service nothing is licensed.
    return service != null && service.isEnabled("Team-Share-Results-Upload");
  }

  public boolean isPerformanceBenchmarkingLicensed() {
    // Same lookup as isPublishLicensed, checking a different feature name.
    ILicenseService service = ServiceUtil.getLicenseService(context);

    return service != null && service.isEnabled("Performance-Benchmarking");
  }

  /**
   * Called only from the constructor, after licenseServiceFactory has been assigned.
   */
  private void setShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread(licenseServiceFactory::shutdown));
  }
}
