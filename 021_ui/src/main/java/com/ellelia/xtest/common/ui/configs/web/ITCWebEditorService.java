package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.services.api.IParasoftService;

import java.net.URL;

/**
 * The test configuration web editor: a server process (started on demand) that edits test
 * configurations and rule maps in the browser. Offered as a service by the editor's plug-in.
 */
public interface ITCWebEditorService extends IParasoftService {

  /**
   * @return <code>true</code> if the editor server answers its health check
   */
  boolean isServerAlive();

  /**
   * @return <code>true</code> if the editor server process was started and still runs
   */
  boolean isServerProcessRunning();

  /**
   * @return <code>true</code> if an engine that supports the editor is enabled and the editor
   *         server can be started
   */
  boolean isEngineEnabledAndTCEServerProcessAvailable();

  /**
   * Starts the editor server process.
   */
  void startupServer();

  /**
   * Restarts the watching of the configuration files (after the locations changed).
   */
  void restartFileMonitor();

  /**
   * @param sTcPropertiesFilePath path of the test configuration file
   * @param sLocalMapDir directory of the user's rule map
   * @param sTcmMapDir directory of the rule map of the team server, may be <code>null</code>
   * @param sDtpMapDir directory of the rule map of the report server, may be <code>null</code>
   * @param bEditable <code>false</code> to open the configuration read only
   * @return the address of the configuration in the editor, <code>null</code> if not available
   */
  URL getTestConfigurationWebURL( String sTcPropertiesFilePath, String sLocalMapDir, String sTcmMapDir,
                                  String sDtpMapDir, boolean bEditable );

  /**
   * @return the address of the rule map editor for the rule map directory
   */
  URL getRuleMapWebURL( String sLocalMapDir );
}
