/*
 * Exposes shared suppressions as an ISuppressionsService of type "shared", backed by a
 * ShareSuppressionsManager that the constructor builds once over the suppressions.xml storage file
 * name. Lookups go through getSuppression, which first checks the "Team-Share-Access" license
 * feature. It then asks the manager whether the violation can be suppressed at all, and only then
 * asks for the first suppression. The same manager is handed out by getManager, so callers
 * suppress and unsuppress through the instance that serves lookups.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;
import com.ellelia.xtest.suppressions.internal.AbstractSuppressionsManager;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;
import com.ellelia.xtest.suppressions.internal.share.ShareSuppressionsManager;

/**
 * Provide access to shared suppressions stored on the shared storage
 */
public class Share9xSuppressionsService
                                      implements
                                        ISuppressionsService,
                                        IParasoftLicensedService{

  /**
   * Delegates to the two-argument constructor with no path context manager.
   */
  public Share9xSuppressionsService( final IParasoftServiceContext context ){
    this( context, null );
  }

  public Share9xSuppressionsService( final IParasoftServiceContext context,
                                     final IPathContextManager pathContextManager ){
    _context = context;
    _manager = createSuppressionsManager( ISuppressionsConsts.SUPPRESSIONS_FILE_NAME,
                                          context, pathContextManager );
  }

  @Override
  public String getType(){
    return "shared"; //$NON-NLS-1$
  }

  @Override
  public ISuppression getSuppression( final IViolation violation ) throws SuppressionsException{
    // The finally block below stops the meter whether the manager calls return normally or throw
    // SuppressionsException.
    final PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(),
                                                                  "ShareSuppressionsProvider.getSuppression" ); //$NON-NLS-1$
    meter.start();

    // An unlicensed lookup returns null, the same value a caller gets when the manager cannot
    // suppress the violation.
    if( !isLicenseEnabled( _context ) ){
      return null;
    }

    try{
      // Violations the manager rejects, by type or context, are skipped before any stored
      // suppression is looked up.
      if( !_manager.canSuppress( violation ) ){
        return null;
      }

      return _manager.getFirstSuppression( violation );
    }finally{
      meter.stop();
    }
  }

  @Override
  public boolean isLicenseEnabled( final IParasoftServiceContext context ){
    final ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    // A missing license service counts as disabled, as does a license service that reports the
    // "Team-Share-Access" feature as disabled.
    if( licenseService != null && licenseService.isEnabled( "Team-Share-Access" ) ){ //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * Returns the same manager instance that getSuppression uses.
   */
  public ISuppressionsManager getManager(){
    return _manager;
  }

  /**
   * The argument order differs from the constructor's: storage file name, then the path context
   * manager, then the service context.
   */
  private static AbstractSuppressionsManager createSuppressionsManager( final String sStorageFileName,
                                                                        final IParasoftServiceContext context,
                                                                        final IPathContextManager pathContextManager )
  {
    return new ShareSuppressionsManager( sStorageFileName, pathContextManager, context );
  }

  private final ISuppressionsManager _manager;
  private final IParasoftServiceContext _context;

}
