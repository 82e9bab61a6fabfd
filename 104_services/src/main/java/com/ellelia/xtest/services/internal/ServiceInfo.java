package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.ITrustedService;
import com.ellelia.xtest.services.api.SignatureVerifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  The class used to verify service signature.
 */
public final class ServiceInfo {

  /**
   * Results are keyed by implementation class name, so each class is verified once and its outcome
   * reused, pass or fail.
   */
  private static final Map<String, Boolean> SERVICE_STATES = Collections.synchronizedMap( new HashMap<String, Boolean>() );

  /**
   * Hidden constructor
   */
  private ServiceInfo() {}

  /**
   * Verifies service implementation signature.
   * @param serviceImpl  service implementation object
   * @return <code>true</code> if service implementation is correctly signed;
   * otherwise <code>false</code>
   */
  public static synchronized boolean analyze( ITrustedService serviceImpl ) {
    final String sImplName = serviceImpl.getClass().getName();

    final Boolean bState = SERVICE_STATES.get( sImplName );
    if( bState != null ) {
      return bState.booleanValue();
    }

    boolean bVerified = false;

    final SignatureVerifier verifier = new SignatureVerifier();
    try {
      bVerified = verifier.verifyService( serviceImpl );
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }

    return cached( bVerified, sImplName );
  }

  /**
   * Caches the verification result and returns it.
   */
  private static boolean cached( boolean bResult, String sServiceId ) {
    SERVICE_STATES.put( sServiceId, bResult );
    return bResult;
  }
}
