package com.ellelia.xtest.cpp.analyzer.code;

import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A job to analyze a single file.
 */
class AnalyzeSingleFileJob {

  private final ISourceFileScope _scope;
  private final SharedData _sharedData;
  private final File _dataDir;

  /**
   * Create job object for a given file.
   */
  AnalyzeSingleFileJob(ISourceFileScope scope, SharedData sharedData) {
    _scope = scope;
    _sharedData = sharedData;
    // The directory is resolved once here, so every later call of getFileDataDir returns the same
    // location for this source file for the job's lifetime.
    _dataDir = ConfigurationUtil.getDataStorage(
      _sharedData.getPreferences(),
      getClass().getPackage().getName(),
      ConfigurationUtil.getSourceFileElementId(scope));
  }

  /**
   * Returns the source file to process.
   */
  ISourceFileScope getSource() {
    return _scope;
  }

  /**
   * Returns the shared data.
   */
  SharedData getSharedData() {
    return _sharedData;
  }

  /**
   * Returns the dir for storing this job specific data.
   */
  File getFileDataDir() {
    return _dataDir;
  }

  /**
   * Marks job as finished.
   */
  void setJobDone() {
    // The finished list is a synchronized list, so jobs on different threads may call this
    // concurrently; each call appends again, so calling it twice records the job twice.
    getSharedData().getJobStatus().getFinishedJobs().add(this);
  }


  /**
   * Class storing data shared by a code analysis session.
   */
  static class SharedData {

    private final File _sessionDataDir;
    private final File _globalConfigFile;
    private final JobStatus _jobStatus;
    private final IResultsServiceContext _serviceContext;
    private final Collection<ISharedCodeAnalyzerClient> _sharedAnalyzerClients;
    /**
     * Guarded by this object's monitor: only touched inside the synchronized methods below, so
     * headers are counted once across all jobs of the session.
     */
    private final Set<IHeaderFileScope> _testedHeaders = new HashSet<IHeaderFileScope>();
    private final CustomProjectDataProvider _customProjectDataProvider;
    private final boolean _bAnalyzerVerboseEnabled;

    /**
     * Creates new shared data object.
     */
    public SharedData(
        File sessionDataDir,
        File globalConfigFile,
        IResultsServiceContext serviceContext,
        Collection<ISharedCodeAnalyzerClient> sharedAnalyzerClients,
        JobStatus jobStatus,
        CustomProjectDataProvider customProjectDataProvider,
        boolean bAnalyzerVerboseEnabled) {
      _sessionDataDir = sessionDataDir;
      _globalConfigFile = globalConfigFile;
      _serviceContext = serviceContext;
      _jobStatus = jobStatus;
      // The collection is stored as passed, not copied; later changes by the caller show through
      // getSharedAnalyzerClients.
      _sharedAnalyzerClients = sharedAnalyzerClients;
      _customProjectDataProvider = customProjectDataProvider;
      _bAnalyzerVerboseEnabled = bAnalyzerVerboseEnabled;
    }


    /**
     * Returns the common data directory.
     */
    public File getSessionDataDir() {
      return _sessionDataDir;
    }


    /**
     * Returns analyzer preferences.
     */
    public Properties getPreferences() {
      // Read from the service context on every call rather than copied, so changes to its
      // preferences are seen here.
      return _serviceContext.getPreferences();
    }


    /**
     * Returns the global config file.
     */
    public File getGlobalConfigFile() {
      return _globalConfigFile;
    }


    /**
     * Returns the job status object.
     */
    public JobStatus getJobStatus() {
      return _jobStatus;
    }


    /**
     * Returns the custom project data provider.
     */
    public CustomProjectDataProvider getCustomProjectDataProvider() {
      return _customProjectDataProvider;
    }


    /**
     * Returns true if header has not been tested yet and marks it as tested.
     */
    public synchronized boolean headerToBeTested(IHeaderFileScope header) {
      // Check and insert happen under one lock so two jobs reaching the same header at once cannot
      // both get true; exactly one caller is told to test it.
      boolean bAlreadyTested = _testedHeaders.contains(header);
      if(!bAlreadyTested) {
        _testedHeaders.add(header);
      }

      return !bAlreadyTested;
    }


    /**
     * Returns the number of tested headers.
     */
    public synchronized int getTestedHeadersCount() {
      // Synchronized to see inserts made by other threads through headerToBeTested.
      return _testedHeaders.size();
    }


    /**
     * Reports given setup result.
     */
    public void reportSetupResult(ISetupResult result) {
      _serviceContext.reportSetupResult(result);
    }


    /**
     * Returns the collection of shared analyzer clients.
     */
    public Collection<ISharedCodeAnalyzerClient> getSharedAnalyzerClients() {
      return _sharedAnalyzerClients;
    }


    /**
     * Returns results service context
     */
    public IResultsServiceContext getContext() {
      return _serviceContext;
    }


    /**
     * @return true if analyze verbose diagnose mode is on
     */
    public boolean isAnalyzerVerboseEnabled() {
      return _bAnalyzerVerboseEnabled;
    }

  }

}
