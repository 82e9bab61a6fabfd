package com.ellelia.xtest.cbt.ci.maven;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.test.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.InstantiationStrategy;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.surefire.testset.TestListResolver;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * The Change Based Testing goal is mojo, which apply jtest analysis 
 * of modifications on classes and decides on which tests needs to be run
 * in order to test changed methods.
 */
@Mojo(
		name = "affected-tests", 
		defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES,
		instantiationStrategy = InstantiationStrategy.SINGLETON)
public class AffectedTestsMojo extends AbstractMojo { 

	/**
	 * The Maven-Surefire plugin.
	 */
	public static final String ORG_APACHE_MAVEN_PLUGINS_MAVEN_SUREFIRE_PLUGIN = "org.apache.maven.plugins:maven-surefire-plugin";
	
	/**
	 * Location of the coverage file.
	 */ 
	@Parameter(property = "parasoft.coverage.file",
			defaultValue = "${project.build.directory}/jtest/coverage.xml",
			required = true)
	private File coverageFile;

	/**
	 * Location of the file containing the result of test execution.
	 */ 
	@Parameter(property = "parasoft.test.file", 
			defaultValue = "${project.build.directory}/jtest/report.xml",
			required = true)
	private File testFile;

	/**
	 * <p>Determines whether all affected tests should be executed 
	 * or only failed affected tests.</p>
	 * <p>False by default.</p>
	 */
	@Parameter(property = "parasoft.runFailingTests", required = false, defaultValue = "false")
	private boolean runFailingTests;

	/**
	 * <p>Determines whether tests for modified sources should be executed 
	 * or tests for unmodified sources should be executed.</p>
	 * <p>True, which means modified test will be executed by default.</p>
	 */
	@Parameter(property = "parasoft.runModifiedTests", required = false, defaultValue = "true")
	private boolean runModifiedTests;

	/**
	 * <p>Determines Test Filter to be applied on test names.</p>
	 * <p>Empty String by default.</p>
	 */
	@Parameter(property = "parasoft.testFilter", required = false, defaultValue = "")
	private String testFilter;

	/**
	 * <p>Path to the Jtest installation directory.</p>
	 * <p>By default the {@code JTEST_HOME} environment variable is used.</p>
	 */
	@Parameter(property = "jtest.home",
			defaultValue = "${env.JTEST_HOME}",
			required = true)
	private File jtestHome;

	/**
	 * <p>Path location of the 'settings.properties' file. </p>
	 * <p>When none is given, the settings files are resolved from the Jtest installation.</p> 
	 */
	@Parameter(property = "jtest.settings",
			required = false)
	private List<File> settingsFiles;

	/**
	 * <p>Maven project, which is extended with the following property:</p>
	 * <ul>
	 * <li><b>test</b> - tests to be executed by the surefire plugin.</li>
	 * </ul> 
	 */
	@Parameter(defaultValue = "${project}", readonly = true, required = true )
	private MavenProject project;

	/**
	 * <p>A property overriding list of tests to be executed by the surefire plugin.</p>
	 * @see #initDefaultsFromPluginXml
	 */
	@Parameter(property = "test")
	private String test;

	/**
	 * Location of the coverage file.
	 */
	public File getCoverageFile() {
		return coverageFile;
	}
	
	public File getTestFile() {
		return testFile;
	}

	public boolean isRunFailingTests() {
		return runFailingTests;
	}

	public boolean isRunModifiedTests() {
		return runModifiedTests;
	}

	public File getJtestHome() {
		return jtestHome;
	}

	public List<File> getSettingsFiles() {
		return settingsFiles;
	}

	/**
	 * The method executes the change-based testing process.
	 * @throws MojoFailureException 
	 * @throws MojoExecutionException 
	 */
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		/*
		 * Routes SLF4J logging into the Maven log of this plugin.
		 */
		StaticLoggerBinder.getSingleton().setLog( getLog() );

		// Resolves the configured paths to absolute strings, because the analysis reads them
		// outside of Maven's own path resolution.
		String sCoverageFile = coverageFile.getAbsolutePath();
		String sTestFile = testFile.getAbsolutePath();
		String sRootDir = this.project.getBasedir().getAbsolutePath();

		{
			/*
			 * Logs the class loader hierarchy
			 */
			ClassLoader classLoader = getClass().getClassLoader();
			// Walks from this plugin's loader up to the bootstrap loader, logging each one's
			// class, hash and parent, so conflicting copies of the same classes can be told apart.
			StringBuffer sb = new StringBuffer();
			sb.append("### current class loader: ");
			if (classLoader != null) {
				while (classLoader != null) {
					sb.append(classLoader.getClass().getName());
					sb.append(", ");
					sb.append(classLoader.hashCode());
					sb.append(", ");
					sb.append(classLoader.getParent());
					sb.append("; ");
					classLoader = classLoader.getParent();
				}
			} else {
				sb.append("null");
			}
			getLog().info(sb.toString());	
		}

		{ // runs the cbt analysis
			CBTExecutor executor = CBTExecutor.getInstance();
			
			// The executor is a singleton and hands back the same context on later calls, so in a
			// multi-module build each module reuses the first module's coverage and test files and
			// only the root directory changes.
			CBTContext context = executor.runCBT(sCoverageFile, sRootDir, sTestFile, this.runFailingTests, this.runModifiedTests, project, jtestHome, settingsFiles);

			List<String> includes = new ArrayList<>();
			List<String> excludes = new ArrayList<>();
			/*
			 * when 'test' parameter is not specified - default test pattern is applied and 
			 * user-defined test pattern should be read from surefire plugin configuration
			 */
			if ( test == null ) {
				// Includes are only read from the surefire plugin management when modified tests
				// run; excludes are read in both modes.
				initDefaultsFromPluginXml( includes, excludes, this.runModifiedTests );
			}

			/* user-defined and default patters merging  */
			if ( this.runModifiedTests ) {
				// Configured includes replace the defaults rather than adding to them, which
				// matches surefire's own behaviour.
				if ( includes.isEmpty() ) {
					includes.addAll( _DEFAULT_INCLUDES );
				}
			} else {
				List<String> testsToInclude = getTestsToInclude( context );
				// With nothing to include, an empty include list would make the resolver fall back
				// to its own defaults and run everything, so tests are skipped instead.
				if ( testsToInclude.isEmpty() ) {
					/*
					 * skip all tests when there are no tests to include
					 */
					getLog().info("Tests are skipped!");
					project.getProperties().setProperty( "skipTests", "true" );
				} else {
					// In this mode the includes are only the tests chosen by the analysis, added
					// after any includes read from configuration.
					includes.addAll( testsToInclude );
				}
			}

			if ( this.runModifiedTests ) {
				if ( excludes.isEmpty() ) {
					excludes.addAll( _DEFAULT_EXCLUDES );
				}

				// Tests the analysis marks as excluded are always appended, whether the excludes
				// came from configuration or from the defaults.
				excludes.addAll( getTestsToExclude( context ) );
			}

			// The resolver turns the include and exclude patterns into one value for the surefire
			// 'test' parameter, with excluded entries written in their negated form.
			TestListResolver testListResolver = new TestListResolver( includes, excludes );
			String testsToRun = testListResolver.getPluginParameterTest();
			testsToRun = addFilteringFromTestFilterFlag( testsToRun );
			
			getLog().info("cbt-maven-mojo: " + this.hashCode() + ", cbt-maven-cbtexecutor: " + executor.hashCode() + ", cbt-maven-cbtcontext: "+ context.hashCode());

			getLog().info( String.format( "Configuring surefire to run tests: %s", testsToRun ) );
			// Setting 'test' and 'it.test' on the project properties lets surefire and failsafe
			// pick the selection up later in the same build; 'failIfNoTests' is turned off so that
			// an empty selection does not fail the build.
			project.getProperties().setProperty( "test", testsToRun );
			project.getProperties().setProperty( "it.test", testsToRun );
			project.getProperties().setProperty( "failIfNoTests", "false" );
		}
	}

	/**
	 * Prepends the test filter to the tests to run.
	 * @param testsToRun Tests to run
	 * @return testsToRun - prefixed with TestFilter, if no TestFilter - testsToRun unchanged
	 * @see AffectedTestsMojo#execute()
	 */
	private String addFilteringFromTestFilterFlag(String testsToRun) {
		// A filter of only whitespace is still prepended. With filter "A" and tests "B" the result
		// is "A, B"; with filter "A," the result is "A,B".
		if(this.testFilter != null && !this.testFilter.isEmpty()) {
			if(this.testFilter.trim().endsWith(",")){
				testsToRun = this.testFilter + testsToRun;
			} else {
				testsToRun = this.testFilter + ", " + testsToRun;
			}
		}
		return testsToRun;
	}

	/**
	 * Extracts 'includes' and 'excludes' value from the surefire plugin configuration
	 * @param includes
	 * @param excludes
	 * @param runModifiedTests 
	 */
	private void initDefaultsFromPluginXml( List<String> includes, List<String> excludes, boolean runModifiedTests )
	{
		final PluginManagement pluginManagement = project.getPluginManagement();

		if ( pluginManagement != null )
		{
			// Only the plugin management section is searched. A surefire plugin declared only
			// under build plugins is not found here, and the defaults are used instead.
			final Plugin surefirePlugin = pluginManagement.getPluginsAsMap()
					.get( ORG_APACHE_MAVEN_PLUGINS_MAVEN_SUREFIRE_PLUGIN );

			if (surefirePlugin == null)
			{
				return;
			}

			final Xpp3Dom configuration = (Xpp3Dom) surefirePlugin.getConfiguration();

			if ( configuration == null )
			{
				return;
			}

			if ( runModifiedTests ) {

				final Xpp3Dom[] allIncludes = configuration.getChildren( "includes" );

				if ( allIncludes.length > 0 )
				{
					// Only the first includes element is read; any later ones are ignored.
					for ( final Xpp3Dom include : allIncludes[0].getChildren( "include" ) )
					{
						includes.add( include.getValue() );
					}
				}

			}

			final Xpp3Dom[] allExcludes = configuration.getChildren( "excludes" );

			if ( allExcludes.length > 0 ) {
				// Only the first excludes element is read, the same as for includes.
				for ( final Xpp3Dom exclude : allExcludes[0].getChildren( "exclude" ) ) {
					excludes.add( exclude.getValue() );
				}
			}

		}
	}

	/**
	 * default includes
	 */
	private static final List<String> _DEFAULT_INCLUDES = Arrays.asList(
			"**/Test*.java", "**/*Test.java", "**/*Tests.java", "**/*TestCase.java" );

	/**
	 * default excludes
	 */
	private static final List<String> _DEFAULT_EXCLUDES = Collections.singletonList("**/*$*");

	/**
	 * Extracts list of the tests to be excluded.
	 * @param context change based testing context
	 * @return lists of tests excluded from execution
	 */
	private List<String> getTestsToExclude(CBTContext context) {
		// Entries are fully qualified test names, not file patterns, unlike the default excludes.
		Collection<Test> testsToExclude = context.getTestsToExclude();
		List<String> result = new ArrayList<>(testsToExclude.size());
		for(Test t : testsToExclude){
			result.add(t.getFullyQualifiedName());
		}
		return result ;
	}

	/**
	 * Extracts list of the tests to be executed.
	 * @param context change based testing context
	 * @return lists of tests included for execution
	 */
	private List<String> getTestsToInclude(CBTContext context) {
		Collection<Test> testsToInclude = context.getTestsToInclude();
		List<String> result = new ArrayList<>(testsToInclude.size());
		for(Test t : testsToInclude){
			result.add(t.getFullyQualifiedName());
		}
		return result;
	}

	/**
	 * Returns saved path to the Jtest home directory from system environment variable.
	 * @return path to the Jtest
	 */
	private static String getEnvironmentJtest() {
		// Returns null when the variable is not set. The jtest.home parameter is required, so
		// Maven then reports it as missing.
		return System.getenv("JTEST_HOME");
	}
}
