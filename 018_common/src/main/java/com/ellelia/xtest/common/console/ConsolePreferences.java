/*
 * Stores console verbosity and activate-on-text in the preference store. It converts verbosity
 * between the strings low, normal and high and MessageSeverity values. Low verbosity maps to HIGH
 * severity and high verbosity to LOW, because AbstractConsole passes messages whose severity is at
 * or above the threshold. The local settings provider is handed to the superclass so that these
 * keys can be overridden locally.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Preferences for Parasoft Consoles
 */
public class ConsolePreferences extends AbstractPreferences implements IConsolePreferences {

  /**
   * Creates console preferences for the given context.
   */
  public ConsolePreferences(IParasoftServiceContext context) {
    super(context, new ConsoleLocalSettingsProvider(context));
  }

  @Override
  public String getDisplayName() {
    return Messages.CONSOLE;
  }

  @Override
  public String getId() {
    return "console.preferences.id";
  }

  @Override
  protected void setDefaultPreferences(IParasoftPreferenceStore store) {

    // Command-line runs default to normal verbosity; other runs default to low, which shows only
    // HIGH-severity messages.
    if (UApplication.isCommandLineMode()) {
      store.setDefault("console.verbosity.level", "normal");
    } else {
      store.setDefault("console.verbosity.level", "low");
    }
    store.setDefault("console.activate.on.text", false);

  }

  @Override
  public MessageSeverity getVerbosityLevel() {
    String sLevel = getStore().getString("console.verbosity.level");
    // Matching ignores case. Any other stored text yields null, which AbstractConsole reports once
    // per context and treats as LOW.
    if ("low".equalsIgnoreCase(sLevel)) {
      return VERBOSITY_LEVEL_LOW;
    } else if ("normal".equalsIgnoreCase(sLevel)) {
      return VERBOSITY_LEVEL_NORMAL;
    } else if ("high".equalsIgnoreCase(sLevel)) {
      return VERBOSITY_LEVEL_HIGH;
    } else {
      return null;
    }
  }

  /**
   * Sets a verbosity level of console.
   * 
   * @param level the new verbosity level
   */
  public void setVerbosityLevel(MessageSeverity level) {
    String sLevel = null;
    if (VERBOSITY_LEVEL_LOW.equals(level)) {
      sLevel = "low";
    } else if (VERBOSITY_LEVEL_NORMAL.equals(level)) {
      sLevel = "normal";
    } else if (VERBOSITY_LEVEL_HIGH.equals(level)) {
      sLevel = "high";
    } else {
      // For an unknown or null level, a warning is logged and sLevel stays null when it is passed
      // to the store.
      Logger.getLogger().warn("Setting unknown verbosity level!");
    }
    getStore().setValue("console.verbosity.level", sLevel);
  }

  @Override
  public boolean isActivateOnText() {
    return getStore().getBoolean("console.activate.on.text");
  }

  // Low verbosity shows only high severity messages, high verbosity shows all
  public static final MessageSeverity VERBOSITY_LEVEL_LOW = MessageSeverity.HIGH;
  public static final MessageSeverity VERBOSITY_LEVEL_NORMAL = MessageSeverity.NORMAL;
  public static final MessageSeverity VERBOSITY_LEVEL_HIGH = MessageSeverity.LOW;

}
