package com.ellelia.jtest.controller.api.configuration;

import com.ellelia.jtest.controller.api.exceptions.ExitCodeException;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

/**
 * Creates the application context of a run from the command line arguments (as properties).
 */
public interface IConfigurationService extends IParasoftService {

  /**
   * Notified as soon as the context is created.
   */
  interface IVisitor {
    /**
     * ConfigurationService calls this before the test configuration lookup. That lookup can still
     * fail and return null, so the visitor may receive a context that is then dropped.
     */
    void created( IJtestApplicationContext context );
  }

  /**
   * @param argsProperties the arguments of the run
   * @param visitor notified with the created context, may be <code>null</code>
   * @return the application context or <code>null</code> if it cannot be created
   * @throws ExitCodeException if the run must end with an exit code (e.g. wrong settings)
   */
  IJtestApplicationContext createApplicationContext( Properties argsProperties, IVisitor visitor ) throws ExitCodeException;
}
