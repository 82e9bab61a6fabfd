/*
 * Queries the license services once, at construction, to record whether the EULA was accepted and
 * whether the Change-Based-Testing feature is licensed, and exposes both as flags through
 * ILicenseClient. The constructor stores the context and then calls run(), which holds a
 * class-wide lock, configures the runner, opens a services provider and reads both answers. The
 * getters only return what that run stored. If a service call throws, the error goes to the
 * context's console and any flag not yet set stays false.
 */
package com.ellelia.jtest.tiacmd.license;

import com.ellelia.jtest.license.JtestLicenseDefinitionProvider;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.lic.client.all.AbstractLicClientRunner;
import com.ellelia.xtest.lic.client.all.LicClientServicesProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.concurrent.locks.ReentrantLock;

public class LicenseClient extends AbstractLicClientRunner implements ILicenseClient {

  private final IConsoleServiceContext _context;
  private final ITelemetryConfiguration _telemetryConfiguration;
  private boolean _bEulaAccepted = false;
  private boolean _bCBTEnabled = false;

  public LicenseClient(IConsoleServiceContext context, ITelemetryConfiguration telemetryConfiguration) {
    _context = context;
    _telemetryConfiguration = telemetryConfiguration;

    // Runs the license check before the constructor returns, so callers can read the flags right
    // after creating the client; run() reads _context, so it must follow the field assignments.
    run();
  }

  @Override
  public boolean isEulaAccepted() {
    return _bEulaAccepted;
  }

  @Override
  public boolean isCBTEnabled() {
    return _bCBTEnabled;
  }

  /**
   * Static, so runs from every instance in the process are serialized, not only repeated runs of
   * one client.
   */
  private static final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

  @Override
  public void run() {
    REENTRANT_LOCK.lock();
    try {
      configure();
      try (LicClientServicesProvider servicesProvider = getLicClientServicesProvider()) {
        try {
          ISystemService systemService = servicesProvider.getSystemService(_context);
          _bEulaAccepted = systemService.isEulaAccepted(null, _context.getConsole());

          ILicenseService licenseService = servicesProvider.getLicenseService(_context);
          _bCBTEnabled = licenseService.isEnabled("Change-Based-Testing");
        } catch (Throwable thr) {
          _context.getConsole().writeln("Services unavailable: " + thr.getMessage(), MessageSeverity.HIGH);
        }
      }
    } finally {
      REENTRANT_LOCK.unlock();
    }
  }

  @Override
  protected IParasoftServiceContext getContext() {
    return _context;
  }

  @Override
  protected ILicenseDefinitionProvider getLicenseDefinitionProvider() {
    return new JtestLicenseDefinitionProvider();
  }

  @Override
  protected ITelemetryConfiguration getTelemetryConfiguration() {
    return null;
  }
}
