package com.ellelia.xtest.common.license;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.ILicenseService.LicenseUsageEvent;

/**
 * Suspends the license auto release timer while a long activity (e.g. an analysis) runs and
 * restores it afterwards.
 */
public class LicenseAutoReleaseSemaphore {

  private final IParasoftServiceContext _context;

  public LicenseAutoReleaseSemaphore( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * Pair each call with restoreAutoReleaseTimer, for example in a finally block. This class keeps
   * no count of its own.
   */
  public void suspendAutoReleaseTimer() {
    notifyUsage( LicenseUsageEvent.SUSPEND );
  }

  public void restoreAutoReleaseTimer() {
    notifyUsage( LicenseUsageEvent.RESTORE );
  }

  private void notifyUsage( LicenseUsageEvent event ) {
    ILicenseService licenseService = ServiceUtil.getLicenseService( _context );
    // Without a license service, suspend and restore do nothing.
    if( licenseService != null ) {
      licenseService.notifyUsage( event );
    }
  }
}
