/*
 * Passes the context to ServiceUtil to look up the license service. URuleLicense treats a null
 * result as meaning no feature is licensed.
 */
package com.ellelia.xtest.cpp.util.license;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

public class ULicense {

  private ULicense(){
    //deny instance creation
  }

  public static ILicenseService getLicenseService( IParasoftServiceContext context ) {
    return ServiceUtil.getLicenseService(context);
  }
}
