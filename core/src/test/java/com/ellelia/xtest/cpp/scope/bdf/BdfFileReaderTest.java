package com.ellelia.xtest.cpp.scope.bdf;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scope of a build data file: each record's build command becomes a source file.
 */
public class BdfFileReaderTest {

  private static final String ENGINE_LOCATION_PROPERTY = "com.ellelia.xtest.engine.location";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  @Before
  public void setUp() {
    System.setProperty( ENGINE_LOCATION_PROPERTY, new File( "../stubs/engine" ).getAbsolutePath() );
    _services.install();
    _services.registerService( ICommandLineContributor.class, new InputOptionCommandLineContributor() );
  }

  @After
  public void tearDown() {
    _services.uninstall();
    System.clearProperty( ENGINE_LOCATION_PROPERTY );
  }

  @Test
  public void recordWithoutWorkingDirGivesItsSourceFile() throws Exception {
    File project = _tmp.newFolder( "project" );
    File main = new File( project, "main.c" );
    Files.write( main.toPath(), "int main(void) { return 0; }\n".getBytes( StandardCharsets.UTF_8 ) );
    File bdf = new File( project, "build.bdf" );
    Files.write( bdf.toPath(), ("------- cpptestscan v. 2024.1 -------\narg=gcc\narg=-c\narg=" + main.getAbsolutePath() + "\n")
      .getBytes( StandardCharsets.UTF_8 ) );

    Properties prefs = new Properties();
    prefs.setProperty( "cpptest.compiler.family", "gcc_12-64" );
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    UCompiler.initializeCompilers( prefs, EmptyConsole.getInstance() );
    ICommandLineData commandLine = CommandLineHelper.collectArguments( new String[] { "-input", bdf.getPath() },
      EmptyConsole.getInstance() );

    List<String> sources = new ArrayList<String>();
    for( ITestableInput input : new BdfFileReader().computeScope( commandLine, context( prefs ) ) ) {
      if( input instanceof ISourceFileScope ) {
        sources.add( ((ISourceFileScope)input).getFileLocation().getName() );
      }
    }
    assertEquals( "[main.c]", sources.toString() );
  }

  private static IResultsServiceContext context( final Properties prefs ) {
    return new IResultsServiceContext() {

      @Override
      public Properties getPreferences() {
        return prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        return null;
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {
        throw new AssertionError( result.getMessage() );
      }
    };
  }
}
