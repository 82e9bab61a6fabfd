/*
 * Wraps an engine so that its license clients always receive the Jtest default settings files,
 * while the running check and close are passed straight to the wrapped engine.
 */
package com.ellelia.xtest.cbt.license;

import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

final class JtestEngineImpl implements Engine {

  private final Engine _engine;

  private final LicenseClientFactory _clientFactory;

  private static final String _DEFAULT_CONFIG_FILE = "jtestcli.properties";

  JtestEngineImpl( Engine engine, Path installDir ) {
    _engine = engine;
    _clientFactory = new AppendingLicenseClientFactory(
        _engine, resolveDefaultSettingsFiles( installDir ) );
  }

  /**
   * Order matters: install etc folder, install root, user home, then current directory, and this
   * order is kept ahead of the caller's files in each client request. For example, with install
   * dir /opt/j the first two are /opt/j/etc/jtestcli.properties and /opt/j/jtestcli.properties.
   */
  private static Path[] resolveDefaultSettingsFiles( Path installDir ) {
    return new Path[] {
      installDir.resolve( Paths.get( "etc", _DEFAULT_CONFIG_FILE ) ),
      installDir.resolve( _DEFAULT_CONFIG_FILE ),
      Paths.get( System.getProperty( "user.home" ), _DEFAULT_CONFIG_FILE ),
      Paths.get( System.getProperty( "user.dir" ), _DEFAULT_CONFIG_FILE )
    };
  }

  @Override
  public boolean isRunning() {
    return _engine.isRunning();
  }

  @Override
  public LicenseClientFactory getLicenseClientFactory() {
    return _clientFactory;
  }

  @Override
  public void close() throws EngineException {
    _engine.close();
  }

}
