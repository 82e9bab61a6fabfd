/*
 * Copies rule settings from the test configuration into a ParameterizableMap. Rule-scoped lookups
 * build the key as rule id plus the rule description's separator plus the parameter name, but
 * store the map entry under the bare parameter name; addRawParamFromTestConfig uses its key
 * unprefixed. When the configuration holds no value, the default comes from the caller or from the
 * rule description's defaults; a missing description default is logged as an error (except for
 * nullReturners) and turns into false, 0, 0.0, 0L, null or an empty string by type. List helpers
 * decode the stored text through UTableViewer.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;

public class RuleTestConfigParamsReader
{
  private RuleTestConfigParamsReader()
  {
    // prevent instantiation
  }

  public static void addBooleanParamFromTestConfig( Rule rule, 
                                                     ParameterizableMap map, 
                                                     String sParam, 
                                                     boolean bDefault)
  {
    // With rule id "R1", separator "." and sParam "on", the configuration key is "R1.on" while the
    // map entry stays "on".
    String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( key, null);
      
    boolean bValue = bDefault;
    // Only a stored value replaces the default; any text other than "true", ignoring case, parses
    // as false, so "yes" gives false.
    if( sValue != null) {
      bValue = Boolean.parseBoolean( sValue);
    }
    
    map.setBooleanValue( sParam, bValue);
  }
  
  public static void addBooleanParamFromTestConfig( Rule rule, 
                                                    ParameterizableMap map, 
                                                    String sParam)
  {
    // When the description has no default, parseBoolean gets null and the default is false.
    addBooleanParamFromTestConfig( rule, map, sParam, 
                                   Boolean.parseBoolean( getRuleDefaultParameter( rule, sParam)));
  }
  
  private static void addIntegerParamFromTestConfig( Rule rule, 
                                                    ParameterizableMap map, 
                                                    String sRuleKey,
                                                    int iDefault)
  {
    String sTestConfigKey = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sRuleKey;
    
    // Falling back to iDefault is left to FAGlobalProperties.
    int iValue = FAGlobalProperties.INSTANCE.getIntegerTestConfigProperty( sTestConfigKey, iDefault);
    
    map.setIntegerValue( sRuleKey, iValue);
  }
  
  public static void addIntegerParamFromTestConfig( Rule rule, 
                                                    ParameterizableMap map, 
                                                    String sRuleKey)
  {
    String defaultValue = getRuleDefaultParameter( rule, sRuleKey);
    // A missing default becomes 0; a non-numeric default throws NumberFormatException.
    addIntegerParamFromTestConfig( rule, map, sRuleKey, defaultValue == null ? 0 : Integer.parseInt( defaultValue));
  }

  private static void addDecimalParamFromTestConfig( Rule rule,
                                                    ParameterizableMap map,
                                                    String sRuleKey,
                                                    double dDefault)
  {
    String sTestConfigKey = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sRuleKey;

    double dValue = FAGlobalProperties.INSTANCE.getDecimalTestConfigProperty( sTestConfigKey, dDefault);

    map.setDoubleValue( sRuleKey, dValue);
  }

  public static void addDecimalParamFromTestConfig( Rule rule,
                                                    ParameterizableMap map,
                                                    String sRuleKey)
  {
    String defaultValue = getRuleDefaultParameter( rule, sRuleKey);
    // A missing default becomes 0.0; unparsable text throws NumberFormatException.
    addDecimalParamFromTestConfig( rule, map, sRuleKey, defaultValue == null ? 0 : Double.parseDouble( defaultValue));
  }

  private static void addLongParamFromTestConfig( Rule rule, 
                                                  ParameterizableMap map, 
                                                  String sRuleKey,
                                                  long lDefault)
  {
    String sTestConfigKey = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sRuleKey;
    
    long lValue = FAGlobalProperties.INSTANCE.getLongTestConfigProperty( sTestConfigKey, lDefault);
    
    map.setLongValue( sRuleKey, lValue);
  }

  public static void addLongParamFromTestConfig( Rule rule, 
                                                 ParameterizableMap map, 
                                                 String sRuleKey)
  {
    String defaultValue = getRuleDefaultParameter( rule, sRuleKey);
    // A missing default becomes 0; unparsable text throws NumberFormatException.
    addLongParamFromTestConfig( rule, map, sRuleKey, defaultValue == null ? 0 : Long.parseLong( defaultValue));
  }

  public static void addParamFromTestConfig( Rule rule, 
                                                    ParameterizableMap map, 
                                                    String sRuleKey)
  {
    String sTestConfigKey = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sRuleKey;

    // The default is null when the description lacks one, and no list of correct values is given.
    addParamFromTestConfig( map, sTestConfigKey, sRuleKey, getRuleDefaultParameter( rule, sRuleKey), null );
  }

  /**
   * Like {@link #addParamFromTestConfig(Rule, ParameterizableMap, String)} with the default given
   * by the caller; a value outside the correct values (when given) falls back to the default.
   */
  public static void addParamFromTestConfig( Rule rule,
                                             ParameterizableMap map,
                                             String sRuleKey,
                                             String sDefault,
                                             String[] correctValues)
  {
    String sTestConfigKey = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sRuleKey;
    addParamFromTestConfig( map, sTestConfigKey, sRuleKey, sDefault, correctValues );
  }

  /**
   * Copies a setting whose test configuration key is used as it is, not prefixed by a rule id.
   */
  public static void addRawParamFromTestConfig( ParameterizableMap map,
                                                String sKey,
                                                String sDefault)
  {
    addParamFromTestConfig( map, sKey, sKey, sDefault, null );
  }
  
  private static void addParamFromTestConfig( ParameterizableMap map, 
                                              String sTestConfigKey, 
                                              String sRuleKey,
                                              String sDefault,
                                              String[] correctValue)
  {
    // Choosing between the stored value and sDefault, and checking correctValue, is done by
    // FAGlobalProperties.
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( sTestConfigKey, sDefault, correctValue);
    
    map.setStringValue( sRuleKey, sValue);
  }

  private static void addListParamFromTestConfig( Rule rule, 
                                                  ParameterizableMap map, 
                                                  String sParam,
                                                  String sDefault,
                                                  boolean bSkipDisabledElements)
  {
    String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
    
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( key, null);
    
    // The default is applied here, so the decoder always gets either the stored text or the
    // default.
    if( sValue == null) {
      sValue = sDefault;
    }

    map.setListValue( sParam, UTableViewer.decodePrefStoreDescriptor( key, sValue, bSkipDisabledElements));
  }
  
  public static void addListParamFromTestConfig( Rule rule, 
                                                 ParameterizableMap map, 
                                                 String sParam, 
                                                 boolean bSkipDisabledElements) 
  {  
    String sParamDefaultValue = getRuleDefaultParameter( rule, sParam);
    // A missing default becomes "", so the list decoder receives an empty string rather than null.
    sParamDefaultValue = sParamDefaultValue == null ? "" : sParamDefaultValue;
    addListParamFromTestConfig( rule, map, sParam, sParamDefaultValue, bSkipDisabledElements);
  }
  
  public static void addMethodsListParamFromTestConfig( Rule rule, 
                                                 ParameterizableMap map, 
                                                 String sParam,
                                                 String sDefault,
                                                 boolean bSkipDisabledElements)
  {
    String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( key, null);
    if( sValue == null) {
      sValue = sDefault;
    }
    
    List<IElementInfo> result = UTableViewer.decodePrefStoreDescriptorForMethods( key, sValue, bSkipDisabledElements);
    
    List<IElementInfo> corruptedElements = new ArrayList<IElementInfo>();
    // Failing entries are gathered and removed after the loop rather than while iterating the
    // list.
    for( IElementInfo element : result) {
      // Entries that are not ElementInfo, or whose method name is null, are dropped; the warning
      // repeats once for each entry dropped.
      if( !( element instanceof ElementInfo && ((ElementInfo)element).getMethodName().getValue() != null) ) {
        Logger.INSTANCE.warn( "Incorrect model definition, method name cannot be empty. It will be removed from analysis. key: " + key + "; value: " + sValue);
        corruptedElements.add( element);
      }
    }
    result.removeAll( corruptedElements);
    
    map.setListValue( sParam, result);
  }
  
  public static void addMethodsListParamFromTestConfig( Rule rule, 
                                                 ParameterizableMap map, 
                                                 String sParam, 
                                                 boolean bSkipDisabledElements) 
  {  
    String sParamDefaultValue = getRuleDefaultParameter( rule, sParam);
    sParamDefaultValue = sParamDefaultValue == null ? "" : sParamDefaultValue;
    addMethodsListParamFromTestConfig( rule, map, sParam, sParamDefaultValue, bSkipDisabledElements);
  }
  
  public static boolean containsParamInTestConfig( Rule rule, String sParam) 
  {  
    String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( key, null);
    // Only presence counts, so a stored empty string still gives true.
    return sValue != null;
  }
  
  private static String getRuleDefaultParameter( Rule rule, String sParam)
  {
    String defaultParameter = rule.getRuleDescription().getDefaultParameters().get( sParam);
    // Only logs; the null default is still returned, and callers map it to their own fallback.
    if( defaultParameter == null && !"nullReturners".equals( sParam) ) {
      // a missing "nullReturners" default is not reported
      Logger.INSTANCE.error( "Parameter " + sParam + " does not exist for " + rule.getRuleDescription().getRuleId() + " rule!");
    }
    return defaultParameter;
  }
  
}
