/*
 * Supplies the product's license definition and maps requirement codes to required features. Most
 * listed codes need the main feature, two listed codes are always enabled, and any other code is
 * not covered, leaving it to other providers. No limits are defined, so limit queries get nothing
 * from this provider.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.List;

/**
 * Implementation of {@link ILicenseDefinitionProvider}.
 *
 */
class XtestLicenseDefinitionProvider implements ILicenseDefinitionProvider {

  @Override
  public LicenseDefinition getLicenseDefinition() {
    // A new definition is created on every call.
    return XtestLicense.createDefinition();
  }

  @Override
  public RequiredFeatures getRequiredFeatures( String sRequirementCode ) {
    // Codes are matched case-sensitively with equals, and a null code falls through to null; each
    // matched code gets a new RequiredFeatures holding only the main feature.
    if ("Main".equals(sRequirementCode)) {
      // General Requirements
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Command-Line-Execution".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Email-Reports".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("XML-Report-Generation".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Source-Control".equals(sRequirementCode)) {
      // Always enabled, so LicenseService answers true without consulting any module.
      return RequiredFeatures.ALWAYS_ENABLE;
    }

    //  Centralized Management, Reporting and Share
    else if ("Code-Review".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Team-Share-Access".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Team-Share-Edit".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Team-Share-Results-Upload".equals(sRequirementCode)) {
      return new RequiredFeatures(XtestLicense.MAIN_FEATURE);
    }
    else if ("Concerto-Access".equals(sRequirementCode)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else {
      // Null tells LicenseService that this provider does not cover the code, so the result comes
      // from other providers or is false.
      return null;
    }
  }

  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit( String sRequirementCode ) {
    // This provider defines no limit features for any requirement code.
    return null;
  }

  @Override
  public String getSignature() {
    // Returns the fixed signature string declared below.
    return SIGNATURE;
  }

  // LICENSE SIGNATURE --------------------------------------------------------

  private static final String SIGNATURE =
    "za8wq4ZBQbeh6iQTyuwDTZzGH86hijhT9mMk0W+5onhmxNWEtiTDKnfFvg0+HPJu+8SGNt" +
      "EJhbb3g0El/w6HbHsbqqwPAbd4RKzbZDz3JmwlRpskgFfOmpCw9w0KhU2SH+PbShP1MRpZ" +
      "YIwpwoMu9zdjXlzxPPjQPbxI629WiMYf50mU9TdY3Y8WToen9F1r2GDu6v41gCi+9UUJh8" +
      "z3GAOl9QBoqGXvWtgZcZcnk/qMzbQdj9eSaEhbaxfz3FTqhxg55Ncc1ZkH9yiJP4C8Sn3R" +
      "U29z3le2zgBEKZDoPv6++ur9YJH5AjSzkP87LvEqt0d/OusS4acX4A/heSibuQ==";

}
