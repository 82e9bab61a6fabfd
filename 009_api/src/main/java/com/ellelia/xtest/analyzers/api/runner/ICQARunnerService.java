package com.ellelia.xtest.analyzers.api.runner;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Interface to be supported by the test engine implementation when running in combination with the 
 * CQA analyzer.
 * 
 * 
 */
public interface ICQARunnerService extends IAnalyzerRunnerService
{
  /**
   * Describes supported status of CQA configuration. 
   *
   */
  final class ConfigCQAStatus 
  {
    /**
     * indicates if CQA is supported or not
     */
    public final boolean supported; 
    
    /**
     * lists unsupported options, or null if supported is true
     */
    public final String[] messages;
    
    /**
     * Nothing here ties the two arguments together; pass null messages with true, as
     * CONFIG_SUPPORTED does, and the unsupported options with false.
     */
    public ConfigCQAStatus(boolean bSupported, String [] asMessages)
    {
      supported = bSupported;
      // The array is stored as passed, so later changes by the caller show through.
      messages = asMessages;
    }
  }
  
  /**
   * Verifies if the configuration contains any options that might 
   * prevent analyzer to work properly in CQA mode.
   * @param config current configuration
   * @param context execution context
   * @return status information
   */
  public ConfigCQAStatus verifyCQAConfig(ITestConfiguration config, IParasoftServiceContext context);
  
  /**
   * Singleton representing supported status
   */
  static final ConfigCQAStatus CONFIG_SUPPORTED = new ConfigCQAStatus(true, null);
}
