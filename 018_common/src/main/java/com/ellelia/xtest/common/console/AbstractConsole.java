/*
 * Filters console output by the verbosity level read from ConsolePreferences and passes whatever
 * gets through to the subclass's writeRaw. write is the single gate: writeln, info, warn and error
 * all go through it, and the last three add a bracketed tag before the text. A flag shared by
 * write and separator stops a separator from repeating until some message has been written in
 * between.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.MessageFormat;

/**
 * Abstract consoles class that provide messages according to
 * verbosity level from preferences
 *
 */
public abstract class AbstractConsole implements //
  IConsole, //
  ILeveledConsole {

  private ConsolePreferences _preferences = null;

  /**
   * Keeps state about last line - was it empty or not
   */
  private boolean _bSeparatorLineWritten = false;

  /**
   * Should consist two fields place holders: verbosity, message.
   */
  private static final String MESSAGE_PATTERN = "[{0}] {1}";

  /**
   * Context-data key that records that the unknown-verbosity notice has been printed, so later
   * writes in the same service context skip it.
   */
  private static final String CONSOLE_INFO_PRINTED_KEY = "console.info.printed.key";

  /**
   * Constructor
   *
   * @param context
   */
  protected AbstractConsole(IParasoftServiceContext context) {
    _preferences = new ConsolePreferences(context);
  }

  /**
   * Gives access to console preferences
   *
   * @return Preferences for this console
   */
  protected ConsolePreferences getConsolePreferences() {
    return _preferences;
  }

  @Override
  public void write(String sMessage, MessageSeverity severity) {
    MessageSeverity verbosityLevel = _preferences.getVerbosityLevel();
    // The preferences return null for a stored level other than low, normal or high. The notice is
    // written raw, and the console then falls back to LOW, the level that ConsolePreferences maps
    // to high verbosity.
    if (verbosityLevel == null) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(_preferences.getContext(), CONSOLE_INFO_PRINTED_KEY);
      if (!bInfoPrinted) {
        writeRaw("CONSOLE CONFIGURATION PROBLEM: unknown verbosity level in console preferences." + IStringConstants.LINE_SEPARATOR);
        ServiceContextLocalData.addContextData(_preferences.getContext(), CONSOLE_INFO_PRINTED_KEY, Boolean.TRUE);
      }
      verbosityLevel = MessageSeverity.LOW;
    }
    // A message passes when its severity's ordinal is not below the threshold's. Any output that
    // passes clears the flag, which allows the next separator.
    if (severity.ordinal() >= verbosityLevel.ordinal()) {
      writeRaw(sMessage);
      _bSeparatorLineWritten = false;
    }
  }

  @Override
  public void writeln(String sMessage, MessageSeverity severity) {
    write(sMessage + IStringConstants.LINE_SEPARATOR, severity);
  }

  @Override
  public void writeln(String sMessage) {
    write(sMessage + IStringConstants.LINE_SEPARATOR, MessageSeverity.NORMAL);
  }

  @Override
  public void info(String sMessage) {
    String sPrefixedMessage = MessageFormat.format(MESSAGE_PATTERN, "INFO", sMessage);
    write(sPrefixedMessage, MessageSeverity.NORMAL);
  }

  @Override
  public void warn(String sMessage) {
    String sPrefixedMessage = MessageFormat.format(MESSAGE_PATTERN, "WARN", sMessage);
    // Warnings use NORMAL severity, so they are filtered like info and not like error.
    write(sPrefixedMessage, MessageSeverity.NORMAL);
  }

  @Override
  public void error(String sMessage) {
    String sPrefixedMessage = MessageFormat.format(MESSAGE_PATTERN, "ERROR", sMessage);
    write(sPrefixedMessage, MessageSeverity.HIGH);
  }

  /**
   * Write raw message to the console. Message verbosity is always ignored
   *
   * @param sMessage
   */
  protected abstract void writeRaw(String sMessage);

  @Override
  public void separator() {
    separator(MessageSeverity.NORMAL);
  }

  @Override
  public void separator(MessageSeverity severity) {
    // Unlike write, a null verbosity level suppresses the separator instead of falling back to
    // LOW. A separator is written only once until write clears the flag.
    if (!_bSeparatorLineWritten) {
      MessageSeverity verbosityLevel = _preferences.getVerbosityLevel();
      if ((verbosityLevel != null) && (severity.ordinal() >= verbosityLevel.ordinal())) {
        _bSeparatorLineWritten = true;
        writeRaw(IStringConstants.LINE_SEPARATOR);
      }
    }
  }

}
