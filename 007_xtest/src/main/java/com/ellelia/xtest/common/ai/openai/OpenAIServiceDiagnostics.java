/*
 * Static helpers that report the OpenAI-related preferences and whether the LLM integration is
 * enabled, for diagnostics. Settings come from the context's preferences, with API key values
 * anonymized before they are returned.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.ILocalSettingsConstants;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public final class OpenAIServiceDiagnostics {

  private OpenAIServiceDiagnostics(){
    //Should not be called
  }

  /*
   * Method that tries to get OpenAI preference settings related to current configuration - as strings.
   */
  public static Properties getServiceSettings(IParasoftServiceContext context){
    Properties result = new Properties();
    
    // Scans every string constant of ILocalSettingsConstants and keeps keys containing "openai",
    // which matches both the plain and the azure.openai keys; the match is case-sensitive.
    for(String sKey : ReflectionUtil.getConstantStrings(ILocalSettingsConstants.class)){
      if(sKey != null && sKey.contains("openai")) {
        String sValue = context.getPreferences().getProperty(sKey);
        if (UString.equals(sKey, "openai.api.key") || 
            UString.equals(sKey, "azure.openai.api.key")) {
          sValue = CryptUtil.anonymize(sValue);
        }
        // Properties cannot store null values, so unset preferences are left out rather than
        // recorded.
        if (sValue != null) {
          result.setProperty(sKey, sValue);
        }
      }
    }
    return result;
  }

  public static String getDiagnosticInfo(IParasoftServiceContext context) {
    StringBuilder sb = new StringBuilder();
    if (LlmPreferences.get(context).isEnabled()) {
      sb.append("OpenAI Service is enabled.");
    } else {
      sb.append("OpenAI Service is not enabled.");
    }
    return sb.toString();
  }
  
}
