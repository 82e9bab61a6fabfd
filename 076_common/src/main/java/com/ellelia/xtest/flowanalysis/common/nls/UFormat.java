package com.ellelia.xtest.flowanalysis.common.nls;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.text.MessageFormat;

/**
 * Utility class for formatting messages.
 */
public class UFormat {
  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(UFormat.class);
  /**
   * Creates string in specified format.
   * @see MessageFormat
   * @param sPattern string containing template for message
   * @param aArgs arguments
   * @return the formatted message, or the pattern if it could not be formatted
   */
  public static final String format(final String sPattern, final Object... aArgs) {
    // A null pattern yields "" rather than throwing.
    if (sPattern == null) {
      LOGGER.warn("Format pattern not provided.");
      return "";
    }
    // An explicit null array yields the raw pattern unformatted.
    if (aArgs == null) {
      LOGGER.warn("Format arguments not provided.");
      return sPattern;
    }
    try {
      return MessageFormat.format(sPattern, aArgs);
    } catch (final IllegalArgumentException iae) {
      LOGGER.warn(iae);
      return sPattern;
    }    
  }
}
