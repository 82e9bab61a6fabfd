/*
 * Declares console preferences: a verbosity level given as a message severity, whether the console
 * activates when text arrives, and their preference keys.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.preferences.IPreferences;

/**
 * Preferences for UI console view.
 */
public interface IConsolePreferences extends IPreferences
{

  String PREFERENCES_ID = "console.preferences.id"; //$NON-NLS-1$

  String ACTIVATE_CONSOLE_ON_TEXT = "console.activate.on.text"; //$NON-NLS-1$

  MessageSeverity getVerbosityLevel();

  boolean isActivateOnText();

}
