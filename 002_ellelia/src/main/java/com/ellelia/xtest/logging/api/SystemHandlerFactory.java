/*
 * Hands every caller one shared SystemHandler and configures it lazily from system properties. The
 * first isInitialized call copies the stream choice and minimum level into SystemHandler's static
 * settings, which the handler reads on each log call. The switch methods only forward to
 * SystemHandler, so logging stays enabled until switchLoggingOff is called.
 */
package com.ellelia.xtest.logging.api;

/**
 * Handler Factory which prints all messages to System.out or System.err
 */
public class SystemHandlerFactory implements ILoggerHandlerFactory { 
  
  /*
   *******************************************************************************
   *                                Constants                                    *
   ******************************************************************************* 
   */ 
  
  static final String SYSTEM_ERROR_STREAM_NAME = "err";
  
  /**
   * SystemHandler starts on "out", and any stream name other than "err" prints to System.out.
   */
  static final String SYSTEM_OUT_STREAM_NAME = "out";  
  
  /*
   *******************************************************************************
   *                                 Variables                                   *
   *******************************************************************************
   */ 
  
  private static boolean INITIALIZED = false;
  
  /**
   * Static and final, so all factory instances and all requested names share this one handler and
   * its static settings.
   */
  private static final SystemHandler HANDLER = new SystemHandler();
  
  /*
   *******************************************************************************
   *                               Constructors                                  *
   ******************************************************************************* 
   */
  
  public SystemHandlerFactory() {     
  }
  
  /*
   *******************************************************************************
   *                                  Methods                                    *
   *******************************************************************************
   */
  
  public ILoggerHandler getHandler() {
    return HANDLER;
  }
  
  /** 
   * Get logger by a specified name. 
   */
  public ILoggerHandler getHandler(String sName) {
    // The name plays no part; for example, "a.B" and "c.D" both get the same HANDLER.
    return getHandler();
  }
  
  /** 
   * Getter method for name of the default
   */
  public String getDefaultName() {
    return HANDLER.getName();
  }
  
  /** 
   * Getter method for initialization, initializes the factory on first call.
   */
  public boolean isInitialized() {
    // If not initialized then initialize.
    if (!INITIALIZED) {
      // Because INITIALIZED is static and never cleared, property changes made after the first
      // call are not read again.
      staticInitialization();
      INITIALIZED = true;
    }
    return INITIALIZED;
  }
  
  /** Method for logging switching of. */
  public void switchLoggingOff() {
    // Sets the static flag read by every SystemHandler, not only the one held here.
    SystemHandler.switchLoggingOff();
  }    
  
  /** Method for logging switching on. */
  public void switchLoggingOn() {
    SystemHandler.switchLoggingOn();
  }  
  
  /** Handle default configuration now. */
  private static void staticInitialization() {    
    String sPrintStreamName = System.getProperty(PRINT_STREAM_KEY);    
    // The match is exact and case-sensitive; a value such as "ERR" or "stdout" leaves the current
    // stream as it was.
    if (sPrintStreamName != null) {
      if (SYSTEM_ERROR_STREAM_NAME.equals(sPrintStreamName)) {
        SystemHandler.setSystemStreamName(SYSTEM_ERROR_STREAM_NAME);
      } else if (SYSTEM_OUT_STREAM_NAME.equals(sPrintStreamName)){
        SystemHandler.setSystemStreamName(SYSTEM_OUT_STREAM_NAME);
      }
    }
    
    String sLevelName = System.getProperty(LOGGING_LEVEL_KEY);    
    // A missing, empty or whitespace-only level name is skipped, so the level stays ERROR unless
    // set earlier.
    if (sLevelName != null && sLevelName.trim().length() > 0) {
      // The current level is handed to toLevel as its second argument.
      ParasoftLevel l = ParasoftLevel.toLevel(sLevelName, SystemHandler.getLoggingLevel());     
      SystemHandler.setLoggingLevel(l); 
    }      
  }
  
  /*
   *******************************************************************************
   *                                 Constants                                   *
   *******************************************************************************
   */
  
  /** Print stream key */
  private static final String PRINT_STREAM_KEY = "com.ellelia.xtest.logging.system.stream";  
  
  /** Logging level key */
  private static final String LOGGING_LEVEL_KEY = "com.ellelia.xtest.logging.system.level";   
}
