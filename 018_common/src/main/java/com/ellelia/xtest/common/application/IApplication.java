package com.ellelia.xtest.common.application;

import com.ellelia.xtest.preference.api.IPreferenceStoreFactory;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

public interface IApplication extends IParasoftServiceWithShutdown
{
  /**
   * @return if the application is running in command-line mode, i.e. without the GUI.
   */
  boolean isCommandLineMode();

  IPreferenceStoreFactory getPreferenceStoreFactory();

  /**
   * Returns the application ID.
   *
   * @return id of this application or <code>null</code> if not set
   */
  String getId();

  /**
   * May be null when no version is known.
   */
  Integer[] getVersion();
}
