/*
 * Keeps an idle daemon thread alive as a marker, so that plugin copies loaded by separate class
 * loaders can route analysis through the same service. startService searches all live threads for
 * one of this class by name and starts one if none is found. getIncludesExcludes finds the thread
 * again and calls it, directly or through a proxy when its class came from another loader.
 * callGetIncludesExcludes runs the analysis through TIAExecutor and combines the result with
 * surefire's pom configuration or built-in defaults. It returns includes and excludes as a
 * two-element array and may set skipTests on the project.
 */
package com.ellelia.jtest.tia.ci.maven.internal;

import com.ellelia.jtest.tiacmd.dto.IData;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.utils.DTOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public class TIAExecutorService extends Thread implements ITIAExecutorService {

	/**
	 * The check and the start both happen under this lock, so two startService calls through this
	 * loaded class cannot both start a thread.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Static, so each newly constructed service replaces the log used by every instance of this
	 * loaded class.
	 */
	private static Log _log;

	TIAExecutorService(Log log) {
		_log = log;
	}

	public static void startService(Log log) {
		lock.lock();
		try {
			ITIAExecutorService serviceDaemon = findServiceDaemonImpl();
			if (serviceDaemon == null) {
				TIAExecutorService tiaExecutorService = new TIAExecutorService(log);
				// A daemon thread, so the idle loop never keeps the JVM from exiting when the
				// build ends.
				tiaExecutorService.setDaemon(true);
				tiaExecutorService.start();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Do nothing just keep services alive
				Thread.sleep(500);
			}
		} catch (Throwable e) {
			// In case of termination just log
			_log.warn(e);
		}
	}

	public static Object[] getIncludesExcludes(String sCoverageFile, String sRootDir, String sTestFile,
            MavenProject project, File jtestHome, File[] settingsList,
			boolean runModifiedTests, boolean runFailedTests, boolean testExists) throws MojoExecutionException {

		// When no thread is found, the fallback returns an empty array, which the mojo turns into
		// empty include and exclude lists.
		return findServiceDaemon().callGetIncludesExcludes(
				sCoverageFile,
				sRootDir,
				sTestFile,
				project,
				jtestHome,
                settingsList,
				runModifiedTests,
				runFailedTests,
				testExists);
	}

	@Override
	public Object[] callGetIncludesExcludes(String sCoverageFile, String sRootDir, String sTestFile, MavenProject project,
                                                                         File jtestHome, File[] settingsList,
                                                                         boolean runModifiedTests, boolean runFailedTests,
                                                                         boolean testExists) throws MojoExecutionException {
		// The analysis runs first, so a license or parse failure stops the build before any
		// pattern is gathered.
		IProcessedDTO resultDTO = TIAExecutor.getInstance().runCBT(sCoverageFile, sRootDir, sTestFile, project, jtestHome, settingsList);

		List<String> includes = new ArrayList<>();
		List<String> excludes = new ArrayList<>();

		// With -Dtest given, the pom is not read, and only the defaults and analysis results are
		// used.
		if (!testExists) {
			this.initDefaultsFromPluginXml(includes, excludes, runModifiedTests, project);
		}

		// With runModifiedTests, includes come from the pom or the built-in defaults, and excludes
		// gain the tests DTOUtil reports for exclusion. Without it, includes are only the tests
		// DTOUtil reports for inclusion, and excludes are just the pom's.
		if (runModifiedTests) {
			if (includes.isEmpty()) {
				includes.addAll(_DEFAULT_INCLUDES);
			}
		} else {
			applyTestsToInclude(project, runFailedTests, resultDTO, includes);
		}

		if (runModifiedTests) {
			if (excludes.isEmpty()) {
				getLog().info(TIA_MAVEN + "No additional excludes from pom.xml. Defaults is used.");
				excludes.addAll(_DEFAULT_EXCLUDES);
			}
			// The excludes from pom.xml are combined with the excludes of the affected tests.
			excludes.addAll(getTestsToExclude(resultDTO, project, runFailedTests));
		}

		getLog().debug(TIA_MAVEN + "Includes forwarded to TestListResolver: " + includes);
		getLog().debug(TIA_MAVEN + "Excludes forwarded to TestListResolver: " + excludes);


		return new Object[] { includes, excludes };
	}

	/**
	 * An empty selection sets skipTests=true on the project so no tests run, instead of passing
	 * empty includes.
	 */
	protected void applyTestsToInclude(MavenProject project, boolean runFailedTests, IProcessedDTO resultDTO, List<String> includes) {
		List<String> testsToInclude = this.getTestsToInclude(resultDTO, project, false, runFailedTests);
		if (testsToInclude.isEmpty()) {
			getLog().info(TIA_MAVEN + "Tests are skipped!");
			project.getProperties().setProperty("skipTests", "true");
		} else {
			includes.addAll(testsToInclude);
		}
	}

	private Log getLog() {
		return _log;
	}

	/**
	 * Keeps only tests whose project name ends with this module's artifactId, returned as fully
	 * qualified names; for example, artifactId core keeps a test from project app/core.
	 */
	protected List<String> getTestsToInclude(IProcessedDTO resultDTO, MavenProject project, boolean runModifiedTests, boolean runFailedTests) {
		Collection< IData > testsToInclude = DTOUtil.getTestsToInclude(runModifiedTests, runFailedTests, resultDTO);
		List< String > result = new ArrayList<>(testsToInclude.size());
		for ( IData test : testsToInclude ) {
			if ( test.getProject().endsWith(project.getArtifactId()) ) {
				result.add( test.getFullyQualifiedName() );
			}
		}

		return result;
	}

	private List< String > getTestsToExclude( IProcessedDTO resultDTO, MavenProject project, boolean runFailedTests ) {
		// Always asks DTOUtil in modified-tests mode; tests from other modules are dropped and
		// logged at debug level.
		Collection< IData > testsToExclude = DTOUtil.getTestsToExclude(true, runFailedTests, resultDTO);
		List< String > result = new ArrayList<>(testsToExclude.size());
		for ( IData test : testsToExclude ) {
			if (test.getProject().endsWith(project.getArtifactId())) {
				result.add(test.getFullyQualifiedName());
			} else {
				getLog().debug(TIA_MAVEN + "Test " + test.getFullyQualifiedName() +
						" is removed from excludes because is placed in " + test.getProject() +
						" project. Expected project is " + project.getGroupId() +":" + project.getArtifactId());
			}
		}

		return result;
	}

	/**
	 * Reads <includes> only when runModifiedTests is set, and <excludes> always, taking only the
	 * children of the first such element in each case. A missing plugin or configuration adds
	 * nothing to either list.
	 */
	protected void initDefaultsFromPluginXml(List<String> includes, List<String> excludes, boolean runModifiedTests, MavenProject project) {
		Optional<Plugin> surefirePlugin = this.getSurefirePlugin(project);
		if (surefirePlugin.isPresent()) {
			String sSummaryLog = TIA_MAVEN + "Surefire plugin includes/excludes: ";

			Xpp3Dom configuration = (Xpp3Dom) surefirePlugin.get().getConfiguration();
			if(configuration == null) {
				sSummaryLog = sSummaryLog.concat(" No configuration");
				getLog().debug(sSummaryLog);
				return;
			}

			if (runModifiedTests) {
				Xpp3Dom[] includesXml = configuration.getChildren("includes");
				if(includesXml.length == 0) {
					sSummaryLog = sSummaryLog.concat("<include> is not defined. ");
				}
				if (includesXml.length > 0) {
					sSummaryLog = sSummaryLog.concat("<include> contains: ");
					for (Xpp3Dom includeXml : includesXml[0].getChildren("include")) {
						String sValue = includeXml.getValue();
						sSummaryLog = sSummaryLog.concat("\"" + sValue + "\"");
						includes.add(sValue);
					}
				}
			}

			Xpp3Dom[] excludesXml = configuration.getChildren("excludes");
			if(excludesXml.length == 0) {
				sSummaryLog = sSummaryLog.concat("<exclude> is not defined. ");
			}
			if (excludesXml.length > 0) {
				sSummaryLog = sSummaryLog.concat("<exclude> contains:");
				for (Xpp3Dom excludeXml : excludesXml[0].getChildren("exclude")) {
					String sValue = excludeXml.getValue();
					sSummaryLog = sSummaryLog.concat("\"" + sValue + "\"");
					excludes.add(sValue);
				}
			}

			getLog().debug(sSummaryLog);
		}
	}

	/**
	 * A build plugin entry wins over pluginManagement; both are matched by the groupId:artifactId
	 * key.
	 */
	protected Optional<Plugin> getSurefirePlugin(MavenProject project) {
		Optional<Plugin> surefirePlugin = this.getPluginFromBuild(project);
		if (!surefirePlugin.isPresent()) {
			surefirePlugin = this.getPluginFromManagement(project);
		}
		return surefirePlugin;
	}

	private Optional<Plugin> getPluginFromBuild(MavenProject project) {
		List<Plugin> buildPlugins = project.getBuildPlugins();
		if (buildPlugins != null) {
			return buildPlugins.stream()
					.filter(plugin -> plugin.getKey().equals(ORG_APACHE_MAVEN_PLUGINS_MAVEN_SUREFIRE_PLUGIN))
					.findFirst();
		} else {
			return Optional.empty();
		}
	}

	protected Optional<Plugin> getPluginFromManagement(MavenProject project) {
		PluginManagement pluginManagement = project.getPluginManagement();
		if (pluginManagement != null) {
			return Optional.ofNullable(pluginManagement.getPluginsAsMap().get(ORG_APACHE_MAVEN_PLUGINS_MAVEN_SUREFIRE_PLUGIN));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Compares class names rather than Class objects, so a thread started from another class
	 * loader is still found; the first match is used.
	 */
	private static ITIAExecutorService findServiceDaemonImpl() {
		ThreadGroup rootGroup = findRootThreadGroup(Thread.currentThread().getThreadGroup());

		Thread[] threads = findAllThreads(rootGroup);
		Class serviceClass = TIAExecutorService.class;
		String serializerClassName = serviceClass.getName();

		for (int i = 0; i < threads.length; i++) {
			Thread thread = threads[i];
			if (thread == null) {
				// enumerate fills the array from the front, so the first null marks the end of the
				// live threads.
				break;
			}
			if (serializerClassName.equals(thread.getClass().getName())) {
				// The running service may come from another class loader;
				// in that case it is accessed through a proxy
				if ( serviceClass.equals(thread.getClass()) ) {
					return (ITIAExecutorService) thread;
				} else {
					return new TIAExecutorServiceProxy(thread, _log);
				}
			}
		}

		return null;
	}

	private static ITIAExecutorService findServiceDaemon() {
		// Look for a running service thread
		ITIAExecutorService serviceDaemonImpl = findServiceDaemonImpl();
		return serviceDaemonImpl != null ?
				serviceDaemonImpl :
				// Return dummy object to avoid NPE
				(sCoverageFile, sRootDir, sTestFile, project, jtestHome, settingsList, runModifiedTests, runFailedTests, testExists) ->
						new Object[] {};
	}

	/**
	 * Climbs parent links to the topmost group, so the recursive enumeration covers all live
	 * threads, not just the caller's group.
	 */
	private static ThreadGroup findRootThreadGroup(ThreadGroup currentThreadGroup) {
		ThreadGroup rootThreadGroup = currentThreadGroup;
		for (;;) {
			currentThreadGroup = rootThreadGroup.getParent();
			if (currentThreadGroup == null) {
				break;
			}
			rootThreadGroup = currentThreadGroup;
		}
		return rootThreadGroup;
	}

	/**
	 * enumerate drops threads that do not fit, so a count equal to the array length may mean
	 * truncation. For example, 8 slots with 8 returned retries with 16; 9 returned then ends the
	 * loop, leaving slots 9 to 15 null.
	 */
	private static Thread[] findAllThreads(ThreadGroup threadGroup) {
		Thread[] threads = new Thread[threadGroup.activeCount()];
		for (;;) {
			if (threadGroup.enumerate(threads, true) != threads.length) {
				return threads;
			}
			threads = new Thread[threads.length * 2]; // array may be full: retry with a larger one
		}
	}

	private static final List< String > _DEFAULT_INCLUDES = Arrays.asList( "**/Test*.java", "**/*Test.java", "**/*Tests.java", "**/*TestCase.java" );
	private static final List< String > _DEFAULT_EXCLUDES = Collections.singletonList( "**/*$*" );

	public static final String TIA_MAVEN = "TIA-MAVEN: ";
	/**
	 * Same form as Plugin.getKey, groupId:artifactId, which is also the key of the
	 * pluginManagement map.
	 */
	public static final String ORG_APACHE_MAVEN_PLUGINS_MAVEN_SUREFIRE_PLUGIN = "org.apache.maven.plugins:maven-surefire-plugin";
}
