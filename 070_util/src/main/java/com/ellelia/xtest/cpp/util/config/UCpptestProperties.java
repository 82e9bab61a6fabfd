/*
 * Reads installation, workspace and locale-suffix settings from JVM system properties, and each
 * getter has its own fallback. The launcher and etc directories fall back to the root directory,
 * which defaults to an empty string. The workspace defaults to ".".
 */
package com.ellelia.xtest.cpp.util.config;

public class UCpptestProperties{

  public static String getRootLocation(){
    return System.getProperty("com.ellelia.xtest.cpp.launcher.rootdir", "");
  }
  
  public static String getLauncherLocation() {
    return System.getProperty("com.ellelia.xtest.cpp.launcher.dir", getRootLocation());
  }
  
  public static String getEtcLocation(){
    // With no root set, this yields "/etc", an absolute path.
    return System.getProperty("com.ellelia.xtest.cpp.launcher.etc.dir", getRootLocation()+"/etc");
  }  
  
  public static String getWorkspaceLocation(){
    return System.getProperty("com.ellelia.xtest.cpp.workspace", ".");
  }
  
  public static String getLocalesEnabledSuffixes(){
    // This getter has no default, so callers get null when the property is unset.
    return System.getProperty("com.ellelia.xtest.cpp.util.nls.locales.enabled_suffixes");
  }
  
  public static String getLocalesExtraSuffix(){
    return System.getProperty("com.ellelia.xtest.cpp.util.nls.locales.extra_suffix", "");
  }
  
  private UCpptestProperties(){}
  
}
