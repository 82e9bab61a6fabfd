package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Use this class's static String constants for all text displayed to the user.
 * Do not output text for program debugging by using this class.
 * 
 */
final class Messages extends NLS
{
  /**
   * These fields stay null until the static block below runs, which happens on first use of this
   * class.
   */
  public static String MemoryFormat_bytes;
  public static String MemoryFormat_B;
  public static String MemoryFormat_kilobytes;
  public static String MemoryFormat_KB;
  public static String MemoryFormat_megabytes;
  public static String MemoryFormat_MB;
  
  public static String BuiltinToStringProvider_the_bootstrap_class_loader;
  public static String BuiltinToStringProvider_the_system_class_loader;
  public static String BuiltinToStringProvider_Eclipse_loader_for__0_;
  
  
  static
  {
    // Initialize resource bundle
    NLS.initMessages(Messages.class);
  }
  
  // Prevent instance creation

  private Messages()
  {
  }
}// Messages
