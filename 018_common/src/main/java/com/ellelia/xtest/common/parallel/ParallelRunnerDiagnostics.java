/*
 * Gathers diagnostic data for the parallel runner: the parallel preferences set in a service
 * context, and a short text report of job and memory limits. Both static methods only read the
 * context and runner they are given.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * Provides methods for printing important information for diagnostic  
 */
final class ParallelRunnerDiagnostics {

  private ParallelRunnerDiagnostics(){
    //hide constructor
  }
  
  /**
   * Each key adds at most one entry, stored under the local settings name if that has a value,
   * else under the preference store name. Keys set under neither name are left out, so an empty
   * result means none was set.
   */
  static Properties  getServiceSettings(IParasoftServiceContext ctx){
    Properties result = new Properties();
    for(LocalSettingsKey key: ParallelPreferences.getLSKeys()){
      String sKey =  key.getLocalsettingsKey();
      String sValue = ctx.getPreferences().getProperty(sKey);
      if(sValue != null){
        result.setProperty(sKey, sValue);
      } else {
        sKey = key.getPreferenceStoreKey();
        sValue = ctx.getPreferences().getProperty(sKey);
        if(sValue != null){
          result.setProperty(sKey, sValue);
        }
      }
    }
    return result;
  }
  
  /**
   * Builds three indented label and value lines, each ending with LINE_SEPARATOR.
   */
  static String getDiagnosticInfo(AbstractParallelRunner service, IParasoftServiceContext ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append("    Max parallel jobs: ").append(service.getMaxParallelJobs());
    sb.append(IStringConstants.LINE_SEPARATOR);
    sb.append("    Max parallel jobs from license: ").append(AbstractParallelRunner.getMaxParallelJobsFromLicenseImpl(ctx));
    sb.append(IStringConstants.LINE_SEPARATOR);
    sb.append("    Max free memory limit: ").append(service.getFreeMemoryLimit());
    sb.append(IStringConstants.LINE_SEPARATOR);
    return sb.toString();
  }
}
