/*
 * Runtime exception raised during simulation that keeps the context active at the time and prints
 * that context instead of the usual exception text when verbose debug logging is on.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;

public class SimulationRuntimeException extends ParasoftRuntimeException {

  private static final long serialVersionUID = -253469481286441970L;

  private final ISimulationContext _context;

  public SimulationRuntimeException( String message,
                                     ISimulationContext context,
                                     Throwable cause ) {
    super( message, cause );
    _context = context;
  }

  @Override
  public String toString() {
    // With verbose debug logging the context's text is returned, so a null context would throw
    // here. Otherwise only the fixed class name is printed, without the message.
    return FALoggingOptions.INSTANCE.isDebugVerboseLogging() ? _context.toString()
                                                             : "SimulationRuntimeException"; //$NON-NLS-1$
  }

}
