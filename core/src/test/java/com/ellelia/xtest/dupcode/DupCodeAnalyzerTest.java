package com.ellelia.xtest.dupcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.iterators.FilesGroupingIterator;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.dupcode.api.DupCodeToken;
import com.ellelia.xtest.dupcode.api.EndOfFileToken;
import com.ellelia.xtest.dupcode.api.IDupCodeImpl;
import com.ellelia.xtest.dupcode.api.IDupCodeParser;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeService;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenHandler;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The duplicate code job: the pre-analyzer collects the tokens of all inputs through the parser of
 * the registered language service, then the analyzer runs the enabled rules on them. The language
 * service here splits files into words and has one rule reporting runs of at least 8 equal words.
 */
public class DupCodeAnalyzerTest {

  private static final String RULE_ID = "TXT-DUP";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  @Before
  public void setUp() {
    _services.install();
    _services.registerService( IAnalyzerService.class, new DupCodeAnalyzer() );
    _services.registerService( IAnalyzerService.Factory.class, new DupCodePreAnalyzerFactory() );
    _services.registerService( IDupCodeService.class, new WordsDupCodeService() );
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void findsBlockSharedByTwoFiles() throws Exception {
    String sBlock = "for ( i = 0 ; i < n ; i ++ )\n  sum += data [ i ] ;\n";
    File a = write( "a.txt", "int first ( ) {\n" + sBlock + "return sum ; }\n" );
    File b = write( "b.txt", "void second ( int k ) {\nk = k * 2 ;\n" + sBlock + "}\n" );
    File c = write( "c.txt", "while ( x > 0 ) {\nx = x / 3 ;\nprint ( x ) ;\n}\n" );

    List<IResult> results = runJob( context( true ), a, b, c );

    List<IDupCodeViolation> violations = new ArrayList<IDupCodeViolation>();
    for( IResult result : results ) {
      if( result instanceof IDupCodeViolation ) {
        violations.add( (IDupCodeViolation)result );
      }
    }
    assertEquals( 1, violations.size() );
    IDupCodeViolation violation = violations.get( 0 );
    assertEquals( RULE_ID, ((IRuleViolation)violation).getRuleId() );
    assertTrue( violation.getMessage(), violation.getMessage().startsWith( "Duplicated words: for ( i = 0" ) );
    IPathElement[] elements = violation.getPathElements();
    assertEquals( 2, elements.length );
    assertLocation( elements[0], a, 2, 3 );
    assertLocation( elements[1], b, 3, 4 );
  }

  @Test
  public void noRuleEnabledMeansNoResults() throws Exception {
    File a = write( "a.txt", "x = x + 1 ; y = y + 1 ; z = z + 1 ;\n" );
    File b = write( "b.txt", "x = x + 1 ; y = y + 1 ; z = z + 1 ;\n" );

    assertEquals( Collections.emptyList(), runJob( context( false ), a, b ) );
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

  private IResultsServiceContext context( boolean bRuleEnabled ) throws Exception {
    final Properties prefs = new Properties();
    prefs.setProperty( "local.storage.dir", _tmp.newFolder( "storage" ).getAbsolutePath() );
    final Properties config = new Properties();
    config.setProperty( RULE_ID, String.valueOf( bRuleEnabled ) );
    final ITestConfiguration testConfiguration = new ITestConfiguration() {

      @Override
      public String getConfigurationUrl() {
        return "user://Words";
      }

      @Override
      public String getName() {
        return "Words";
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

  /** Language service of whitespace separated words, each line of a file on its own line. */
  private static final class WordsDupCodeService implements IDupCodeService, IDupCodeService.IParserProvider {

    @Override
    public String getAnalyzerId() {
      return "com.ellelia.xtest.dupcode.detector";
    }

    @Override
    public List<IParserProvider> getEnabledParserProviders( IParasoftServiceContext context ) {
      return Collections.<IParserProvider>singletonList( this );
    }

    @Override
    public IDupCodeParser getParser() {
      return new IDupCodeParser() {

        @Override
        public void parse( ITokenCollector collector, List<IFileTestableInput> inputs ) {
          for( IFileTestableInput input : inputs ) {
            TestableInputKey key = new TestableInputKey( input );
            try {
              List<String> lines = Files.readAllLines( input.getFileLocation().toPath() );
              for( int iLine = 0; iLine < lines.size(); iLine++ ) {
                String sLine = lines.get( iLine );
                int iEnd = 0;
                for( String sWord : sLine.trim().split( "\\s+" ) ) {
                  int iStart = sLine.indexOf( sWord, iEnd );
                  iEnd = iStart + sWord.length();
                  collector.addToken( new DupCodeToken( key, new SourceRange( iLine + 1, iStart, iLine + 1, iEnd ), sWord ), null );
                }
              }
            } catch( Exception e ) {
              throw new IllegalStateException( e );
            }
            collector.addToken( new EndOfFileToken( key ), null );
          }
        }

        @Override
        public Iterator<List<ITestableInput>> getGroupingIterator( Iterator<ITestableInput> allInputs ) {
          return new FilesGroupingIterator( allInputs, 2 );
        }

        @Override
        public void cleanUp() {
        }
      };
    }

    @Override
    public List<IDupCodeRule> getRules() {
      return Collections.<IDupCodeRule>singletonList( new IDupCodeRule() {

        @Override
        public String getId() {
          return RULE_ID;
        }

        @Override
        public String getLanguageId() {
          return "txt";
        }

        @Override
        public IDupCodeTokenHandler getTokenHandler() {
          return null;
        }

        @Override
        public List<IDupCodeImpl> getImplementations( IParasoftServiceContext context, ITokenProvider tokens ) {
          return Collections.<IDupCodeImpl>singletonList( new WordRuns( tokens ) );
        }

        @Override
        public IDupCodeViolation[] filterViolations( IDupCodeViolation[] violations ) {
          return violations;
        }
      } );
    }
  }

  /** Runs of at least 8 equal words, within a file or across files. */
  private static final class WordRuns implements IGroupDupCodeImpl {

    private final ITokenProvider _tokens;

    WordRuns( ITokenProvider tokens ) {
      _tokens = tokens;
    }

    @Override
    public boolean isValidDuplication( long lightToken, int iIndex ) {
      return true;
    }

    @Override
    public int getLookupID( long lightToken ) {
      return LightTokenUtil.getLookupId( lightToken );
    }

    @Override
    public Map<String, List<Integer>> splitTokenIndices( List<Integer> indices ) {
      return null;
    }

    @Override
    public int getMinDuplicatedTokens() {
      return 8;
    }

    @Override
    public boolean considerDuplicate( long lightToken ) {
      return true;
    }

    @Override
    public int countDuplicateTokens( IDupCodeToken a, IDupCodeToken b ) {
      int count = 0;
      while( b.getIndex() + count < _tokens.size() ) {
        long light1 = _tokens.getLightToken( a.getIndex() + count );
        long light2 = _tokens.getLightToken( b.getIndex() + count );
        if( light1 != light2 || FlagsUtil.LightTokenFlags.isFlagSet( light1, FlagsUtil.LightTokenFlags.END_OF_FILE ) ) {
          break;
        }
        count++;
      }
      return count;
    }

    @Override
    public boolean acceptMatch( IDupCodeToken a, IDupCodeToken b, int iDupes, int iMin ) {
      return iDupes >= iMin;
    }

    @Override
    public String getViolationMessage( String sText, IDupCodeToken origin, IDupCodeToken other ) {
      return "Duplicated words: " + sText.replace( '\n', ' ' );
    }

    @Override
    public String getChildViolationMessage( IDupCodeToken parent, IDupCodeToken node ) {
      return "Duplicate in " + parent.getInputKey() + " line " + parent.getPosition().getStartLine();
    }
  }
}
