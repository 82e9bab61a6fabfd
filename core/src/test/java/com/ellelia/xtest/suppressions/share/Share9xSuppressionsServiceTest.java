package com.ellelia.xtest.suppressions.share;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.results.api.AbstractRuleViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class Share9xSuppressionsServiceTest {

  @Test
  public void withoutTheTeamShareLicenceNoSharedSuppressionIsReported() throws Exception {
    // With empty properties no licence setting is present, and the test expects the licence check
    // to fail.
    IParasoftServiceContext context = () -> new Properties();
    Share9xSuppressionsService service = new Share9xSuppressionsService( context );
    assertFalse( service.isLicenseEnabled( context ) );
    // With the licence off, getSuppression must give null; main.c is a relative path and is never
    // created.
    assertNull( service.getSuppression( new AbstractRuleViolation( "RULE-1", "finding",
      new ResultLocation( new FileTestableInput( new File( "main.c" ) ), 1 ) ) {
      public String getLanguageId() {
        return "c";
      }
      public String getNamespace() {
        return "test";
      }
      public String getAnalyzerId() {
        return "test.analyzer";
      }
    } ) );
  }
}
