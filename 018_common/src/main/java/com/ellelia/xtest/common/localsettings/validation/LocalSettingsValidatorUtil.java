package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator.ValidationResult;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator.ValidationStatus;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility for localsettings validation
 * 
 *
 */
public final class LocalSettingsValidatorUtil {
  
  public static final String SETTING_LIST_ITEM_PREFIX = "   - ";

  private LocalSettingsValidatorUtil() {
    // do nothing
  }
  
  /**
   * Validate given properties with rules and messages obtained from validatorPreferences.
   * @param validatorPreferences Preferences for validator used to collect validation rules and messages.
   * @param propertiesToValidate Properties to be validated.
   * @return Result of validation.
   */
  public static ValidationResults validate(Properties validatorPreferences, Properties propertiesToValidate) {
    return validate(validatorPreferences, propertiesToValidate, EmptyConsole.getInstance());
  }

  /**
   * Validate given properties with rules and messages obtained from validatorPreferences.
   * @param validatorPreferences Preferences for validator used to collect validation rules and messages.
   * @param propertiesToValidate Properties to be validated.
   * @param console Output console for printing out possible problems during validation.
   * @return Result of validation.
   */
  public static ValidationResults validate(Properties validatorPreferences, Properties propertiesToValidate, IConsole console) {
    
    // The validation switch is read from the validator preferences in this overload.
    if (!shouldValidate(validatorPreferences)) {
      return new ValidationResults();
    }
    
    Properties rules = collectValidationRules(validatorPreferences);
    Properties messages = collectValidationMessages(validatorPreferences);
    LocalSettingsValidator validator = new LocalSettingsValidator(rules, messages);
    
    return performValidation(validator, propertiesToValidate, console);
  }
  
  /**
   * Validate given properties with given validator and preferences for validator.
   * @param validator Validator for properties.
   * @param propertiesToValidate Properties to be validated.
   * @param console Output console for printing out possible problems during validation.
   * @return Result of validation.
   */
  public static ValidationResults validate(LocalSettingsValidator validator, 
                                           Properties propertiesToValidate, 
                                           IConsole console) {
    
    // In this overload the settings.validation switch is read from the properties being validated.
    if (!shouldValidate(propertiesToValidate)) {
      return new ValidationResults();
    }
    
    return performValidation(validator, propertiesToValidate, console);
  }

  private static ValidationResults performValidation(LocalSettingsValidator validator, 
                                                     Properties propertiesToValidate, 
                                                     IConsole console) {
    ValidationResults validationResults = performValidation(validator, propertiesToValidate);

    List<String> messages = validationResults.getProblemMessages();    
    
    for (String sMessage : messages) {
      console.writeln(sMessage, MessageSeverity.HIGH);
    }
    
    return validationResults;
  }

  /**
   * The TreeMap walks statuses in enum order, so groups appear as unknown keys, unknown values,
   * then trimming; the OK group adds no lines.
   */
  private static List<String> getProblemMessages(Map<ValidationStatus, Collection<ValidationResult>> validationResults) {
    List<String> messages = new ArrayList<String>();
    
    for (Map.Entry<ValidationStatus, Collection<ValidationResult>> entry : validationResults.entrySet()) {

      ValidationStatus status = entry.getKey();
      Collection<ValidationResult> validatedLocalsettings = entry.getValue();
      
      if (validatedLocalsettings.isEmpty()) {
        continue;
      }
      
      if (status == ValidationStatus.UnknownKey) {
        messages.add(Messages.UNKNOWN_KEYS);
      } else if (status == ValidationStatus.UnknownValue) {
        messages.add(Messages.UNKNOWN_VALUES);
      } else if (status == ValidationStatus.ValueNeedsTrimming) {
        messages.add(Messages.VALUES_NEED_TRIMMING);
      } else {
        continue;
      }
      
      for (ValidationResult result : validatedLocalsettings) {
        // The value is split into tokens and rejoined with single spaces, so runs of whitespace
        // shown in a message may differ from the stored value.
        String values[] = UString.toCommandArray(result.getValue(), false);
        
        StringBuffer message = new StringBuffer();
        message.append(SETTING_LIST_ITEM_PREFIX).append(result.getKey()).append("=");
        for (int i = 0;  i < values.length; i++) {
          message.append(values[i]);
          if (i != values.length - 1) {
            message.append(" ");
          }
        }
        String sCustomMessage = result.getCustomMessage();
        // A blank custom message adds no " - " suffix.
        if (sCustomMessage != null && sCustomMessage.trim().length() > 0) {
          message.append(" ").append("-").append(" ").append(sCustomMessage);
        }
        
        messages.add(message.toString());
      }
    }
    return messages;
  }
  
  private static ValidationResults performValidation(LocalSettingsValidator validator, Properties propertiesToValidate) {
    ValidationResults validationResults = new ValidationResults();
    
    for (Enumeration<?> propertiesNames = propertiesToValidate.propertyNames(); propertiesNames.hasMoreElements();) {
      String sKey = (String) propertiesNames.nextElement();
      // Keys whose trimmed form starts with "#" are skipped.
      if (UString.startsWithIgnoreCase(UString.trim(sKey), "#")) {
        continue;
      }
      
      // Uses get instead of getProperty so that Integer and Boolean values placed directly in the
      // table can be checked; other value types and defaults-only keys are skipped.
      Object value = propertiesToValidate.get(sKey);
      
      String sValue = null;
      
      if (value instanceof String) {
        sValue = (String)value;
      } else if( value instanceof Integer) {
        sValue = ((Integer)value).toString();
      } else if( value instanceof Boolean) {
        sValue = ((Boolean)value).toString();
      } else {
        continue;
      }
      
      ValidationResult result = validator.validate(sKey, sValue);
      validationResults.add(result);
    }
    return validationResults;
  }
  
  /**
   * Check if settigs validation should be performed according to value of 
   * <code>settings.validation</code> property. If validation is not declared, then validation should 
   * be performed.
   * @param preferences
   * @return
   */
  public static boolean shouldValidate(Properties preferences) {
    String sValidationEnabled = preferences.getProperty("settings.validation");
    if (sValidationEnabled == null) {
      return true;
    } else {
      // Any value other than a case-insensitive "true" turns validation off.
      return Boolean.parseBoolean(sValidationEnabled);
    }    
  }
  
  /**
   * Collect validation rules from registered providers.
   * @param preferences
   * @return Collected validation rules.
   */
  public static Properties collectValidationRules(Properties preferences) {
    
    Properties allRules = new Properties();
    
    List<IPreferenceValidationRules> servicesList = ServiceUtil.getServices(IPreferenceValidationRules.class);
    
    for (IPreferenceValidationRules service : servicesList) {
      Properties rules = service.getRules(preferences);
      // Later services overwrite earlier ones for the same key, so service order decides
      // conflicts.
      allRules.putAll(rules);
    }
    
    return allRules;
  }
  
  /**
   * Collect validation messages from registered providers.
   * @param preferences
   * @return Collected validation messages.
   */
  public static Properties collectValidationMessages(Properties preferences) {
    
    Properties allMessages = new Properties();
    
    List<IPreferenceValidationRules> servicesList = ServiceUtil.getServices(IPreferenceValidationRules.class);
    
    for (IPreferenceValidationRules service : servicesList) {
      Properties rules = service.getMessages(preferences);
      // A null from a provider is tolerated here, but not in collectValidationRules.
      if (rules != null) {
        allMessages.putAll(rules);
      }
    }
    
    return allMessages;
  }

  /**
   * Contains validation results gathered during LocalSettingsValidatorUtil.performValidation. 
   */
  public static class ValidationResults {
    
    private final Map<ValidationStatus, Collection<ValidationResult>> _validationResult = 
      new TreeMap<ValidationStatus, Collection<ValidationResult>>();

    ValidationResults() {
      // not public constructor
    }
    
    public Collection<ValidationResult> get(ValidationStatus status) {
      // Returns null, not an empty collection, for a status with no results.
      return _validationResult.get(status);
    }
    
    public List<String> getProblemMessages() {
      return LocalSettingsValidatorUtil.getProblemMessages(_validationResult);
    }

    void add(ValidationResult result) {
      ValidationStatus status = result.getStatus();
      Collection<ValidationResult> validatedLocalsettings = _validationResult.get(status);
      if (validatedLocalsettings == null) {
        // A TreeSet orders results by key within the status and drops a second result with the
        // same key.
        validatedLocalsettings = new TreeSet<ValidationResult>();
        _validationResult.put(status, validatedLocalsettings);
      }
      validatedLocalsettings.add(result);
    }

  }

}
