/*
 * Maven goal that runs test impact analysis before the test phase and narrows the tests to run
 * through project properties. execute first turns URL-valued report locations into local files
 * under the reference store. It then resolves both locations to absolute paths, makes sure the
 * shared service thread is running, and asks TIAExecutorService for include and exclude patterns.
 * Surefire's TestListResolver merges those patterns into one string, the optional user filter is
 * put in front, and the result is written into the project's test, it.test and failIfNoTests
 * properties.
 */
package com.ellelia.jtest.tia.ci.maven;

import com.ellelia.jtest.tia.ci.maven.internal.TIAExecutorService;
import com.ellelia.jtest.tiacmd.utils.DownloadUtil;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.InstantiationStrategy;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.surefire.testset.TestListResolver;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * Bound by default to process-test-classes, which Maven runs after test compilation and before the
 * test phase, so the properties are set before tests start.
 */
@Mojo(name = "affected-tests", defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES, instantiationStrategy = InstantiationStrategy.SINGLETON)
public class AffectedTestsMojo extends AbstractMojo {

	/**
	 * Reference coverage report, given as a local path or a URL; for a URL, resolveURLs replaces
	 * this value with the path of the downloaded copy.
	 */
	@Parameter(property = "jtest.referenceCoverageFile", defaultValue = "${project.build.directory}/jtest/coverage.xml", required = true)
	private String coverageLocation;

	/**
	 * Reference test report, handled like coverageLocation, including the URL download.
	 */
	@Parameter(property = "jtest.referenceReportFile", defaultValue = "${project.build.directory}/jtest/report.xml", required = true)
	private String testLocation;

	@Parameter(property = "jtest.runFailedTests", defaultValue = "false", required = false)
	private boolean runFailedTests;

	/**
	 * Chooses the mode in TIAExecutorService.callGetIncludesExcludes. True keeps the pom or
	 * default includes and adds the tests the analysis reports for exclusion. False includes only
	 * the tests the analysis reports for inclusion.
	 */
	@Parameter(property = "jtest.runModifiedTests", defaultValue = "true", required = false)
	private boolean runModifiedTests;

	/**
	 * Extra patterns put in front of the computed list; see addFilteringFromTestFilterFlag.
	 */
	@Parameter(property = "jtest.testFilter", defaultValue = "", required = false)
	private String testFilter;

	@Parameter(property = "jtest.home", defaultValue = "${env.JTEST_HOME}", required = true)
	private File jtestHome;

	/**
	 * Used only when settingsList is empty or not set; see initializeSettings.
	 */
	@Parameter(property = "jtest.settings", required = false)
	private final File settings = null;

	@Parameter(property = "jtest.settingsList", required = false)
	private File[] settingsList = null;

	@Parameter( defaultValue = "${project}", readonly = true, required = true)
	private MavenProject project;

	/**
	 * The usual -Dtest property; when it is set, the pom's surefire includes and excludes are not
	 * read.
	 */
	@Parameter(property = "test")
	private String test;

	/**
	 * Directory that receives downloaded reports; it is created on the first download if missing.
	 */
	@Parameter(property = "jtest.referenceStore", defaultValue = "${project.build.directory}/jtest/reference-store")
	private File referenceStore = null;

	@Parameter(property = "jtest.logFile", defaultValue = "")
	private File logFile = null;

	public boolean isRunFailedTests() {
		return this.runFailedTests;
	}

	public boolean isRunModifiedTests() {
		return this.runModifiedTests;
	}

	public File getJtestHome() {
		return this.jtestHome;
	}

	public File[] getSettingsList() {
		return this.settingsList;
	}

	public File getLogFile() {
		return this.logFile;
	}

	@Component
	protected MavenSession mavenSession = null;

	public static final String TIA_MAVEN = "TIA-MAVEN: ";

	public void execute() throws MojoExecutionException, MojoFailureException {
		// Hands the mojo's Maven log to the SLF4J binder before any analysis code can log.
		StaticLoggerBinder.getSingleton().setLog(getLog());

		// A bad URL or failed download stops the build here, before any analysis runs.
		if (!resolveURLs()) {
			throw new MojoExecutionException("Cannot resolve a URL specified in the plugin configuration for test impact analysis!");
		}

		// Must run before the service call, because TIAExecutor iterates settingsList and so needs
		// it non-null.
		this.initializeSettings();
		// Relative locations resolve against the directory Maven was started in, not against the
		// module's base directory.
		String sCoverageFile = getAbsoluteLocation(coverageLocation);
		String sTestFile = getAbsoluteLocation(testLocation);
		String sRootDir = project.getBasedir().getAbsolutePath();

		// Without a running service thread, getIncludesExcludes falls back to an empty result and
		// no patterns are produced.
		TIAExecutorService.startService(getLog());
		// The last argument tells the service whether -Dtest was given, in which case the pom's
		// surefire includes and excludes are ignored.
		Object[] callResult = TIAExecutorService.getIncludesExcludes(sCoverageFile,
																	 sRootDir,
																	 sTestFile,
																	 this.project,
																	 this.jtestHome,
																	 this.settingsList,
																	 this.isRunModifiedTests(),
																	 this.isRunFailedTests(),
																	 this.test != null);

		// An empty result, such as the fallback one, becomes two empty lists.
		IncludesExcludesContainer includesExcludes = IncludesExcludesContainer.from(callResult);
		TestListResolver testListResolver = new TestListResolver(includesExcludes.includes, includesExcludes.excludes);
		String testsToRun = testListResolver.getPluginParameterTest();
		testsToRun = this.addFilteringFromTestFilterFlag(testsToRun);
		this.getLog().info(String.format(TIA_MAVEN + "Configuring surefire to run tests: %s", testsToRun));

		// it.test carries the same value for integration tests, and setting failIfNoTests to false
		// keeps an empty selection from failing the test run.
		project.getProperties().setProperty("test", testsToRun);
		project.getProperties().setProperty("it.test", testsToRun);
		project.getProperties().setProperty("failIfNoTests", "false");
	}

	/**
	 * Leaves settingsList non-null, and a non-empty list wins over the single file. For example,
	 * list [a, b] plus settings c stays [a, b], while no list plus settings c gives [c].
	 */
	private void initializeSettings() {
		// default to an empty settings list
		if (this.settingsList == null) {
			this.settingsList = new File[0];
		}

		// fall back to the single settings file
		// when no settings list is given
		if ((this.settingsList.length == 0) && (this.settings != null)) {
			this.settingsList = new File[] { this.settings };
		}
	}


	/**
	 * Downloads each location that is a URL into referenceStore and replaces the field with the
	 * local path; plain paths pass through unchanged. It returns false on the first failure, so
	 * after a bad coverage URL the report URL is never tried.
	 */
	private boolean resolveURLs() {
		File destDirectory = referenceStore;

		try
		{
            if (UURL.isURL(coverageLocation)) {
               if (destDirectory.exists() == false) {
                   destDirectory.mkdirs();
               }
               coverageLocation = downloadFile(destDirectory, coverageLocation, "coverage");
            }
		} catch (MalformedURLException e) {
			getLog().error(TIA_MAVEN + "Cannot resolve the URL specified with the 'jtest.referenceCoverageFile' parameter!", e);
			return false;
		} catch (IOException e) {
			getLog().error(TIA_MAVEN + "Cannot download the report file!", e);
			return false;
		}

		try
		{
			if (UURL.isURL(testLocation)) {
               if (destDirectory.exists() == false) {
              	 destDirectory.mkdirs();
               }
			   testLocation = downloadFile(destDirectory, testLocation, "report");
			}
			return true;
		} catch (MalformedURLException e) {
			getLog().error(TIA_MAVEN + "Cannot resolve the URL specified with the 'jtest.referenceReportFile' parameter!", e);
		} catch (IOException e) {
			getLog().error(TIA_MAVEN + "Cannot download the report file!", e);
		}

		return false;
	}

	/**
	 * Saves the URL's content under the file name DownloadUtil derives from it and returns the
	 * absolute path. A file already present under that name is reused without contacting the
	 * server. An invalid response code or an empty result path is thrown as IOException, which
	 * resolveURLs turns into false.
	 */
	private String downloadFile(File destDirectory, String sCoverageLocation, String sType) throws IOException {
		File downloadLocation;
		URL urlCoverage = new URL(sCoverageLocation);
		downloadLocation = new File(destDirectory, DownloadUtil.getFileNameFromURL(urlCoverage));

		if (downloadLocation.exists()){
			getLog().info(TIA_MAVEN + "The " + sType + " file has not been downloaded, because the existing file is used.");
			return downloadLocation.getAbsolutePath();
		} else {
			if (!DownloadUtil.checkConnection(urlCoverage)){
				getLog().error(TIA_MAVEN + "Cannot download the " + sType + " file because the URL response code is invalid!");
				throw new IOException("Cannot download the " + sType + " file because the URL response code is invalid!");
			}
			sCoverageLocation = FileUtil.downloadFromURL(urlCoverage, downloadLocation).getAbsolutePath();
			if (sCoverageLocation != null && sCoverageLocation.length()>0){
				getLog().info(TIA_MAVEN + "The " + sType + " file has been successfully downloaded to " + sCoverageLocation);
				return  sCoverageLocation;
			} else {
				getLog().error(TIA_MAVEN + "Cannot download " + sType + " file because the configured path is incorrect!");
				throw new IOException("Cannot download the coverage file because the configured path is incorrect!");
			}
		}
	}


	String getCoverageLocation() {
		return coverageLocation;
	}

	String getTestLocation() {
		return testLocation;
	}

	/**
	 * Keeps absolute paths as they are. A relative one such as target/jtest/coverage.xml, with
	 * execution root /work, becomes /work/target/jtest/coverage.xml.
	 */
	private String getAbsoluteLocation(String location) {
		String sCoverageFile;
		File coverageFile = new File(location);
		if (coverageFile.isAbsolute()) {
			sCoverageFile = coverageFile.getAbsolutePath();
		} else {
			sCoverageFile = new File(getExecutionLocation(), location).getAbsolutePath();
		}
		return sCoverageFile;
	}

	private String getExecutionLocation() {
		return this.mavenSession.getExecutionRootDirectory();
	}

	/**
	 * Adds ", " between the filter and the list unless the trimmed filter already ends in a comma.
	 * Filter FooTest with list X gives "FooTest, X", and filter "FooTest," gives "FooTest,X". A
	 * null or empty filter leaves the list unchanged.
	 */
	private String addFilteringFromTestFilterFlag(String testsToRun) {
		if (this.testFilter != null && this.testFilter.length() > 0) {
			if (this.testFilter.trim().endsWith(",")) {
				testsToRun = testFilter + testsToRun;
			} else {
				testsToRun = testFilter + ", " + testsToRun;
			}
		}
		return testsToRun;
	}

	private static String getEnvironmentJtest() {
		return System.getenv("JTEST_HOME");
	}

	/**
	 * Typed view of the result array from the service: element 0 holds includes and element 1
	 * holds excludes.
	 */
	static class IncludesExcludesContainer {
		final List<String> includes;
		final List<String> excludes;

		public static IncludesExcludesContainer from(Object[] object) {
			// Arrays with fewer than two elements, such as the empty one from the fallback
			// service, give empty lists instead of an index error.
			if (object.length < 2) {
				return new IncludesExcludesContainer(Collections.<String>emptyList(),
													 Collections.<String>emptyList());
			}
			// Elements are cast to List without checking their element type.
			List<String> includes = (List<String>) object[0];
			List<String> excludes = (List<String>) object[1];
			return new IncludesExcludesContainer(includes, excludes);
		}

		IncludesExcludesContainer(List<String> includes, List<String> excludes) {
			this.includes = includes;
			this.excludes = excludes;
		}
	}
}
