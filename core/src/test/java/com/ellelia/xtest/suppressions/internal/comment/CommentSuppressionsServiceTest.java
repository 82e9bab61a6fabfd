package com.ellelia.xtest.suppressions.internal.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentSuppressionsServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void suppressionCommentsInSourcesAreMatchedToViolations() throws Exception {
    // the bundle's own component descriptors register the service and its computer
    File bundleInf = new File( _tmp.newFolder( "plugins", "suppressions" ), "OSGI-INF" );
    bundleInf.mkdirs();
    // The two descriptors must be on the test class path. Copying them into
    // plugins/suppressions/OSGI-INF makes the simulator treat them as one bundle.
    for( String sName : new String[] { "CommentSuppressionsServiceFactory", "CommentSuppressionsComputerFactory" } ) {
      String sResource = "OSGI-INF/com.ellelia.xtest.suppressions." + sName + ".xml";
      try( InputStream in = getClass().getClassLoader().getResourceAsStream( sResource ) ) {
        Files.copy( in, new File( bundleInf, sName + ".xml" ).toPath() );
      }
    }
    OSGiServicesProviderSimulator simulator = new OSGiServicesProviderSimulator(
      new File[] { new File( _tmp.getRoot(), "plugins" ) }, _tmp.newFolder( "storage" ), null );
    // The simulator is uninstalled in finally so its services do not outlive the test.
    simulator.install();
    try {
      File source = new File( _tmp.newFolder( "src" ), "main.c" );
      Files.write( source.toPath(), ( "int a; // line-suppress RULE-1 \"legacy code\"\n"
        + "// next-line-suppress RULE-2\n"
        + "int b;\n"
        + "// begin-suppress ALL\n"
        + "int c;\n"
        + "// end-suppress ALL\n"
        + "int d;\n" ).getBytes( StandardCharsets.UTF_8 ) );
      Properties prefs = new Properties();
      prefs.setProperty( "suppression1.comment", "//" );
      // Only sources ending in "c" or "h" are scanned; main.c qualifies.
      prefs.setProperty( "suppression1.file.ext", "c,h" );
      IParasoftServiceContext context = () -> prefs;

      ICommentSuppressionsService service = null;
      // Several suppression services can be registered; the last comment-based one found is kept.
      for( ISuppressionsService candidate : ServiceUtil.getServices( ISuppressionsService.class, context ) ) {
        if( candidate instanceof ICommentSuppressionsService ) {
          service = (ICommentSuppressionsService)candidate;
        }
      }
      assertNotNull( service );
      ISuppression suppression = service.getSuppression( violation( source, "RULE-1", 1 ) );
      assertNotNull( suppression );
      assertEquals( "legacy code", suppression.getReason() );
      // A line-suppress comment covers only its own line.
      assertNull( service.getSuppression( violation( source, "RULE-1", 3 ) ) );
      assertNotNull( service.getSuppression( violation( source, "RULE-2", 3 ) ) );
      assertNotNull( service.getSuppression( violation( source, "RULE-9", 5 ) ) );
      assertNull( service.getSuppression( violation( source, "RULE-9", 7 ) ) );
    } finally {
      simulator.uninstall();
    }
  }

  private static IViolation violation( File source, String sRuleId, int line ) {
    return new AbstractRuleViolation( sRuleId, "finding", new ResultLocation( new FileTestableInput( source ), line ) ) {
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
