/*
 * Declares the message strings used by this package, for example the enable label, the
 * more-than-one-engine error and the running-phase text that is formatted with a phase name. The
 * only assignment in this class is the static block's call to initMessages on this class, which
 * runs when the class is first initialized and therefore before any field is read.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.common.nls.NLS;

@SuppressWarnings("all")
final class Messages extends NLS {

  static {
    initMessages(Messages.class);
  }

  private Messages() { /* nothing */
  }

  public static String OutputBasedProgressAdapter_RunningPhase;

  public static String CustomAnalyzerLauncher_CustomEngineStartupFailed;
  public static String CustomAnalyzerLauncher_CustomEngineExitedWithCode;

  public static String CustomAnalyzerRunner_RunningEngine;
  
  public static String EngineOption_PathIsNotValid;
  public static String EnginesPreferences_CustomEngineLabel;
  public static String EnginesPreferences_EnableLabel;
  public static String EnginesPreferences_LocationLabel;
  public static String EnginesPreferences_LocationToolTip;
  public static String EnginesPreferences_ArgumentsLabel;
  public static String EnginesPreferences_ArgumentsToolTip;
  public static String EnginesPreferences_WorkingDirectoryLabel;
  public static String EnginesPreferences_WorkingDirectoryToolTip;
  public static String EnginesPreferences_MoreThanOneEngineEnabledLabel;
  public static String EnginesPreferences_InvalidCustomEngineLocation;
  public static String EnginesPreferences_SettingsVariableRequiredLabel;
  public static String EnginesPreferences_InvalidWorkingDirectory;
  public static String EnginesPreferences_IncompatibleEngineLabel;
  
}
