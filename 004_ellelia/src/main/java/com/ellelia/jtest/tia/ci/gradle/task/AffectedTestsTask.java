/*
 * Runs test impact analysis against a stored reference build and turns the result into a test
 * filter for every Test task of every project. The task action first replaces any reference
 * coverage or report location given as a URL with a downloaded local copy. It then checks the
 * license, runs the analysis and turns the returned tests into a set of class names. Depending on
 * runModifiedTests, those names become an exclude action or an include action. That action is
 * built once and kept in the shared CommonTaskContainer. Each setting comes from its setter, else
 * a jtest.* system property, else a default under the build directory, and several getters store
 * the value they resolve.
 */
package com.ellelia.jtest.tia.ci.gradle.task;

import com.ellelia.jtest.tia.ci.gradle.CommonTaskContainer;
import com.ellelia.jtest.tia.ci.gradle.action.AbstractTestAction;
import com.ellelia.jtest.tia.ci.gradle.action.TestExcludeAction;
import com.ellelia.jtest.tia.ci.gradle.action.TestIncludeAction;
import com.ellelia.jtest.tiacmd.controller.TIAController;
import com.ellelia.jtest.tiacmd.dto.IData;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.license.ILicenseClient;
import com.ellelia.jtest.tiacmd.license.JtestPreferencesUtil;
import com.ellelia.jtest.tiacmd.license.LicenseClientFactory;
import com.ellelia.jtest.tiacmd.utils.DTOStampPrinter;
import com.ellelia.jtest.tiacmd.utils.DTOUtil;
import com.ellelia.jtest.tiacmd.utils.DownloadUtil;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.logging.Logger;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.xml.sax.SAXException;

/**
 * Custom implementation of the <code>affectedTests</code> task type.
 * <p>
 * This task is supposed to inspect the affected code since a stored reference build and register
 * all affected tests for being run.
 */
public class AffectedTestsTask extends DefaultTask {
  /** Task name */
  public static final String NAME = "affectedTests";
  /**
   * Prefix put before the task's log messages so that its output can be picked out in the build
   * log.
   */
  public static final String TIA_GRADLE = "TIA-GRADLE: ";

  
  /**
   * Each of these fields stays null until a setter or its getter fills it in, and null is what
   * makes the getter fall back to a system property and then to a default.
   */
  private String referenceCoverageFile = null;
  private String referenceReportFile = null;
  /**
   * The flags use Boolean so that null can mean "not set". Their getters reread the system
   * property on every call instead of storing it.
   */
  private Boolean runFailedTests = null;
  private Boolean runModifiedTests = null;
  private Path jtestHome = null;
  private Path settings = null;
  private Path[] settingsFiles = null;
  private String referenceStore = null;
  private String logFile = null;
  /**
   * Must be set before affectedTests() runs, because the task action uses it with no null check.
   */
  private CommonTaskContainer commonContainer = null;
  

  /**
   * Sets feedback about common state between multiple tasks.
   * @param commonTaskContainer feedback object
   */
  public void setCommonContainer(final CommonTaskContainer commonTaskContainer) {
    commonContainer = commonTaskContainer;
  }
  
  @Internal
  public String getReferenceCoverageFile() {
    // Lookup order is the setter value, then the jtest.referenceCoverageFile property, then
    // reports/jtest/coverage.xml under the build directory. The result is stored, so resolveURLs
    // and runAnalysis see the same value.
    if (referenceCoverageFile == null) {
      final String file = System.getProperty("jtest.referenceCoverageFile");
      if (file == null) {
        referenceCoverageFile = this.getReportPath("reports/jtest/coverage.xml");
      } else {
        referenceCoverageFile = file;
      }
    }
    return referenceCoverageFile;
  }


  public void setReferenceCoverageFile(final String file) {
    // Null is rejected because null is the field's "not set" marker; storing it would bring back
    // the property and default lookup.
    if (file == null) {
      throw new GradleException("Coverage file cannot be set to null");
    }
    referenceCoverageFile = file;
  }

  @Internal
  public String getReferenceReportFile() {
    // Same lookup as the coverage file, with jtest.referenceReportFile and
    // reports/jtest/report.xml as the fallbacks.
    if (referenceReportFile == null) {
      final String file = System.getProperty("jtest.referenceReportFile");
      if (file == null) {
        referenceReportFile = this.getReportPath("reports/jtest/report.xml");
      } else {
        referenceReportFile = file;
      }
    }
    return referenceReportFile;
  }

  public void setReferenceReportFile(final String file) {
    if (file == null) {
      throw new GradleException("Test file cannot be set to null");
    }
    referenceReportFile = file;
  }

  @Input
  public boolean isRunFailedTests() {
    // With no setter call, Boolean.valueOf gives true only for a case-insensitive "true". A
    // missing property therefore means false.
    if (runFailedTests == null) {
      return Boolean.valueOf(System.getProperty("jtest.runFailedTests"));
    }
    return runFailedTests;
  }

  public void setRunFailedTests(final boolean value) {
    runFailedTests = value;
  }

  @Input
  public boolean isRunModifiedTests() {
    if (runModifiedTests == null) {
      final String prop = System.getProperty("jtest.runModifiedTests");
      // Unlike runFailedTests, a missing property means true. A present value is true only when it
      // equals "true" ignoring case, so "yes" gives false.
      return prop == null 
          ? true // the default value
          : Boolean.valueOf(prop);
    }
    return runModifiedTests;
  }

  public void setRunModifiedTests(final boolean value) {
    runModifiedTests = value;
  }

  @InputDirectory
  public Path getJtestHome() {
    // Tries the jtest.home property, then the JTEST_HOME environment variable, and fails the task
    // if neither is set. The path found is returned but not stored, so each call looks it up
    // again.
    if (jtestHome == null) {
      String prop = System.getProperty("jtest.home");
      if (prop == null) {
        prop = System.getenv("JTEST_HOME");
        if (prop == null) {
          throw new GradleException("Jtest Home is not set.");
        }
      }
      return Paths.get(prop);
    }
    return jtestHome;
  }

  public void setJtestHome(final String dir) {
    if (dir == null) {
      throw new GradleException("Jtest home cannot be set to null");
    }
    jtestHome = Paths.get(dir);
  }
  
  @InputFile
  @Optional
  public Path getSettings() {
    // Only the jtest.settings property is read and there is no default, so null is returned when
    // it is missing, which @Optional allows.
    if (settings == null) {
      final String settingsCSV = System.getProperty("jtest.settings");
      if (settingsCSV != null) {
        settings = Paths.get(settingsCSV);
      }
    }
    return settings;
  }

  @InputFiles
  @Optional
  public Path[] getSettingsList() {
    // Splits jtest.settingsList on commas without trimming, so "a.properties,b.properties" gives
    // two paths. A missing property stores an empty array, so the lookup happens only once.
    if (settingsFiles == null) {
      final String settingsCSV = System.getProperty("jtest.settingsList");
      if (settingsCSV == null) {
        settingsFiles = new Path[]{};
      } else {
        final String[] settings = settingsCSV.split(",");
        final Path[] settingsPaths = new Path[settings.length];
        for (int index = 0; index < settings.length; index++) {
          settingsPaths[index] = Paths.get(settings[index]);
        }
        settingsFiles = settingsPaths;
      }
    }
    return settingsFiles;
  }

  public void setSettingsFiles(final Set<String> files) {
    if (files == null) {
      throw new GradleException("Settings files cannot be set to null");
    }
    // The LinkedHashSet drops duplicate paths but keeps the caller's iteration order, and that
    // order carries through to the settings list given to the license client.
    final Set<Path> filePaths = new LinkedHashSet<>(files.size());
    for (final String file : files) {
      filePaths.add(Paths.get(file));
    }
    settingsFiles = filePaths.toArray(new Path[filePaths.size()]);
  }

  public void setReferenceStore(final String storeLocation) {
    if (storeLocation == null) {
      throw new GradleException("Reference store cannot be set to null");
    }
    referenceStore = storeLocation;
  }

  @Input
  @Optional
  public String getLogFile() {
    // An empty property counts as missing. Null then stays in the field, so the property is read
    // again on the next call.
    if (logFile == null) {
      final String logFileProperty = System.getProperty("jtest.logFile");
      if (logFileProperty != null && !logFileProperty.isEmpty()) {
        logFile = logFileProperty;
      }
    }
    return logFile;
  }

  public void setLogFile(final String logFileLocation) {
    logFile = logFileLocation;
  }

  @Input
  @Optional
  public String getReferenceStore() {
    // Defaults to jtest/reference-store under the build directory, and the resolved value is
    // stored.
    if (referenceStore == null) {
      final String fileName = System.getProperty("jtest.referenceStore");
      if (fileName == null) {
        referenceStore = this.getReportPath("jtest/reference-store");
      } else {
        referenceStore = fileName;
      }
    }
    return referenceStore;
  }

  @TaskAction
  public void affectedTests() {
    // Downloads run before anything else because the analysis reads the coverage and report paths
    // that resolveURLs may have replaced with local copies.
    if (!resolveURLs()) {
      throw new GradleException("Cannot resolve a URL specified in the plugin configuration for test impact analysis!");
    }
    // Re-configure all other projects to adapt to the current analysis result
    this.getLogger().lifecycle(TIA_GRADLE + "Configuring all projects to exclude unaffected tests from test run");

    /*
     * Create the filtering action only once and share it between tasks through the common
     * container, so every test task is configured with the same action.
     */
    final AbstractTestAction commonFilteringAction = commonContainer.getTestFilteringAction();
    // Only the first task to get here with this container builds the action, so only that task
    // runs the analysis. Later tasks reuse the stored action and apply it as is.
    if (commonFilteringAction == null) {
      commonContainer.setTestFilteringAction(this.getTestConfigurationAction());
    }
    // Apply the shared filtering action to all projects.
    this.getProject().allprojects(commonContainer.getTestFilteringAction());
  }



  /**
   * With runModifiedTests it excludes the tests the analysis marks as not needed; otherwise it
   * includes only the tests to run. The analysis runs inside whichever branch is taken.
   */
  private AbstractTestAction getTestConfigurationAction() {
    final Logger logger = this.getLogger();
    if (isRunModifiedTests()) {
      logger.lifecycle(TIA_GRADLE + "Determining tests to exclude...");
      final Set<String> testsToExclude = getTestsToExclude();
      logger.lifecycle(TIA_GRADLE + "The following tests will be excluded from the test run: {}", testsToExclude);
      return new TestExcludeAction(testsToExclude);
    } else {
      logger.lifecycle(TIA_GRADLE + "Determining tests to run...");
      final Set<String> testsToRun = getTestsToRun();
      // An empty result becomes an exclude of "**" so that testing is skipped. Through
      // FilteringApi this pattern stays "**" on the newer filter API and becomes "**.class" on the
      // older one.
      if (testsToRun.isEmpty()) {
        logger.lifecycle(TIA_GRADLE + "No tests to run. Testing will be skipped.");
            // exclude all tests
          return new TestExcludeAction("**");
      } else {
        logger.lifecycle(TIA_GRADLE + "The following tests will be executed in the test run: {}", testsToRun);
        return new TestIncludeAction(testsToRun);
      }
    }

  }

  /**
   * Determines the tests to be run and returns them as a set of fully qualified class names
   * 
   * @return the tests to be run
   * @throws GradleException
   *            if there is any error while running the analysis or
   *            {@link DTOUtil#getTestsToInclude(boolean, boolean, IProcessedDTO)}
   */
  private Set<String> getTestsToRun() throws GradleException {
    // Reached only from the include branch of getTestConfigurationAction, after
    // isRunModifiedTests() returned false.
    final IProcessedDTO processedDTO = this.runAnalysis();
    this.logFile(processedDTO);
    return this.toTestClassSet(DTOUtil.getTestsToInclude(isRunModifiedTests(), isRunFailedTests(), processedDTO));
  }

  /**
   * Determines the tests to be excluded and returns them as a set of fully qualified class names
   * 
   * @return the tests to be excluded
   * @throws GradleException
   *            if there is any error while running the analysis or
   *            {@link DTOUtil#getTestsToExclude(boolean, boolean, IProcessedDTO)}
   */
  private Set<String> getTestsToExclude() throws GradleException {
    final IProcessedDTO processedDTO = this.runAnalysis();
    this.logFile(processedDTO);
    // Passes true directly for the modified-tests flag because this method is reached only after
    // isRunModifiedTests() returned true.
    return this.toTestClassSet(DTOUtil.getTestsToExclude(true, isRunFailedTests(), processedDTO));
  }

  @SuppressWarnings("boxing")
  private void logFile(final IProcessedDTO processedDTO) {
    // Uses the field rather than getLogFile(), so it writes only when a path was set or
    // getLogFile() has already stored the property value.
    if (logFile != null) {
      try {
        final File logPhysicalFile = new File(logFile);
        DTOStampPrinter.print(logPhysicalFile, processedDTO);
        this.getLogger().lifecycle(TIA_GRADLE +"Log file '" + logPhysicalFile.getAbsolutePath() + "' is created!");
      } catch (final IOException e) {
        // A failed write is logged only, and the analysis result is still used for filtering.
        this.getLogger().error("Cannot create log file!", e);
      }
    }
  }
  
  /**
   * Prepare path with concatenation.
   * @param relativePath to file
   * @return abs/rel path to file.
   */
  private String getReportPath(final String relativePath) {
    // Resolves the path against the project's build directory and makes it absolute. For example,
    // /w/app/build with "jtest/reference-store" gives /w/app/build/jtest/reference-store.
    return new File(this.getProject().getBuildDir(), relativePath).getAbsolutePath();
  }

  /** @return directory with project root */
  private String getRootDir() {
    return this.getProject().getProjectDir().getPath();
  }

  /**
   * Checks the license and performs the test impact analysis.
   * 
   * @return the processed DTO from the test analysis
   * @throws GradleException
   *            if the license check or the analysis fails
   */
  IProcessedDTO runAnalysis() throws GradleException {
    final Path jtestHome = this.getJtestHome();
    final Path buildPath = this.getProject().getBuildDir().toPath();
    final List<Path> settingsPaths = new ArrayList<>();
    // Settings CSV will act as an override.
    Path[] settingsList = getSettingsList();
    // Guard so that the length check and loop below always work on an array.
    if (settingsList == null) {
      settingsList = new Path[0];
    }
    // A non-empty settings list, whether from jtest.settingsList or setSettingsFiles, replaces
    // jtest.settings entirely; the single file is used only when the list is empty.
    if (settingsList.length == 0) {
      // Only consider additional settings file if the settings list is empty
      final Path settingsFile = getSettings();
      if (settingsFile != null) {
        settingsList = new Path[] {settingsFile};
      }
    }
    for (final Path settingsFile : settingsList) {
      // Relative settings paths are resolved against the project directory, not the working
      // directory, so "cfg/jtest.properties" in /w/app gives /w/app/cfg/jtest.properties.
      if (settingsFile.isAbsolute()) {
        settingsPaths.add(settingsFile);
      } else {
        settingsPaths.add(Paths.get(this.getRootDir()).resolve(settingsFile));
      }
    }
    // Settings found under the Jtest home go after the user's files in the list given to the
    // license client.
    settingsPaths.addAll(JtestPreferencesUtil.resolveSettingsFiles(jtestHome));
    try {
      try {
        // The license is checked before any analysis. A missing EULA acceptance or a license
        // without test impact analysis stops the task with InvalidUserDataException.
        final ILicenseClient licenseClient = LicenseClientFactory.createClient(jtestHome, buildPath, settingsPaths);
        if (!licenseClient.isEulaAccepted()) {
          throw new InvalidUserDataException("EULA is not accepted.");
        }
        if (!licenseClient.isCBTEnabled()) {
          throw new InvalidUserDataException("Not licensed for test impact analysis.");
        }
      } catch (final IOException exc) {
        // License I/O errors are wrapped here, so the outer handler only sees failures from the
        // analysis itself.
        throw new GradleException("Unable to license test impact analysis.", exc);
      }
      // Reads the reference files from their resolved paths, which are the local copies if
      // resolveURLs downloaded them.
      final TIAController tiaController = new TIAController(this.getRootDir(), this.getReferenceCoverageFile(), this.getReferenceReportFile());
      return tiaController.runAnalysis();
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // The error gives the coverage path both as configured and as an absolute path, to show
      // where the file was looked for.
      final String coverageFilePath = getReferenceCoverageFile();
      throw new GradleException("Test impact analysis failed.\n Coverage File : " 
          + Paths.get(coverageFilePath)
          + "\n Absolute Path : " + Paths.get(coverageFilePath).toAbsolutePath(), e);
    }
  }

  /**
   * Converts tests stored in list to set with only class fully qualified names.
   * @param tests list to convert
   * @return tests converted to set
   */
  private static Set<String> toTestClassSet(final Collection<IData> tests) {
    // Entries that share a fully qualified name collapse into one, so the result holds each class
    // name once and filtering works per class.
    final Set<String> testClassSet = new HashSet<>(tests.size());
    for (final IData test : tests) {
      testClassSet.add(test.getFullyQualifiedName());
    }
    return testClassSet;
  }

  /**
   * Download reference data files if there is URL pointing to them.
   * 
   * @return false if a URL cannot be resolved or a download fails, true otherwise
   */
  private boolean resolveURLs() {
    final Logger logger = this.getLogger();
    // Each reference file is downloaded only when its location is a URL; a plain path is left as
    // it is. The two files have separate try blocks so that the error message names the file that
    // failed.
    final File destDirectory = new File(getReferenceStore());
    try {
      if (UURL.isURL(getReferenceCoverageFile())) {
        if (!destDirectory.exists()) {
          destDirectory.mkdirs();
        }
        // Overwrites the field with the local absolute path, so later getReferenceCoverageFile()
        // calls, including the one in runAnalysis, return the downloaded copy.
        referenceCoverageFile = downloadFile(destDirectory, referenceCoverageFile, "coverage");
      }
    } catch (final MalformedURLException e) {
      logger.error(TIA_GRADLE + "Cannot resolve the URL specified with the 'jtest.referenceCoverageFile' parameter!", e);
      return false;
    } catch (final IOException e) {
      logger.error(TIA_GRADLE + "Cannot download the report file!", e);
      return false;
    }
    try {
      if (UURL.isURL(getReferenceReportFile())) {
        referenceReportFile = downloadFile(destDirectory, referenceReportFile, "report");
      }
      // Also returns true when neither location is a URL, letting plain paths pass through
      // unchanged.
      return true;
    } catch (final MalformedURLException e) {
      logger.error(TIA_GRADLE + "Cannot resolve the URL specified with the 'jtest.referenceReportFile'!", e);
      return false;
    } catch (final IOException e) {
      logger.error(TIA_GRADLE + "Cannot download the report file !", e);
      return false;
    }
  }

  /**
   * @see #resolveURLs()
   */
  private String downloadFile(final File destDirectory, String sCoverageLocation,
      final String sType) throws IOException {
    final Logger logger = this.getLogger();

    // The local file name comes from the URL. If a file with that name already exists in the
    // store, it is reused without any network access, so it is never refreshed.
    final URL urlCoverage = new URL(sCoverageLocation);
    final File downloadLocation = new File(destDirectory, DownloadUtil.getFileNameFromURL(urlCoverage));
    if (downloadLocation.exists()) {
      logger.lifecycle(TIA_GRADLE +"The " + sType + " file has not been downloaded, because the existing file is used.");
      return downloadLocation.getAbsolutePath();
    }
    // A bad response is logged and raised as an IOException, which resolveURLs reports as a failed
    // download and turns into a false result.
    if (!DownloadUtil.checkConnection(urlCoverage)) {
      logger.error(TIA_GRADLE +"Cannot download the " + sType + "  file because the URL response code is invalid!");
      throw new IOException("Cannot download the " + sType + "  file because the URL response code is invalid!");
    }
    // The absolute path of the downloaded file becomes the return value, which the caller stores
    // in place of the URL.
    sCoverageLocation = FileUtil.downloadFromURL(urlCoverage, downloadLocation).getAbsolutePath();
    if (sCoverageLocation == null && sCoverageLocation.length() <= 0) {
      logger.error(TIA_GRADLE +"Cannot download the " + sType + " file because the configured path is incorrect!");
      throw new IOException("Cannot download the" + sType + " file because the configured path is incorrect!");
    }
    logger.lifecycle(TIA_GRADLE +"The " + sType + " file has been successfully downloaded to " + sCoverageLocation);
    return sCoverageLocation;
  }
  
  private String getExecutionLocation() {
    return this.getRootDir();
  }

}
