/*
 * Maven goal that runs the change-based analysis through the shared CBTExecutor and then turns the
 * results into surefire test selection by writing the test, it.test and failIfNoTests project
 * properties. With runModifiedTests on, it includes the default test patterns and excludes
 * unchanged test classes. With it off, it includes only classes with change-based tests, plus
 * classes with failing tests when runFailingTests is set. When that list is empty, it sets
 * skipTests instead.
 */
package com.ellelia.xtest.cbt.ci.maven;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.test.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.InstantiationStrategy;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.surefire.testset.TestListResolver;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * With SINGLETON instantiation Maven reuses one instance of this mojo for all of its executions,
 * in keeping with the single shared executor below.
 */
@Mojo(name = "affected-tests", defaultPhase = LifecyclePhase.PROCESS_TEST_CLASSES,
    instantiationStrategy = InstantiationStrategy.SINGLETON)
public class AffectedTestsMojo
    extends AbstractMojo
{

    @Parameter(property = "parasoft.coverage.file", defaultValue = "${project.build.directory}/jtest/coverage.xml", required = true)
    private File coverageFile;

    @Parameter(property = "parasoft.test.file", defaultValue = "${project.build.directory}/jtest/report.xml", required = true)
    private File testFile;

    @Parameter(property = "parasoft.runFailingTests", defaultValue = "false", required = false)
    private boolean runFailingTests;
    
    /**
     * True by default, which selects the exclude-based mode in execute.
     */
    @Parameter(property = "parasoft.runModifiedTests", defaultValue = "true", required = false)
    private boolean runModifiedTests;

    /**
     * The default reads the JTEST_HOME environment variable.
     */
    @Parameter(property = "jtest.home", defaultValue = "${env.JTEST_HOME}", required = true)
    private File jtestHome;
    
    /**
     * Optional; when not configured the list may be null, which runAnalysis treats as no settings
     * files.
     */
    @Parameter(property = "jtest.settings", required = false)
    private List<File> settingsFiles;

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;
    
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
    
    @Override
	public void execute() throws MojoExecutionException, MojoFailureException
    {
    	//Set the static log binder to that of this maven plugin instance.
		StaticLoggerBinder.getSingleton().setLog(getLog());
		
		// The project base directory, not the coverage or test file, becomes the context's file
		// path.
		final String sCoverageFile = coverageFile.getAbsolutePath();
        final String sTestFile = testFile.getAbsolutePath();
        final String sRootDir = project.getBasedir().getAbsolutePath();
        
        // Walks from this class's loader up through each parent until null, appending each
        // loader's class name, identity hash and parent, and logs the chain at info level.
        final StringBuffer sb = new StringBuffer();
        ClassLoader classLoader = this.getClass().getClassLoader();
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
       
        // The executor keeps its context across executions, so after the first call the coverage
        // path, test path and both flags come from that first call; only the root directory is
        // updated.
        CBTExecutor executor = CBTExecutor.getInstance();
        CBTContext context = executor.runCBT(sCoverageFile, sRootDir, sTestFile, runFailingTests, runModifiedTests, project, jtestHome, settingsFiles);
        
        //fall back is to run all tests
        List<String> includes = new ArrayList<String>();
		List<String> excludes = new ArrayList<String>();
		// In include mode an empty result skips tests entirely, because an empty include list
		// would otherwise leave the selection to the default patterns.
		if(runModifiedTests) {
			includes.addAll(_DEFAULT_INCLUDES);
		} else {
			List<String> testsToInclude = getTestsToInclude(context);
			if(testsToInclude.isEmpty()) {
				
				// The includes stay empty here; test, it.test and failIfNoTests are still written
				// below.
				project.getProperties().setProperty(
		                  "skipTests", "true");
			} else {
				includes.addAll(testsToInclude);
			}
		}
		if(runModifiedTests) {
			// The pattern matches compiled class names containing '$', which keeps nested and
			// anonymous classes out of the run.
			excludes.addAll( _DEFAULT_EXCLUDES );//need to exclude inner & anonymous classes
			excludes.addAll( getTestsToExclude(context) );
		} 
		
        // Combines the include and exclude lists into the single string that surefire's test
        // parameter accepts.
        TestListResolver testListResolver = new TestListResolver( includes, excludes );
		String testsToRun = testListResolver.getPluginParameterTest();
        
        getLog().info ( "cbt-maven-mojo: " + this.hashCode() +
        					", cbt-maven-cbtexecutor: " + executor.hashCode() +
        					", cbt-maven-cbtcontext: " + context.hashCode() 
        					);
        
       
        getLog().info( String.format( "Configuring surefire to run tests: %s", testsToRun ) );

    	
    	// The same selection goes to both test and it.test, so unit and integration test runs
    	// filter alike.
    	project.getProperties().setProperty(
	                  "test",
	                  testsToRun );
    	project.getProperties().setProperty(
	                  "it.test",
	                  testsToRun );
    	// Prevents the build from failing when the computed selection matches no tests.
    	project.getProperties().setProperty(
	                  "failIfNoTests",
	                  "false" );
       
    }    	
    	
    private static final List<String> _DEFAULT_INCLUDES = Arrays.asList(
            new String[]{"**/Test*.java", "**/*Test.java", "**/*TestCase.java"});
    private static final List<String> _DEFAULT_EXCLUDES = Collections.singletonList("**/*$*");
    
    /**
     * Exclusion is by class name, matching the per-class keys built by
     * CBTContext.getTestsToExclude.
     */
    private List<String> getTestsToExclude(CBTContext context) {
		Collection<Test> testsToExclude = context.getTestsToExclude();
		List<String> result = new ArrayList<String>(testsToExclude.size());
		for(Test test : testsToExclude) {
			result.add(test.getFullyQualifiedClassName());
		}
		return result;
	}
	
    /**
     * Not deduplicated: several included methods of one class add the same class name several
     * times.
     */
    private List<String> getTestsToInclude(CBTContext context) {
		Collection<Test> testsToInclude = context.getTestsToInclude();
		List<String> result = new ArrayList<String>(testsToInclude.size());
		for(Test test : testsToInclude) {
			String fullyQualifiedClassName = test.getFullyQualifiedClassName();
			result.add(fullyQualifiedClassName);
		}
		return result;
		
	}
    private static String getEnvironmentJtest() {
		return System.getenv("JTEST_HOME");
	}
}
