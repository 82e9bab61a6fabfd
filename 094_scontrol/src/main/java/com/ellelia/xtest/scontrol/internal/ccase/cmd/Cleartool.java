/*
 * Runs a single cleartool invocation through the VCMCommand base class. The constructor puts the
 * executable named in the preferences ahead of the given arguments and applies the working
 * directory and timeout when they are supplied. executeCommand then judges the result by stderr
 * rather than by the exit code.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Cleartool extends VCMCommand {
  private final String[] _asCommand;
  private final IScmPreferences _prefs;

  Cleartool(final IScmPreferences preferences, final String[] asCommand, final String sWorkingDirectory, final long lTimeout) {
    final List<String> cmdList = new ArrayList<String>(asCommand.length + 1);
    cmdList.add(CleartoolCommand.getCleartoolExecutable(preferences));
    cmdList.addAll(Arrays.asList(asCommand));

    _prefs = preferences;
    _asCommand = cmdList.toArray(new String[cmdList.size()]);
    if (sWorkingDirectory != null) {
      setRunDirectory(sWorkingDirectory);
    }

    // A zero or negative timeout is not passed on, so the base class keeps its own setting.
    if (lTimeout > 0) {
      setTimeout(lTimeout);
    }
  }

  @Override
  public int executeCommand()
    throws SourceControlException {
    int exitCode = super.executeCommand();

    final String sError = getStdErr();
    // Any non-blank stderr that does not begin with the warning prefix throws, even if the exit
    // code is 0. Warnings are only logged, and the exit code is returned.
    if (UString.isNonEmptyTrimmed(sError)) {
      if (sError.startsWith(WARNING_MESSAGE)) {
        Logger.getLogger().warn(sError);
      } else {
        if(isNotEnoughSpaceError(sError)) {
          throw new ExplainedSourceControlException(sError);
        }
        throw new SourceControlException(sError);
      }
    }

    return exitCode;
  }

  @Override
  protected IScmPreferences getPreferences() {
    return _prefs;
  }

  @Override
  protected String[] getCommand() {
    return _asCommand;
  }

  @Override
  protected String getId() {
    return "cleartool"; //$NON-NLS-1$
  }

  /**
   * Lower-cases the message before searching for the lower-case phrase, so the match ignores case.
   * It only reports true on Unix, so elsewhere the same text raises a plain
   * SourceControlException.
   */
  private static boolean isNotEnoughSpaceError(final String sErrorMessage){
    if(UString.isEmptyTrimmed(sErrorMessage)) {
      return false;
    }
    if(SystemInfoUtil.isUnixOS()) {
      if(sErrorMessage.toLowerCase().indexOf(NOT_ENOUGHT_SPACE) >= 0){
        return true;
      }
    }
    return false;
  }

  private static final String WARNING_MESSAGE = "cleartool: Warning:";

  private static final String NOT_ENOUGHT_SPACE = "not enough space";
}
