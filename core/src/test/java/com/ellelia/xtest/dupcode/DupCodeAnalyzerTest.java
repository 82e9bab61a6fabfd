package com.ellelia.xtest.dupcode;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.dupcode.UEdgTokens;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The duplicate code job: the pre-analyzer collects the tokens of all inputs through the parser of
 * the C/C++ duplicate code service (registered by its component descriptor), which reads the token
 * files of the engine; then the analyzer runs the enabled rules on them. DUPC reports a statement
 * that two files share.
 */
public class DupCodeAnalyzerTest {

  /**
   * The rule ID is also the configuration key that enables the rule, and the prefix of its
   * "-minTokens" setting.
   */
  private static final String RULE_ID = "CDD-DUPC";

  private static final String BLOCK = "  while (n > 0) { n--; put(n); }";

  /** The tokens of BLOCK: a statement (logical scope) that ends with a compound statement. */
  private static final String BLOCK_TOKENS = "T|c=3:s_D=1|while\nT|c=9|(\nI|c=10|n\nT|c=12|>\nT|c=14:ic=1|0\nT|c=15|)\n"
    + "T|c=17:s_E=1|{\nI|c=19|n\nT|c=20|--\nT|c=22|;\nI|c=24|put\nT|c=27|(\nI|c=28|n\nT|c=29|)\nT|c=30|;\n"
    + "T|c=32:e_E=1:e_D=1|}\n";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    // Each OSGI-INF resource sits in a bundle directory, and the parent of that directory is a
    // plugin directory. The linked set keeps class path order and drops repeated plugin
    // directories.
    Set<File> pluginDirs = new LinkedHashSet<File>();
    final Set<String> bundles = new HashSet<String>();
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      File bundle = new File( url.toURI() ).getParentFile();
      pluginDirs.add( bundle.getParentFile() );
      bundles.add( bundle.getName() );
    }
    // the bundles on the class path only, not a jar built from them beside them
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "bundles" ),
      sBundle -> bundles.contains( sBundle ) );
    // The simulator is made the global provider, which is what ServiceUtil.getServices in runJob
    // reads.
    ServiceUtil.setServicesProvider( _services );
    _services.install();
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void findsBlockSharedByTwoFiles() throws Exception {
    IResultsServiceContext context = context( true );
    File a = write( "a.c", "void f(int n)\n{\n" + BLOCK + "\n}\n" );
    writeTokens( context, a, "SL||1\nT|c=1|void\nI|c=6|f\nT|c=7|(\nT|c=8|int\nI|c=12|n\nT|c=13|)\n"
      + "SL||2\nT|c=1:s_C=1:s_E=1|{\nSL||3\n" + BLOCK_TOKENS + "SL||4\nT|c=1:e_C=1:e_E=1|}\n" );
    File b = write( "b.c", "void g(int n)\n{\n  n = n * 2;\n" + BLOCK + "\n}\n" );
    writeTokens( context, b, "SL||1\nT|c=1|void\nI|c=6|g\nT|c=7|(\nT|c=8|int\nI|c=12|n\nT|c=13|)\n"
      + "SL||2\nT|c=1:s_C=1:s_E=1|{\nSL||3\nI|c=3|n\nT|c=5|=\nI|c=7|n\nT|c=9|*\nT|c=11:ic=1|2\nT|c=12|;\n"
      + "SL||4\n" + BLOCK_TOKENS + "SL||5\nT|c=1:e_C=1:e_E=1|}\n" );

    List<IResult> results = runJob( context, a, b );

    List<IDupCodeViolation> violations = new ArrayList<IDupCodeViolation>();
    for( IResult result : results ) {
      if( result instanceof IDupCodeViolation ) {
        violations.add( (IDupCodeViolation)result );
      }
    }
    assertEquals( 1, violations.size() );
    IDupCodeViolation violation = violations.get( 0 );
    assertEquals( RULE_ID, ((IRuleViolation)violation).getRuleId() );
    assertEquals( "Duplicated code: " + BLOCK.trim(), violation.getMessage() );
    IPathElement[] elements = violation.getPathElements();
    assertEquals( 2, elements.length );
    assertLocation( elements[0], a, 3, 3 );
    assertLocation( elements[1], b, 4, 4 );
  }

  @Test
  public void noRuleEnabledMeansNoResults() throws Exception {
    File a = write( "a.c", BLOCK + "\n" );
    File b = write( "b.c", BLOCK + "\n" );

    // No token files are written here; with the rule disabled the job must return no results at
    // all.
    assertEquals( Collections.emptyList(), runJob( context( false ), a, b ) );
  }

  @Test
  public void readsTokensOfFileWithIdZero() throws Exception {
    File a = write( "a.c", BLOCK + "\n" );
    // Both the F entry and the SF line use ID 0, and that file must be read like any other. 16 is
    // the token count of BLOCK.
    File tokens = write( "a.tokens", "HEADER|version=1|tokens\nF|id=0|" + a.getAbsolutePath() + "\nSF||0\nSL||1\n" + BLOCK_TOKENS );

    assertEquals( 16, UEdgTokens.readTokens( tokens ).get( a.getAbsolutePath() ).size() );
  }

  private List<IResult> runJob( IResultsServiceContext context, File... files ) {
    List<ITestableInput> inputs = new ArrayList<ITestableInput>();
    for( File file : files ) {
      inputs.add( new FileTestableInput( file ) );
    }
    IAnalyzerService preAnalyzer = null;
    IAnalyzerService analyzer = null;
    for( IAnalyzerService service : ServiceUtil.getServices( IAnalyzerService.class, context ) ) {
      if( service instanceof IDupCodePreAnalyzer ) {
        preAnalyzer = service;
      } else if( service instanceof DupCodeAnalyzer ) {
        analyzer = service;
      }
    }
    // The pre-analyzer's results are drained and thrown away. It has to run first, because the
    // analyzer works on the tokens it collected.
    for( Iterator<IResult> it = preAnalyzer.attachAnalyzer( inputs, context, null ).iterator(); it.hasNext(); ) {
      it.next();
    }
    List<IResult> results = new ArrayList<IResult>();
    for( IResult result : analyzer.attachAnalyzer( inputs, context, null ) ) {
      results.add( result );
    }
    return results;
  }

  private static void assertLocation( IPathElement element, File file, int iStartLine, int iEndLine ) {
    assertEquals( file, ((IFileTestableInput)element.getLocation().getTestableInput()).getFileLocation() );
    assertEquals( iStartLine, element.getLocation().getSourceRange().getStartLine() );
    assertEquals( iEndLine, element.getLocation().getSourceRange().getEndLine() );
  }

  private File write( String sName, String sContent ) throws Exception {
    File file = new File( _tmp.getRoot(), sName );
    Files.write( file.toPath(), sContent.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  /** The token file of the engine for the given source file, with the given token lines. */
  private static void writeTokens( IResultsServiceContext context, File source, String sTokens ) throws Exception {
    // The token file's place depends on the context's storage directory, so the same context must
    // be passed to runJob.
    File tokens = UEdgTokens.getTokensDataFile( new FileTestableInput( source ), context );
    // The file is declared with ID 1, and SF||1 selects it for the token lines that follow.
    String sContent = "HEADER|version=1|tokens\nF|id=1|" + source.getAbsolutePath() + "\nSF||1\n" + sTokens;
    Files.write( tokens.toPath(), sContent.getBytes( StandardCharsets.UTF_8 ) );
  }

  private IResultsServiceContext context( boolean bRuleEnabled ) throws Exception {
    final Properties prefs = new Properties();
    // The folder name is fixed and newFolder fails on an existing folder, so context may be called
    // only once per test.
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    final Properties config = new Properties();
    config.setProperty( RULE_ID, String.valueOf( bRuleEnabled ) );
    // BLOCK has 16 tokens, which is at or above this minimum of 10.
    config.setProperty( RULE_ID + "-minTokens", "10" );
    final ITestConfiguration testConfiguration = new ITestConfiguration() {

      @Override
      public String getConfigurationUrl() {
        return "user://Duplicates";
      }

      @Override
      public String getName() {
        return "Duplicates";
      }

      @Override
      public String[] getPath() {
        return new String[0];
      }

      @Override
      public Properties getProperties() {
        return config;
      }

      @Override
      public boolean isCompatibleConfig() {
        return true;
      }
    };
    return new IResultsServiceContext() {

      @Override
      public Properties getPreferences() {
        return prefs;
      }

      @Override
      public ITestConfiguration getTestConfiguration() {
        return testConfiguration;
      }

      @Override
      public void reportSetupResult( ISetupResult result ) {
        throw new AssertionError( result.getMessage() );
      }
    };
  }
}
