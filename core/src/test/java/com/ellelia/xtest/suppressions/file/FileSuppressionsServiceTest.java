package com.ellelia.xtest.suppressions.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSuppressionsServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void recordsOfTheSuppressionFileBesideTheSourceAreMatchedToViolations() throws Exception {
    File dir = _tmp.newFolder( "src" );
    File source = write( new File( dir, "main.c" ), "int a;\nint b;\nint c;\n" );
    write( new File( dir, "team.suppress" ),
      "suppression-begin\nfile: main.c\nline: 2\nrule-id: RULE-1\nreason: known\nauthor: dev\ndate: 2024-01-02\nsuppression-end\n\n"
        + "suppression-begin\nfile: main.c\nrule-id: RULE-3\nsuppression-end\n\n"
        // malformed: no file attribute, the record is skipped
        + "suppression-begin\nrule-id: RULE-2\nsuppression-end\n" );
    Properties prefs = new Properties();
    // ${file_loc} stands for the source's folder, so the team.suppress beside main.c is read.
    prefs.setProperty( "suppression.infile.location", "${file_loc}/team.suppress" );
    IParasoftServiceContext context = () -> prefs;
    ISuppressionsService service = new FileSuppressionsServiceFactory().getService( context );

    // The reason and user come from the record's reason and author attributes.
    ISuppression suppression = service.getSuppression( violation( source, "RULE-1", 2 ) );
    assertNotNull( suppression );
    assertEquals( "known", suppression.getReason() );
    assertEquals( "dev", suppression.getUser() );
    assertEquals( ISuppression.IN_FILE_SUPPRESSION_TYPE, suppression.getType() );
    // The rule matches but the line does not, so there is no suppression.
    assertNull( service.getSuppression( violation( source, "RULE-1", 3 ) ) );
    assertNotNull( service.getSuppression( violation( source, "RULE-3", 1 ) ) );
    // RULE-2's record has no file attribute and was skipped, so nothing suppresses it.
    assertNull( service.getSuppression( violation( source, "RULE-2", 1 ) ) );
  }

  private static File write( File file, String sText ) throws Exception {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  /**
   * Builds a violation on the given file and line. The other members are fixed values that play no
   * part in matching.
   */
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
