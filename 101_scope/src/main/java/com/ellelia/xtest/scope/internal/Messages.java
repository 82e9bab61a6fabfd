/*
 * Holds the localized strings used by the scope analyzer, its progress manager and the scope
 * result post processor; the fields get their values from NLS.initMessages.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages.  
 */
final class Messages extends NLS
{
  static {
    // No field is assigned in this class, so the fields stay unset until this initializer has run
    // NLS.initMessages on it.
    NLS.initMessages(Messages.class);
  } 
  private Messages() { /* no instances */ }

  public static String SCOPE_ANALYZER_NAME;
  public static String SCOPE_PROCESSOR_NAME;
  public static String SCOPE_PROCESSOR_FORMAT_IN_PROGRESS;
  public static String ANALYZED;
  public static String ANALYZED_PATTERN;
}
