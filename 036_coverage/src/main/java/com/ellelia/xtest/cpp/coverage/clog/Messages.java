package com.ellelia.xtest.cpp.coverage.clog;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the coverage log reader. The constants are the keys of the
 * <code>res/messages.properties</code> bundle of this package.
 */
public final class Messages {

  public static final String LogReader_CORRUPTED_OR_INCOMPLETE_DATA_FILE = "LogReader_CORRUPTED_OR_INCOMPLETE_DATA_FILE"; //$NON-NLS-1$
  public static final String LogReader_UNKNOWN_RECORD_WARNING_FMT = "LogReader_UNKNOWN_RECORD_WARNING_FMT"; //$NON-NLS-1$
  public static final String RecordReader_CORRUPTED_DATA_RECORD = "RecordReader_CORRUPTED_DATA_RECORD"; //$NON-NLS-1$

  private static final String _BUNDLE_NAME = Messages.class.getPackage().getName() + ".res.messages"; //$NON-NLS-1$

  private Messages() {
  }

  /**
   * @return the text of the key, or the key itself between '!' when the bundle lacks it
   */
  public static String getString( String sKey ) {
    try {
      return ResourceBundle.getBundle( _BUNDLE_NAME ).getString( sKey );
    } catch( MissingResourceException e ) {
      return '!' + sKey + '!';
    }
  }

  public static String getFormatted( String sPattern, Object... args ) {
    return MessageFormat.format( sPattern, args );
  }
}
