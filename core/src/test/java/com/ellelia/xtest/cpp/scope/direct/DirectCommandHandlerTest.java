package com.ellelia.xtest.cpp.scope.direct;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineContributor;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineHelper;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scope of a compiler command given after "--": one source file per compiled file, with the
 * compiler options and the language option of the file, without the output and linker options.
 */
public class DirectCommandHandlerTest {

  private static final String ENGINE_LOCATION_PROPERTY = "com.ellelia.xtest.engine.location";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  @Before
  public void setUp() {
    // The stub engine is resolved from the working directory. This is a JVM-wide property, so
    // tearDown clears it again.
    System.setProperty( ENGINE_LOCATION_PROPERTY, new File( "../stubs/engine" ).getAbsolutePath() );
    _services.install();
    // The contributor is registered after install, so the handler finds it when it parses the
    // command line.
    _services.registerService( ICommandLineContributor.class, new CommandLineContributor() );
  }

  @After
  public void tearDown() {
    _services.uninstall();
    System.clearProperty( ENGINE_LOCATION_PROPERTY );
  }

  @Test
  public void compiledFilesBecomeSourceFiles() throws Exception {
    final Properties prefs = new Properties();
    prefs.setProperty( "cpptest.compiler.family", "gcc_12-64" );
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    // The compilers are set up from these preferences before any scope is computed. The family set
    // here is the compiler ID checked for every file below.
    UCompiler.initializeCompilers( prefs, EmptyConsole.getInstance() );
    // Everything after "--" is the compiler command. "-c", "-o out.o" and "-lm" are expected to be
    // dropped, and a.c and b.cpp each become one source file.
    String[] args = { "--", "gcc", "-DVERSION=2", "-I", "inc", "-c", "a.c", "b.cpp", "-o", "out.o", "-lm" };

    List<String> commands = new ArrayList<String>();
    for( ITestableInput input : new DirectCommandHandler().computeScope(
      CommandLineHelper.collectArguments( args, EmptyConsole.getInstance() ), new IResultsServiceContext() {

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
          // Any setup result fails the test, so a warning from the handler cannot pass unnoticed.
          throw new AssertionError( result.getMessage() );
        }
      } ) ) {
      ISourceFileScope source = (ISourceFileScope)input;
      assertEquals( "gcc_12-64", source.getBuildData().getCompilerID() );
      commands.add( Arrays.asList( source.getBuildData().getBuildCommand() ).toString() );
    }
    // The remaining options keep their order. Each file is preceded by the language option
    // matching its extension: .c gives --cpptest_c_file and .cpp gives --cpptest_cpp_file.
    assertEquals( Arrays.asList( "[gcc, -DVERSION=2, -I, inc, --cpptest_c_file, a.c]",
      "[gcc, -DVERSION=2, -I, inc, --cpptest_cpp_file, b.cpp]" ), commands );
  }
}
