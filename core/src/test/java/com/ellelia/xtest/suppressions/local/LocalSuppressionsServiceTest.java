package com.ellelia.xtest.suppressions.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalSuppressionsServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /**
   * Each call gives a new, empty Properties, so the services see no settings at all.
   */
  private final IParasoftServiceContext _context = () -> new Properties();
  private File _storageDir;
  private LocationUtil.ProjectFileTestableInput _input;

  @Before
  public void setUp() throws Exception {
    _storageDir = _tmp.newFolder( "suppressions" );
    File project = _tmp.newFolder( "demo" );
    File source = new File( project, "main.c" );
    Files.write( source.toPath(), "int main() {\n  return 0;\n}\n".getBytes( StandardCharsets.UTF_8 ) );
    _input = new LocationUtil.ProjectFileTestableInput( source, "demo", "demo", project.getAbsolutePath(), "main.c" );
  }

  @Test
  public void suppressionsStoredInTheFolderAreMatchedToViolations() throws Exception {
    IViolation first = violation( "RULE-1", "first finding", 1 );
    IViolation other = violation( "RULE-2", "other finding", 2 );
    // The test takes a null error message as a successful suppress.
    assertNull( new LocalSuppressionsService( _storageDir, _context ).suppress( Arrays.asList( first ), "accepted risk", EmptyProgressMonitor.getInstance() ).getErrorMessage() );

    // a fresh service reads what the first one stored
    LocalSuppressionsService service = new LocalSuppressionsService( _storageDir, _context );
    // This is an equal but new violation, so the stored suppression must match by rule, message
    // and location, not by object identity.
    ISuppression suppression = service.getSuppression( violation( "RULE-1", "first finding", 1 ) );
    assertNotNull( suppression );
    assertEquals( "accepted risk", suppression.getReason() );
    assertEquals( "local", service.getType() );
    // It differs in rule, message and line, so nothing stored matches it.
    assertNull( service.getSuppression( other ) );

    service.unsuppress( Arrays.asList( first ), EmptyProgressMonitor.getInstance() );
    // A fresh service must also miss it, so the removal has to reach the storage folder.
    assertNull( new LocalSuppressionsService( _storageDir, _context ).getSuppression( first ) );
  }

  @Test
  public void aMalformedSuppressionsFileSuppressesNothing() throws Exception {
    IViolation first = violation( "RULE-1", "first finding", 1 );
    new LocalSuppressionsService( _storageDir, _context ).suppress( Arrays.asList( first ), "accepted risk", EmptyProgressMonitor.getInstance() );
    // Suppressions are expected as files under storageDir/data, and at least one must exist after
    // suppress.
    File[] dataFiles = new File( _storageDir, "data" ).listFiles();
    assertTrue( dataFiles != null && dataFiles.length > 0 );
    for( File data : dataFiles ) {
      // Every data file becomes truncated XML; reading it must give no suppression rather than
      // throw.
      Files.write( data.toPath(), "<Suppressions><Suppression".getBytes( StandardCharsets.UTF_8 ) );
    }
    assertNull( new LocalSuppressionsService( _storageDir, _context ).getSuppression( first ) );
  }

  @Test
  public void aFunctionalTestSuppressionIsReadBackForItsTest() throws Exception {
    new LocalSuppressionsService( _storageDir, _context ).suppress( Arrays.asList( functionalViolation( "T1" ) ),
      "flaky", EmptyProgressMonitor.getInstance() );
    LocalSuppressionsService service = new LocalSuppressionsService( _storageDir, _context );
    assertEquals( "flaky", service.getSuppression( functionalViolation( "T1" ) ).getReason() );
    // T2 differs from T1 only in test id, so the id must take part in matching.
    assertNull( service.getSuppression( functionalViolation( "T2" ) ) );
  }

  private IViolation functionalViolation( String sTestId ) {
    ResultLocation location = new ResultLocation( _input, 1 );
    // The proxy answers only test id, message and location; other boolean methods give false and
    // the rest null. Equality is by identity, so two proxies for the same id are never equal.
    return (IViolation)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { IFunctionalTestViolation.class },
      ( proxy, method, args ) -> {
        switch( method.getName() ) {
          case "getTestId":
            return sTestId;
          case "getMessage":
            return "test failed";
          case "getResultLocation":
            return location;
          case "hashCode":
            return System.identityHashCode( proxy );
          case "equals":
            return proxy == args[0];
          default:
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
      } );
  }

  /**
   * Each call builds a new object, so lookups use violations that are equal in content but are not
   * the stored ones.
   */
  private IViolation violation( String sRuleId, String sMessage, int line ) {
    return new AbstractRuleViolation( sRuleId, sMessage, new ResultLocation( _input, line ) ) {
      public String getLanguageId() {
        return "c";
      }
      public String getNamespace() {
        return "test";
      }
      public String getAnalyzerId() {
        return "test.analyzer";
      }
    };
  }
}
