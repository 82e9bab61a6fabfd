/*
 * Answers license definition queries by mapping requirement codes to the features they need. Ten
 * codes require MAIN_FEATURE. Three codes return RequiredFeatures.ALWAYS_ENABLE. Any other code,
 * including null, yields null, and limit queries always yield null. The definition comes from
 * XtestLicense, and getSignature returns the fixed SIGNATURE string unchanged.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.List;

class XtestLicenseDefinitionProvider implements ILicenseDefinitionProvider {
  /**
   * getSignature returns this constant exactly as written.
   */
  private static final String SIGNATURE = "za8wq4ZBQbeh6iQTyuwDTZzGH86hijhT9mMk0W+5onhmxNWEtiTDKnfFvg0+HPJu+8SGNtEJhbb3g0El/w6HbHsbqqwPAbd4RKzbZDz3JmwlRpskgFfOmpCw9w0KhU2SH+PbShP1MRpZYIwpwoMu9zdjXlzxPPjQPbxI629WiMYf50mU9TdY3Y8WToen9F1r2GDu6v41gCi+9UUJh8z3GAOl9QBoqGXvWtgZcZcnk/qMzbQdj9eSaEhbaxfz3FTqhxg55Ncc1ZkH9yiJP4C8Sn3RU29z3le2zgBEKZDoPv6++ur9YJH5AjSzkP87LvEqt0d/OusS4acX4A/heSibuQ==";

  @Override
  public LicenseDefinition getLicenseDefinition() {
    return XtestLicense.createDefinition();
  }

  @Override
  public RequiredFeatures getRequiredFeatures( String sRequirementCode ) {
    if( "Main".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Command-Line-Execution".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Coverage".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Change-Based-Testing".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Automation".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "XML-Report-Generation".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Email-Reports".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    if( "Team-Share-Access".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }
    if( "Team-Share-Edit".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }
    if( "Team-Share-Results-Upload".equals( sRequirementCode ) ) {
      return new RequiredFeatures( XtestLicense.MAIN_FEATURE );
    }

    // These three codes do not depend on MAIN_FEATURE and are reported as always enabled.
    if( "Source-Control".equals( sRequirementCode ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }

    if( "Code-Review".equals( sRequirementCode ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }

    if( "Concerto-Access".equals( sRequirementCode ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }

    // Reaching this line means the code is not one of the thirteen codes listed above.
    return null;
  }

  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit( String sRequirementCode ) {
    return null;
  }

  @Override
  public String getSignature() {
    return SIGNATURE;
  }
}
