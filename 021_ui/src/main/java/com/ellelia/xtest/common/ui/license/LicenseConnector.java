/*
 * Answers license questions for the UI by querying the modules from ULicense. isLicenseValid runs
 * its check through AsyncCallHandler with the caller's async parameters. activateLicense activates
 * only the not-configured modules. canBeActivated checks module statuses one by one.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.ui.actions.ULicense;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseStatusResult;

import java.util.List;

public class LicenseConnector {    
  /**
   * The result is true when the configured-modules filter returns a non-empty list.
   */
  public AsyncBoolResult isLicenseValid(AsyncParams<Boolean> asyncParams) {
    
    ICallable<Boolean> callable = new ICallable<Boolean>(){
      public Boolean call() throws Exception {
        LicenseModule[] licenseModules = ULicense.getAllModules();
        // check if at least one is configured
        return UCollection.isNonEmpty(ULicense.filterModules(licenseModules, ULicense.CONFIGURED_MODULES));
      }       
    };
    
    AsyncCallHandler<Boolean> handler = new AsyncCallHandler<Boolean>(callable, asyncParams);
    return new AsyncBoolResult(handler.invoke());
  }

  public void activateLicense(AsyncParams<Boolean> asyncParams) {
    LicenseModule[] allModules = ULicense.getAllModules();
    
    // Modules that are already configured are left out, so only the remaining modules are
    // activated.
    List<LicenseModule> notConfiguredModules = ULicense.filterModules(allModules, ULicense.NOT_CONFIGURED_MODULES);
    ULicense.activateLicenses(notConfiguredModules, true, asyncParams);
  }
  
  /**
   * The first module whose status lookup has completed decides the answer, which is true only for
   * NOT_ACTIVE. Modules still pending are skipped, and the answer is false when no module has
   * completed or there are no modules.
   */
  public boolean canBeActivated() {
    for (LicenseModule module : ULicense.getAllModules()) {
      LicenseStatusResult status = module.getLicenseStatus(AsyncParams.<LicenseStatus>defaultAsynch());      
      if(status.isCompleted()) { 
        if(status.getStatus() == LicenseStatus.NOT_ACTIVE) 
          return true;
        else
          return false;
      } 
    }
    return false;
  }
}
