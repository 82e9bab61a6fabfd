/*
 * Runs change based testing analysis and then sets the include or exclude patterns of every Test
 * task in this project and all its subprojects. Each input comes from its setter if one was
 * called; otherwise a system property, environment variable or build-directory default is read
 * again on every getter call. A task run goes from affectedTests to getTestConfigurationAction.
 * That step builds a CBTContext from the inputs, licenses and runs the analysis through a Jtest
 * engine, and turns the chosen tests into class-file patterns. Gradle then applies the resulting
 * action to every project.
 */
package com.ellelia.xtest.cbt.ci.gradle.task;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.CBTController;
import com.ellelia.xtest.cbt.ci.core.test.Test;
import com.ellelia.xtest.cbt.ci.gradle.action.TestExcludeAction;
import com.ellelia.xtest.cbt.ci.gradle.action.TestIncludeAction;
import com.ellelia.xtest.cbt.license.Engine;
import com.ellelia.xtest.cbt.license.EngineException;
import com.ellelia.xtest.cbt.license.JtestEngineFactory;
import com.ellelia.xtest.cbt.license.osgi.LicenseClient;
import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.TaskAction;
import org.xml.sax.SAXException;

/**
 * Task that determines affected tests.
 * <p />
 * Tasks of this type configures all projects to exclude those tests which were not affected.
 */
public class AffectedTestsTask extends DefaultTask
{
//
// constants
//

   public static final String NAME = "affectedTests";

//
// private members
//

   private String _coverageFile = null;
   /**
    * Each of these fields stays null until its setter is called, and null is what makes the
    * matching getter fall back to a property or default.
    */
   private String _testFile = null;
   private Boolean _runFailedTests = null;
   private Boolean _runModifiedTests = null;
   private Path _jtestHome = null;
   private Path[] _settingsFiles = null;

//
//  Methods
//

   /**
    * @return Path to coverage file
    */
   @InputFile
   public String getCoverageFile()
   {
      // Lookup order is the explicit setter value, then the parasoft.coverage.file property, then
      // build/reports/jtest/coverage.xml as an absolute path.
      if ( _coverageFile == null ) {
         String file = System.getProperty( "parasoft.coverage.file" );
         if ( file == null ) {
            return getReportPath( "reports/jtest/coverage.xml" );
         } else {
            return file;
         }
      } else {
         return _coverageFile;
      }
   }

   /**
    * @param coverageFile Path to coverage file
    */
   public void setCoverageFile( String coverageFile )
   {
      // Null is the unset marker, so it is rejected here rather than silently switching the getter
      // back to property lookup.
      if ( coverageFile == null ) {
         throw new GradleException( "Coverage file cannot be set to null" );
      }
      _coverageFile = coverageFile;
   }

   /**
    * @return Path to test file
    */
   @InputFile
   public String getTestFile()
   {
      // Same order as the coverage file: setter, then the parasoft.test.file property, then
      // build/reports/jtest/report.xml.
      if ( _testFile == null ) {
         String file = System.getProperty( "parasoft.test.file" );
         if ( file == null ) {
            return getReportPath( "reports/jtest/report.xml" );
         } else {
            return file;
         }
      } else {
         return _testFile;
      }
   }

   /**
    * @param testFile Path to test file
    */
   public void setTestFile( String testFile )
   {
      if ( testFile == null ) {
         throw new GradleException( "Test file cannot be set to null" );
      }
      _testFile = testFile;
   }

   /**
    * @return <code>true</code> if tests that failed the previous run should be included in the next run, otherwise
    *         <code>false</code>
    */
   @Input
   public boolean isRunFailedTests()
   {
      if ( _runFailedTests == null ) {
         // Boolean.valueOf(String) is true only for "true" in any case, so a missing or misspelled
         // property leaves failing tests out.
         return Boolean.valueOf( System.getProperty( "parasoft.runFailingTests" ) );
      } else {
         return _runFailedTests.booleanValue();
      }
   }

   /**
    * @param runFailing <code>true</code> if tests that failed the previous run should be included in the next run,
    *           otherwise <code>false</code>
    */
   public void setRunFailedTests( boolean runFailing )
   {
      _runFailedTests = Boolean.valueOf( runFailing );
   }

   /**
    * @return <code>true</code> if tests that were changed should be included in the next run, otherwise
    *         <code>false</code>
    */
   @Input
   public boolean isRunModifiedTests()
   {
      if ( _runModifiedTests == null ) {
         String prop = System.getProperty( "parasoft.runModifiedTests" );
         // Unlike the failing-tests flag, a missing property means true here; a present value
         // other than "true" (any case) means false.
         return prop == null ? true : Boolean.valueOf( prop ).booleanValue();
      } else {
         return _runModifiedTests.booleanValue();
      }
   }

   /**
    * @param runModified <code>true</code> if tests that were changed should be included in the next run, otherwise
    *           <code>false</code>
    */
   public void setRunModifiedTests( boolean runModified )
   {
      _runModifiedTests = Boolean.valueOf( runModified );
   }

   /**
    * @return Jtest home directory path
    */
   @InputDirectory
   public Path getJtestHome()
   {
      // Order is setter, then the jtest.home property, then the JTEST_HOME environment variable.
      // With none of them set, the task fails as soon as runAnalysis asks for the home.
      if ( _jtestHome == null ) {
         String prop = System.getProperty( "jtest.home" );
         if ( prop == null ) {
            prop = System.getenv( "JTEST_HOME" );
            if ( prop == null ) {
               throw new GradleException( "Jtest Home is not set." );
            }
         }
         return Paths.get( prop );
      } else {
         return _jtestHome;
      }
   }

   /**
    * @param path Jtest home directory path
    */
   public void setJtestHome( String path )
   {
      if ( path == null ) {
         throw new GradleException( "Jtest home cannot be set to null" );
      }
      _jtestHome = Paths.get( path );
   }

   /**
    * @return settings files to use when building analysis
    */
   @InputFiles
   public Path[] getSettingsFiles()
   {
      if ( _settingsFiles == null ) {
         String settingsCSV = System.getProperty( "jtest.settings" );
         if ( settingsCSV == null ) {
            return new Path[0];
         }

         // No trimming is done, so "a.xml, b.xml" yields a second path with a leading space;
         // trailing empty entries are dropped by String.split.
         String[] settings = settingsCSV.split( "," );
         Path[] settingsPaths = new Path[settings.length];
         for ( int index = 0; index < settings.length; index++ ) {
            settingsPaths[index] = Paths.get( settings[index] );
         }
         return settingsPaths;
      } else {
         return _settingsFiles;
      }
   }

   /**
    * @param files Set of paths to settings files
    */
   public void setSettingsFiles( Set<String> files )
   {
      if ( files == null ) {
         throw new GradleException( "Settings files cannot be set to null" );
      }

      // A LinkedHashSet keeps the order in which the given set iterates and drops paths that
      // compare equal before the array is built.
      Set<Path> filePaths = new LinkedHashSet<Path>( files.size() );
      for ( String file : files ) {
         filePaths.add( Paths.get( file ) );
      }

      _settingsFiles = filePaths.toArray( new Path[filePaths.size()] );
   }

   /**
    * Configures the test tasks of all projects according to the change based testing analysis.
    */
   @TaskAction
   public void affectedTests()
   {
      getLogger().lifecycle( "Configuring all projects to exclude unaffected tests from test run" );
      // The action is built once before allprojects, so the analysis runs a single time and the
      // same pattern set is applied to every project.
      getProject().allprojects( getTestConfigurationAction() );
   }

   private Action<Project> getTestConfigurationAction()
   {
      Logger logger = getLogger();

      // Modified mode runs everything except the excluded classes; otherwise only the classes
      // named by the analysis are included.
      if ( isRunModifiedTests() ) {
         logger.lifecycle( "Determining tests to exclude..." );
         Set<String> testsToExclude = getTestsToExclude();
         logger.lifecycle( "The following tests will be excluded from the test run: {}", testsToExclude );
         return new TestExcludeAction( testsToExclude );
      } else {
         logger.lifecycle( "Determining tests to run..." );
         Set<String> testsToRun = getTestsToRun();
         // An empty include set would leave Gradle with no include filter, which runs every test,
         // so "**" is excluded instead to skip them all.
         if ( testsToRun.isEmpty() ) {
            logger.lifecycle( "No tests to run. Testing will be skipped." );
            return new TestExcludeAction( "**" );
         } else {
            logger.lifecycle( "The following tests will be executed in the test run: {}", testsToRun );
            return new TestIncludeAction( testsToRun );
         }
      }
   }

   private Set<String> getTestsToRun() throws GradleException
   {
      CBTContext context = createContext();
      runAnalysis( context );
      // The context's test lists are read only after runAnalysis has completed on that same
      // context.
      return toTestClassSet( context.getTestsToInclude() );
   }

   private Set<String> getTestsToExclude() throws GradleException
   {
      CBTContext context = createContext();
      runAnalysis( context );
      return toTestClassSet( context.getTestsToExclude() );
   }

   private String getReportPath( String reportPath )
   {
      // Resolved against the project build directory and made absolute, e.g. build dir /w/p/build
      // gives /w/p/build/reports/jtest/report.xml.
      return new File( getProject().getBuildDir(), reportPath ).getAbsolutePath();
   }

   private String getRootDir()
   {
      // This is the directory of the project that owns the task, not of the root project.
      return getProject().getProjectDir().getPath();
   }

   private CBTContext createContext()
   {
      Logger logger = getLogger();

      String root = getRootDir();
      logger.debug( "Using root dir: {}", root );
      String coverage = getCoverageFile();
      logger.debug( "Using coverage file: {}", coverage );
      String test = getTestFile();
      logger.debug( "Using test file: {}", test );
      boolean runFailing = isRunFailedTests();
      logger.debug( "Run failing tests: {}", runFailing );
      boolean runModified = isRunModifiedTests();
      logger.debug( "Run modified tests: {}", runModified );

      // Argument order (coverage, root, test, runFailing, runModified) differs from the order the
      // values are gathered above; keep it aligned with the constructor.
      return new CBTContext( coverage, root, test, runFailing, runModified );
   }

   private void runAnalysis( CBTContext context ) throws GradleException
   {
      Logger logger = getLogger();

      Path jtestHome = getJtestHome();
      logger.debug( "Using Jtest home: {}", jtestHome );

      Path buildPath = getProject().getBuildDir().toPath();
      JtestEngineFactory engineFactory = new JtestEngineFactory();
      // Try-with-resources closes the engine after the license check and analysis, including when
      // either throws.
      try ( Engine engine = engineFactory.createEngine( jtestHome, buildPath ) ) {

         Path[] settingsFiles = getSettingsFiles();
         logger.debug( "Using settings files: {}", Arrays.asList( settingsFiles ) );

         LicenseClientFactory licenseFactory = engine.getLicenseClientFactory();
         LicenseClient licenseClient = licenseFactory.createClient( buildPath, settingsFiles );
         // The license is checked before any analysis. InvalidUserDataException is not among the
         // caught types below, so it reaches Gradle unwrapped.
         if ( !licenseClient.checkLicense() ) {
            throw new InvalidUserDataException( "Not licensed for change based testing analysis." );
         }

         new CBTController( context ).runAnalysis();
      } catch ( EngineException | ServiceAccessException e ) {
         // Engine creation and license service errors are reported as licensing failures, separate
         // from analysis failures.
         throw new GradleException( "Unable to license change based testing analysis.", e );
      } catch ( ParserConfigurationException | SAXException | IOException e ) {

         // Analysis parse or IO errors report the coverage path both as given and as absolute,
         // since a relative path resolves against the working directory.
         String coverageFile = context.getCoverageFilePath();
         throw new GradleException(
               "Change based testing analysis failed." + "\n Coverage File : " + Paths.get( coverageFile )
                     + "\n Absolute Path : " + Paths.get( coverageFile ).toAbsolutePath().toString(),
               e );
      }
   }

   private static Set<String> toTestClassSet( Collection<Test> tests )
   {
      // A HashSet drops duplicates, so several tests from one class become a single pattern;
      // iteration order is not kept.
      Set<String> testClasses = new HashSet<String>( tests.size() );
      for ( Test test : tests ) {
         testClasses.add( toTestClass( test ) );
      }
      return testClasses;
   }

   private static String toTestClass( Test test )
   {
      // For example, com.example.FooTest becomes com/example/FooTest.class, the class-file form
      // that Test include and exclude patterns are matched against.
      return test.getFullyQualifiedClassName().replace( ".", "/" ) + ".class";
   }

}
