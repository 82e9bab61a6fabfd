package com.ellelia.xtest.scope.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.InputStream;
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

public class ScopeAnalyzerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _simulator;

  /**
   * Each test gets a fresh simulator, which is uninstalled after it.
   */
  @Before
  public void setUp() throws Exception {
    // the bundles' own component descriptors register the scope and authorship services
    File bundleInf = new File( _tmp.newFolder( "plugins", "scope" ), "OSGI-INF" );
    bundleInf.mkdirs();
    // These six descriptors are the only ones placed in the plugins directory the simulator reads.
    for( String sName : new String[] { "scope.ScopeAnalyzer", "scope.ScopePathsFilter", "scope.ScopeFilesFilter",
      "authorship.AuthorshipServiceFactory", "authorship.LocalUserAuthorshipComputerFactory",
      "authorship.AuthorshipPreferencesFactory" } ) {
      // A missing resource yields null, which makes Files.copy throw and fails the setup.
      try( InputStream in = getClass().getClassLoader().getResourceAsStream( "OSGI-INF/com.ellelia.xtest." + sName + ".xml" ) ) {
        Files.copy( in, new File( bundleInf, sName + ".xml" ).toPath() );
      }
    }
    _simulator = new OSGiServicesProviderSimulator( new File[] { new File( _tmp.getRoot(), "plugins" ) },
      _tmp.newFolder( "storage" ), null );
    _simulator.install();
  }

  @After
  public void tearDown() {
    _simulator.uninstall();
  }

  @Test
  public void withoutALicenceTheFiltersPassInputsThroughAndTheAnalyzerAcceptsThem() throws Exception {
    File dir = _tmp.newFolder( "src" );
    List<ITestableInput> inputs = new ArrayList<ITestableInput>();
    for( String sName : new String[] { "keep.c", "generated.c" } ) {
      File file = new File( dir, sName );
      Files.write( file.toPath(), "int a;\nint b;\n".getBytes( StandardCharsets.UTF_8 ) );
      inputs.add( new FileTestableInput( file ) );
    }
    Properties prefs = new Properties();
    // This pattern matches generated.c, yet the asserts below show both inputs still pass.
    prefs.setProperty( "scope.path.reject.wildcard", "**/generated.c" );
    Context context = new Context( prefs );

    IScopeFilter paths = filter( "Paths filter" );
    assertTrue( paths.isEnabled( context ) );
    // The filter is enabled by settings but not licensed, so attachFilter returns the very same
    // list unfiltered.
    assertFalse( ((ScopeFilterBase)paths).isLicenseEnabled( context ) );
    assertSame( inputs, paths.attachFilter( inputs, context, EmptyProgressMonitor.getInstance() ) );

    IAnalyzerService analyzer = ServiceUtil.getService( IAnalyzerService.class );
    List<IResult> results = new ArrayList<IResult>();
    for( IResult result : analyzer.attachAnalyzer( inputs, context, EmptyProgressMonitor.getInstance() ) ) {
      results.add( result );
    }
    // The analyzer gives one result per input, and both are accepted, generated.c included.
    assertEquals( 2, results.size() );
    for( IResult result : results ) {
      assertTrue( ((IScopeResult)result).isAccepted() );
    }

    // authorship needs no licence: the local user computer answers
    IAuthorshipService authorship = ServiceUtil.getService( IAuthorshipService.class, context );
    assertNotNull( authorship );
    assertEquals( GeneralPreferences.getDefaultUserName(), authorship.lastAuthor( inputs.get( 0 ) ) );
  }

  private static IScopeFilter filter( String sId ) {
    for( IScopeFilter filter : ServiceUtil.getServices( IScopeFilter.class ) ) {
      if( filter.getId().equals( sId ) ) {
        return filter;
      }
    }
    // An unregistered filter fails the test with its id.
    throw new AssertionError( sId + " not registered" );
  }

  private static final class Context implements IResultsServiceContext {

    private final Properties _prefs;

    Context( Properties prefs ) {
      _prefs = prefs;
    }

    @Override
    public Properties getPreferences() {
      return _prefs;
    }

    @Override
    public ITestConfiguration getTestConfiguration() {
      // A new configuration object is built on each call, and its properties are the same
      // preferences.
      return new ITestConfiguration() {
        public String getConfigurationUrl() {
          return "builtin://Scope";
        }
        public String getName() {
          return "Scope";
        }
        public String[] getPath() {
          return new String[0];
        }
        public Properties getProperties() {
          return _prefs;
        }
        public boolean isCompatibleConfig() {
          return true;
        }
      };
    }

    @Override
    public void reportSetupResult( ISetupResult result ) {
    }
  }
}
