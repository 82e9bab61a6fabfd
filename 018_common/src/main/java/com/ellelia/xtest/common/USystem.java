package com.ellelia.xtest.common;

import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * System management utilities.
 */
public final class USystem {

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.
  //////////////////////////////////////////////////////////////////////////////
  private USystem() {
    // DO NOTHING
  }

  //////////////////////////////////////////////////////////////////////////////
  // Shutdown hooks management.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Adds hook to be run before JVM exit.
   * <p>
   * Executes instead of {@code Runtime.addShutdownHook(Runtime.getRuntime() )}
   * when running in VStudio.
   * </p>
   * 
   * @param hook Hook to run.
   */
  public static synchronized void addShutdownHook( Runnable hook ) {
    // Under IKVM on Windows the hook is only queued and runs when runShutdownTasks is called.
    // Elsewhere it is registered with the JVM as a new thread.
    if( isVStudio() ) {
      addShutdownTask( hook );
    }
    else {
      Runtime.getRuntime().addShutdownHook( new Thread( hook ) );
    }
  }

  private static final List<Runnable> shutdownTasks = new ArrayList<Runnable>();

  /**
   * Internal API: Use {@link #addShutdownHook(Runnable)}.
   */
  public static synchronized boolean addShutdownTask( Runnable task ) {
    return shutdownTasks.add(task);
  }

  /**
   * Internal API: Use {@link #addShutdownHook(Runnable)}.
   */
  public static synchronized void runShutdownTasks() {
    Logger.getLogger().debug(() -> "Execution of shutdown tasks started");
    
    // Each task has its own try, so a failing task is logged and the remaining tasks still run.
    shutdownTasks.forEach(task -> {
      try {
        task.run();
      }
      catch( Throwable thr ) {
        Logger.getLogger().error("An error occurred during execution of shutdown tasks", thr);
      }
    });
    // Clearing after the run means a second call runs nothing unless new tasks were added.
    shutdownTasks.clear();
    
    Logger.getLogger().debug(() -> "Execution of shutdown tasks finished");
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Static methods.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Returns memory usage after garbage collection.
   * 
   * @return Amount of memory used.
   */
  public static long memoryUsage() {
    return UStatistics.memoryUsage( true );
  }

  /**
   * Returns memory usage without garbage collection.
   * 
   * @return Amount of memory used.
   */
  public static long memoryUsageNoGC() {
    return UStatistics.memoryUsage( false );
  }

  /**
   * Returns current memory usage.
   * 
   * @return Amount of memory used.
   */
  public static long getCurrentUsage() {
    return UStatistics.getCurrentUsedMemory();
  }

  /**
   * Return last recorded amount of free memory.
   * 
   * @return Amount of memory free
   */
  public static long getLastRecordedFreeMemory() {
    return UStatistics.getLastFreeMemory();
  }

  /**
   * Return last recorded amount of total memory.
   * 
   * @return Amount of total memory
   */
  public static long getLastRecordedTotalMemory() {
    return UStatistics.getLastTotalMemory();
  }

  /**
   * Return max recorded amount of used memory.
   * 
   * @return Amount of memory used
   */
  public static long getMaxMemoryUsage() {
    return UStatistics.getMaxUsedMemory();
  }

  /**
   * Returns system property with provided name, and if none returns environment variable
   * or null, if neither is non-null.
   * @param sName env name
   * @return property or environment value, or null
   */
  public static String getPropOrEnv( String sName ) {
    try {
      String s = System.getProperty( sName );
      if( s != null ) {
        return s;
      }
      // A system property, even an empty one, wins over the environment variable of the same name.
      return System.getenv( sName );
    }
    catch( Throwable exc ) {
      // Any Throwable, such as a SecurityException or a null name, yields null instead of
      // propagating.
      return null;
    }
  }
  
  /**
   * Returns true if system property or environment variable with provided name is ON or true.
   * @param sName env name
   * @return true if the value is "ON" or "true" (case insensitive)
   */
  public static boolean isPropOrEnv( String sName ) {
    String s = USystem.getPropOrEnv(sName);
    // A missing value is false for both checks, so absent counts as off. Values other than "on" or
    // "true", e.g. "yes" or "1", are also false.
    return "ON".equalsIgnoreCase( s ) || "true".equalsIgnoreCase( s );
  }
  
  public static int getIntPropOrEnv(String sName, int defaultValue) {
    try {
      String value = getPropOrEnv(sName);
      
      if (value == null) {
        return defaultValue;
      }
      
      // parseInt does not trim, so " 5" or a value beyond the int range falls back to
      // defaultValue, as does an unset name.
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      return defaultValue;
    }
  }
  
  /**
   * Returns value of "user.name" system property.
   *   
   * @return System property value or empty string if undefined
   */
  public static String getUserName() {
    String value = System.getProperty( USER_NAME );
    return (value == null ? "" : value);
  }

  /**
   * Returns Java Virtual Machine related info.
   * @return string with JVM name, version and java.home location
   */
  public static String getJavaVMInfo() {
    // Missing properties appear as the text "null" in the result.
    return System.getProperty( "java.vm.name" ) +
      ' ' +
      System.getProperty( "java.vm.version" ) +
      " (" +
      System.getProperty( "java.home" ) +
      ')';
  }

  /**
   * Returns true when running on Windows in an IKVM virtual machine.
   * Assumes that "java.vm.name" property contains "ikvm" string.
   * @return true if running in VStudio, false otherwise.
   */
  public static boolean isVStudio() {
    if( isWindowsOS() ) {
      String sVmName = System.getProperty( "java.vm.name" );
      if( sVmName != null ) {
        // Matched ignoring case, so any VM name containing "ikvm" qualifies. Non-Windows platforms
        // always return false.
        return sVmName.toLowerCase().indexOf( "ikvm" ) >= 0;
      }
    }
    return false;
  }

  /**
   * Returns True if 'dottest' controller is enabled or false otherwise. Caution:
   * This method is intended for Jtest controller.
   *
   * @param transientContext parasoft transient context
   *
   * @return True if 'dottest' controller is enabled or false otherwise
   */
  public static boolean isDotTest(IParasoftServiceContext transientContext) {
    // A missing license service, or no provider with controller id "dottest", gives false.
    ILicenseService lisnceSrv = ServiceUtil.getLicenseService(transientContext);
    if (lisnceSrv!=null) {
      ILicenseDefinitionProvider[] defProviders = lisnceSrv.getDefinitionProviders(); 
      for (ILicenseDefinitionProvider provider: defProviders) {
        LicenseDefinition def = provider.getLicenseDefinition();
        String controllerId = def.getControllerId();
        if ("dottest".equals(controllerId)) {
          return true;
        }
      }
    } 
    return false;   
  }

  /** 
   * Returns True when OS is Windows. 
   */
  public static boolean isWindowsOS() {
    // Fixed at class load from the line separator, not from os.name.
    return _IS_WINDOWS;
  }

  /** 
   * Returns True when OS is Unix like. 
   */
  public static boolean isUnixOS() {
    // Simply the negation of the Windows check, so any platform whose separator is not "\r\n"
    // counts as Unix-like.
    return !_IS_WINDOWS;
  }

  public static String getPlatformArch() {
    String sOSArch = System.getProperty(FRAMEWORK_ARCH_PROPERTY);
    if(sOSArch != null) {
      // When osgi.arch is set, os.arch is never consulted, and an unmapped value returns null.
      // Example: "AMD64" lowercases to "amd64" and yields "x86_64".
      return OS_ARCH_MAPPING.get(sOSArch.toLowerCase());
    }
    
    return getOSArch();
  }
  
  public static String getOSArch() {
    String sOSArch = System.getProperty(OS_ARCH_PROPERTY);
    if(sOSArch != null) {
      return OS_ARCH_MAPPING.get(sOSArch.toLowerCase());
    }
    
    return null;
  }
  
  public static boolean isOSArch_x86() {
    return ARCH_X86.equals(getPlatformArch());
  }

  public static boolean isOSArch_x86_64() {
    return ARCH_X86_64.equals(getPlatformArch());
  }

  public static boolean isOSArch_mips() {
    return ARCH_MIPS.equals(getPlatformArch());
  }

  public static boolean isOSArch_aarch64() {
    return ARCH_AARCH64.equals(getPlatformArch());
  }

  public static String getPlatformOSName() {
    String sOSName = System.getProperty(FRAMEWORK_OS_NAME_PROPERTY);
    if(sOSName != null) {
      // osgi.os likewise takes precedence over os.name, with no fallback if it cannot be
      // canonicalized.
      return toCanonicalOSName(sOSName);
    }

    return getOSName();
  }

  public static String getOSName() {
    String sOSName = System.getProperty(OS_NAME_PROPERTY);
    if(sOSName != null) {
      return toCanonicalOSName(sOSName);
    }

    return null;
  }

  private static String toCanonicalOSName(String sOSName) {
    if(sOSName != null) {
      sOSName = sOSName.toLowerCase();
      // The substring checks run in this order and the first match wins, e.g. "Windows 10" gives
      // "win32" and "Linux" gives "linux".
      if(sOSName.indexOf("win") >= 0) {
        return OS_NAME_WIN;
      }
      else if(sOSName.indexOf("nux") >= 0) {
        return OS_NAME_LINUX;
      }
      else if(sOSName.indexOf("mac") >= 0) {
        return OS_NAME_MAC;
      }
    }

    // Reached for null or unrecognized names; it logs an error and returns null.
    Logger.getLogger().error("Unknown os name: " + sOSName);
    return null;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Variables.
  //////////////////////////////////////////////////////////////////////////////
  /** Windows OS. */
  private static final boolean _IS_WINDOWS = "\r\n".equals(IStringConstants.LINE_SEPARATOR);
  public static final String OS_ARCH_PROPERTY = "os.arch";
  public static final String OS_NAME_PROPERTY = "os.name";
  public static final String OS_ARCH_CPUS_PROPERTY = "os.arch.cpus";
  public static final String FRAMEWORK_ARCH_PROPERTY = "osgi.arch";
  public static final String FRAMEWORK_OS_NAME_PROPERTY = "osgi.os";
  public static final String USER_NAME = "user.name";
  public static final String ARCH_X86 = "x86";
  public static final String ARCH_X86_64 = "x86_64";
  public static final String ARCH_MIPS = "mips64el";
  public static final String ARCH_AARCH64 = "aarch64";

  public static final String OS_NAME_WIN = "win32";
  public static final String OS_NAME_LINUX = "linux";
  public static final String OS_NAME_MAC = "macosx";
  
  /**
   * Keys must be lowercase because every lookup lowercases the property value first.
   */
  private static final Map<String, String> OS_ARCH_MAPPING = Collections.synchronizedMap(new HashMap<>());
  static {
    OS_ARCH_MAPPING.put("x86_64", ARCH_X86_64);
    OS_ARCH_MAPPING.put("x86-64", ARCH_X86_64);
    OS_ARCH_MAPPING.put("amd64", ARCH_X86_64);
    OS_ARCH_MAPPING.put("em64t", ARCH_X86_64);
    
    OS_ARCH_MAPPING.put("x86", ARCH_X86);
    OS_ARCH_MAPPING.put("pentium", ARCH_X86);
    OS_ARCH_MAPPING.put("i386", ARCH_X86);
    OS_ARCH_MAPPING.put("i486", ARCH_X86);
    OS_ARCH_MAPPING.put("i586", ARCH_X86);
    OS_ARCH_MAPPING.put("i686", ARCH_X86);
    
    OS_ARCH_MAPPING.put(ARCH_MIPS, ARCH_MIPS);
    OS_ARCH_MAPPING.put(ARCH_AARCH64, ARCH_AARCH64);
  }

}
