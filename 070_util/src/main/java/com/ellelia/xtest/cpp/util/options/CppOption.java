/*
 * Formats one option either as a command-line argument or as a .psrc entry, using MessageFormat
 * patterns whose {0} and later placeholders take the given values. Either pattern may be null;
 * that form is then unavailable and its getter returns null.
 */
package com.ellelia.xtest.cpp.util.options;

import java.io.File;
import java.text.MessageFormat;

public class CppOption {

  /*
   * Command line format, i.e. "--myOption="{0}""
   */
  private String _sCommandLineFormat = null;

  /*
   * .psrc entry format, i.e. "pscom.myOption {0}"
   */
  private String _sPsrcFormat = null;

  public CppOption(String sCommandLineFormat, String sPsrcFormat) {
    _sCommandLineFormat = sCommandLineFormat;
    _sPsrcFormat = sPsrcFormat;
  }

  public String getCommandLineFormat(String... asValues) {
    return getFormatted(_sCommandLineFormat, asValues);
  }

  public String getPsrcFormat(boolean bValue) {
    // A boolean becomes "on" or "off"; e.g. the pattern "pscom.x {0}" with true gives "pscom.x
    // on".
    return getPsrcFormat(new String[] { bValue ? ICppOptionConstants.OPT_VAL_ON : ICppOptionConstants.OPT_VAL_OFF });
  }

  public String getPsrcFormat(File file) {
    return getPsrcFormat(new String[] { file.getPath() });
  }

  public String getPsrcFormat(String... asValues) {
    return getFormatted(_sPsrcFormat, asValues);
  }

  /**
   * MessageFormat treats single quotes as escapes, so a literal apostrophe in a pattern has to be
   * doubled.
   */
  private static String getFormatted(String sFormat, String[] asValues) {
    String sFormatted = null;
    if (sFormat != null) {
      sFormatted = MessageFormat.format(sFormat, (Object[]) asValues);
    }
    return sFormatted;
  }
}
