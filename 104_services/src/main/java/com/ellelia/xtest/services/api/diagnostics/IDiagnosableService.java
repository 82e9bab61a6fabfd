package com.ellelia.xtest.services.api.diagnostics;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * Implemented by {@link com.ellelia.xtest.services.api.IParasoftService}s in order
 * to report their diagnostic data.
 * <p>Clients of the service should check whether diagnostics are enabled
 * via the {@link ServiceDiagnosticCollector#isEnabled()}
 * method to avoid any unnecessary computation.
 * @see ServiceDiagnosticCollector
 */
public interface IDiagnosableService extends IParasoftService
{


  /**
   * Used to call {@link #getDiagnosticInfo(IParasoftServiceContext, VerbosityLevel)} with an appropriate level
   */
  public enum VerbosityLevel
  {
    /**
     * Ordered from least to most detail; the collector always asks for High, so Low and Normal are
     * only reached by other callers.
     */
    Low,
    Normal,
    High
  }

  /**
   * Returns the local properties this instance was initiated with.
   *
   * @param ctx the context of the service
   * @return the local properties
   */
  Properties getServiceSettings(IParasoftServiceContext ctx);

  /**
   * Returns a multi-line string with diagnostic information about the specified
   * service.
   * 
   * @param context whose diagnostic information to return
   * @param verbosityLevel the desired verbosity level 
   */
  String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel verbosityLevel );


}
