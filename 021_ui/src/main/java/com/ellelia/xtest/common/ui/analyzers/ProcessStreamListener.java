/*
 * Forwards trimmed text from a process stream. Lines starting with "[" that also contain "]" go
 * straight to the console. Other lines go to handleLogMessage, which parses "LEVEL|message" lines
 * and gathers multi-line entries until a line containing LOG_END, keeping the open entry in fields
 * across calls. Lines it does not claim go to the console when forwarding is on and a console
 * exists, and are otherwise logged as warnings.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.process.IParasoftStreamListener;
import com.ellelia.xtest.common.process.IParasoftStreamMonitor;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.logging.api.ParasoftLevel;

/**
 * Writes the process output to the {@link IConsole}.
 *
 */
public class ProcessStreamListener implements IParasoftStreamListener {

  private final IConsole _console;
  /**
   * Non-null only while a multi-line entry is open; its level is stored in the next field.
   */
  private StringBuilder _multiLineLog = null;
  private ParasoftLevel _multiLineLogLevel = null;
  private final boolean _bForwardToConsole;

  public ProcessStreamListener(IConsole console, boolean bForwardToConsole) {
    _console = console;
    _bForwardToConsole = bForwardToConsole;
  }

  @Override
  public void streamAppended(String sText, IParasoftStreamMonitor monitor) {
    
    if (UString.isEmpty(sText))
      return;
    
    sText = sText.trim();
    
    final int index = sText.indexOf(']');
    // Since the text starts with "[", index > 0 simply means a "]" is present, as in "[12%] x".
    if (sText.startsWith("[") && index > 0) //$NON-NLS-1$
    {
      // Show out the result.
      if (_console!=null)
      {
        _console.writeln(sText, MessageSeverity.HIGH);
      }
    
    }
    else // Check the message is the log or not
    {
      if (handleLogMessage(sText) == false) {
        if (_bForwardToConsole && _console != null) {
          _console.writeln(sText, MessageSeverity.HIGH);
        } else {
          Logger.getLogger().warn(getLogPrefix() + sText);
        }
      }
    }
    
  }
  
  private static final String LOG_PREFIX = "[Custom Analyser] "; //$NON-NLS-1$
  private static final String LOG_END = "at com.ellelia"; //$NON-NLS-1$
  
  protected String getLogPrefix() {
    return LOG_PREFIX;
  }

  private void log(String sText, ParasoftLevel level) {
    Logger.getLogger().log(getLogPrefix() + sText, level, null);
  }

  private boolean handleLogMessage(String sText) {
    // A line ending in "[" is logged at once, cut before the character preceding the last "["
    // ("abc [" gives "abc"), at the open entry's level or WARN; the open entry is left untouched.
    if (sText.endsWith("[")) { //$NON-NLS-1$
      log(sText.substring(0, Math.max(0, sText.lastIndexOf("[")-1)), _multiLineLogLevel==null ? ParasoftLevel.WARN : _multiLineLogLevel); //$NON-NLS-1$
      return true;
    }
    
    // A line of the form "LEVEL|message" starts a new log entry
    final int idx = sText.indexOf('|');
    if (idx >= 0) {
      final String sLevelText = sText.substring(0, idx);
      // The text before the first '|' counts as a level only if it parses to something other than
      // OFF; otherwise the line falls through and is treated as a continuation.
      final ParasoftLevel level = ParasoftLevel.toLevel(sLevelText, ParasoftLevel.OFF);
      if (ParasoftLevel.OFF.getLevel() != level.getLevel()) {
        sText = sText.substring(idx + 1);
        // An entry that already contains LOG_END is complete on one line; otherwise any open entry
        // is flushed and a new one is started.
        if (sText.contains(LOG_END)) {
          log(sText, level);
        }
        else {
          if (_multiLineLog != null) {
            log(_multiLineLog.toString(), _multiLineLogLevel);
          }
          _multiLineLog = new StringBuilder();
          _multiLineLogLevel = level;
          _multiLineLog.append(sText).append(IStringConstants.LINE_SEPARATOR);
        }
        return true;
      }
    }
    
    // Continuation lines join the open entry, and a line containing LOG_END logs the entry and
    // closes it.
    if (_multiLineLog != null) {
      _multiLineLog.append(sText).append(IStringConstants.LINE_SEPARATOR);

      if (sText.contains(LOG_END)) {
        log(_multiLineLog.toString(), _multiLineLogLevel);
        _multiLineLog = null;
      }
      return true;
    }
    
    // False only when no entry is open, leaving the caller to decide where the line goes.
    return false;
  }

}
