package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Services implementing this interface should not be able to run without valid license.
 */
public interface IParasoftLicensedService extends IParasoftService {

  /**
   * Indicates whether service can run following license tools.
   * 
   * @param context context with all required data
   * @return true if service can by run, otherwise false
   */
  boolean isLicenseEnabled( IParasoftServiceContext context );

}
