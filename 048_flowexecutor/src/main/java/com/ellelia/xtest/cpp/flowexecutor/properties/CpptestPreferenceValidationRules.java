package com.ellelia.xtest.cpp.flowexecutor.properties;

import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;

import java.util.Properties;

/**
 * Validation rules of the C/C++ analysis settings: every key beginning with "cpptest." is a known
 * setting of any value.
 */
public class CpptestPreferenceValidationRules implements IPreferenceValidationRules {

  @Override
  public Properties getRules( Properties prefs ) {
    Properties rules = new Properties();
    // One pattern entry covers every key starting with "cpptest.", with any value, so a new
    // setting needs no change here; prefs is not read.
    rules.setProperty( "$REGEXP{cpptest\\..*}", "$ANY" ); //$NON-NLS-1$ //$NON-NLS-2$
    return rules;
  }

  @Override
  public Properties getMessages( Properties prefs ) {
    return new Properties();
  }
}
