package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.vss.VSSSourceControl;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.VSSUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSGetItemInfo;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for every ss.exe based command
 *
 */
@SuppressWarnings("nls")
public abstract class VSSAbstractShellCommand extends VCMCommand {

  private final VSSRepositoryProperties _props;
  private final VSSRepositoryCredentials _creds;
  private final IScmPreferences _prefs;
  private String[] _asEnvironment = null;
  private String[] _asCommand = null;

  /**
   * Two minutes, in milliseconds, applied to every shell command built from this class.
   */
  private static final long _TIMEOUT = 120000L;

  public static final String SSDIR_ENV = "SSDIR";
  public static final String FORCEDIR_ENV = "Force_Dir";
  public static final String FORCEPRJ_ENV = "Force_Prj";

  public static final String YES_VALUE = "Yes"; //$NON-NLS-1$
  public static final String NO_VALUE = "No"; //$NON-NLS-1$

  public static final String VERSION_SEPARATOR = "~";

  /**
   * Any argument starting with this prefix is treated as credentials and masked in logs.
   */
  private static final String FLAG_CREDENTIALS = "-Y";

  protected VSSAbstractShellCommand(VSSSourceControl scontrol) throws VSSException {
    _prefs = scontrol.getPreferences();
    _props = (VSSRepositoryProperties) scontrol.getProperties();
    _creds = (VSSRepositoryCredentials) scontrol.getCredentials();
    // Credentials are checked before the environment is built, so a failing check leaves no
    // command half set up.
    VSSUtil.checkCredentials(_props.getSSDIR(), _creds);

    setupEnv(_props.getSSDIR());
    setTimeout(_TIMEOUT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IScmPreferences getPreferences() {
    return _prefs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isUseByteReader() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void logCommandExitStatus(int exitValue) {
    Logger.getLogger().debug("Command finished with exit code: " + exitValue);
    Logger.getLogger().debug("StdOut: " + getStdOut());
    if (UString.isNonEmptyTrimmed(getStdErr())) {
      Logger.getLogger().debug("StdErr: " + getStdErr());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getMaskedCommand(String[] asCommand) {
    // Returns a copy so the real command keeps the password; credential arguments are replaced by
    // the form with the password shown as five asterisks.
    String[] asSecureLogCommand = new String[asCommand.length];
    for (int i = 0; i < asCommand.length; i++) {
      if (asCommand[i] != null && asCommand[i].startsWith(FLAG_CREDENTIALS)) {
        asSecureLogCommand[i] = getAuthCommandString(false);
      } else {
        asSecureLogCommand[i] = asCommand[i];
      }
    }
    return asSecureLogCommand;
  }

  /**
   * 
   * @param scontrol
   * @param sCommandName
   * @param sRepositoryPathArg
   *          - repository path of file or project
   * @param aCmdParams
   *          - optional command parameters.
   * @return vss command which is not dependant on working directory
   * @throws VSSException
   */
  public static VSSAbstractShellCommand createCommand(VSSSourceControl scontrol, String sCommandName,
    String sRepositoryPathArg, String[] aCmdParams) throws VSSException {
    return createCommand(scontrol, sCommandName, sRepositoryPathArg, aCmdParams, null);
  }

  /**
   * 
   * @param scontrol
   * @param sCommandName
   * @param sRepositoryPathArg
   *          - optional repository path of file or project, can be <code>null</code>
   * @param aCmdParams
   *          - optional command parameters.
   * @param workingDir
   *          - working directory that is interpreted by shell command as current directory. This is optional value and can
   *          be <code>null</code>.
   * @return vss command
   * @throws VSSException
   */
  public static VSSAbstractShellCommand createCommand(VSSSourceControl scontrol, String sCommandName,
    final String sRepositoryPathArg, String[] aCmdParams, File workingDir) throws VSSException {
    if (workingDir != null) {
      if (!workingDir.exists() || !workingDir.isDirectory()) {
        throw new IllegalArgumentException("Illegal working dir:" + workingDir.getAbsolutePath());
      }
    }

    IScmPreferences prefs = scontrol.getPreferences();

    // Capacity covers the executable and command name plus the parameters; the quoted path,
    // confirm flag and credentials grow the list past it.
    final List<String> cmdList = new ArrayList<String>(
      2 + ((aCmdParams == null) ? 0 : aCmdParams.length));
    cmdList.add(0, getExecutable(prefs));
    cmdList.add(sCommandName);
    if (sRepositoryPathArg != null) {
      // The path is wrapped in quotes so spaces stay inside one argument.
      cmdList.add(new StringBuilder().append('"').append(sRepositoryPathArg).append('"').toString());
    }
    if (aCmdParams != null) {
      for (String aCmdParam : aCmdParams) {
        cmdList.add(aCmdParam);
      }
    }
    // Auto-confirm always goes last before credentials, so prompts never block the process.
    cmdList.add(IVSSShellCommand.FLAG_AUTO_CONFIRM);

    // Credentials are added inside prepareCommand, not here, so the password is only in the list
    // at execution time. Each call appends another credential argument, and a null from
    // getAuthCommandString is added as a null element.
    VSSAbstractShellCommand cmd = new VSSAbstractShellCommand(scontrol) {
      @Override
      protected String[] prepareCommand() {
        // credentials parameter is added right before command execution
        cmdList.add(getAuthCommandString(true));
        return cmdList.toArray(new String[cmdList.size()]);
      }

    };
    if (workingDir != null) {
      cmd.setRunDirectory(workingDir.getAbsolutePath());
    }
    return cmd;
  }

  /**
   * Execute this command with VSS command line
   * 
   * @return execution exit code from shell
   * @throws SourceControlException
   *           when shell invoker has some IO problems
   */
  @Override
  public int executeCommand() throws SourceControlException {
    try {
      // The command is built and stored before execution because getCommand only returns this
      // stored array.
      _asCommand = prepareCommand();
    } catch (VSSException vsse) {
      // command preparation failed
      throw new SourceControlException("Command preparation failed", vsse);
    }
    return super.executeCommand();
  }

  /**
   * Final method which returns command to execute. At the moment when this method is called protected parts of command already
   * should be prepared
   * 
   * @return - valid command to execute
   */
  @Override
  protected final String[] getCommand() {
    return _asCommand;
  }

  /**
   * Perform preparation of command before execution. During preparation should be performed analysis of local files which could
   * affected during command execution
   * 
   * @return command to execute
   * @throws VSSException
   */
  protected abstract String[] prepareCommand() throws VSSException;

  /**
   * Get executable for specific plugin preferences
   * 
   * @param prefs
   * @return executable string( by default is <code>ss.exe</code>)
   */
  public static String getExecutable(IScmPreferences prefs) {
    // A non-null preference value wins, even when it is empty.
    String sExecutable = prefs.getClientSettings("vss"); //$NON-NLS-1$
    return sExecutable != null ? sExecutable
        : IVSSShellCommand.EXECUTABLE_NAME;
  }

  protected final String getExecutable() {
    return getExecutable(_prefs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final String getId() {
    return IVSSShellCommand.EXECUTABLE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getEnvironment() {
    return VSSUtil.getCompleteWin32Environment(_asEnvironment, VSSUtil.ENV_VSS_VARIABLES);
  }

  /**
   * Simple wrapper over {@link #executeCommand()}
   * 
   * @return <code>true</code> when command is successfully executed
   * @throws VSSException
   *           when underlying command execution throws io error
   */
  public final boolean runShellCommand() throws VSSException {
    try {
      int iPerformedOk = executeCommand();

      // Exit codes 0 and 1 both count as success; any other code returns false.
      if (iPerformedOk == 0 || iPerformedOk == 1) {
        return true;
      }
      return false;

    } catch (SourceControlException e) {
      throw new VSSException(e, false);
    }
  }

  protected VSSRepositoryCredentials getCredentials() {
    return _creds;
  }

  protected VSSRepositoryProperties getProperies() {
    return _props;
  }

  /**
   * Return VSS item which correspond given <code>sMixedPath</code> which can represent local file or repository path.
   * 
   * @param sMixedPath
   * @return VSS item for the given path
   * @throws VSSException
   */
  protected final VSSItem getVSSItem(String sMixedPath) throws VSSException {
    // A string that is a valid repository path is used directly; anything else is converted from a
    // local path first.
    VSSGetItemInfo infoCmd = new VSSGetItemInfo(_props, _creds);
    if (VSSStringUtil.isValidVSSPath(sMixedPath)) {
      infoCmd.setRepositoryPath(sMixedPath);
    } else {
      infoCmd.setRepositoryPath(VSSStringUtil.localToRepositoryPath(sMixedPath, getProperies(),
        getCredentials()));
    }
    infoCmd.runOLECommand();
    return infoCmd.getItem();
  }

  /**
   * Return command which represents login credentials.
   * 
   * @param bIncludePassword
   *          flag telling should password string be included in command string
   * @return command string which represents user credentials or null string in case when no login credentials could be retrieved
   */
  protected final String getAuthCommandString(boolean bIncludePassword) {
    // Returns null with no user, so callers must skip adding it. The password part is added only
    // when it is not blank, e.g. -Y"bob","secret" or, for logs, -Y"bob","*****".
    if (_creds == null || _creds.getUser() == null) {
      return null;
    }
    String str = new StringBuilder().append('"').append(_creds.getUser()).append('"').toString();
    if (UString.isNonEmptyTrimmed(_creds.getPassword())) {
      str = str.concat(new StringBuilder()
          .append(',')
          .append('"')
          .append(bIncludePassword ? _creds.getPassword()
              : "*****")
          .append('"')
          .toString());
    }
    return new StringBuilder().append(FLAG_CREDENTIALS).append(str).toString();
  }

  /**
   * Setup environment for ss execution process: add necessary environment variables.<br>
   * Windows behavior.
   */
  private void setupEnv(String sSsDir) {
    // Three variables: the database directory, plus Force_Dir and Force_Prj both set to No.
    _asEnvironment = new String[3];
    _asEnvironment[0] = new StringBuilder().append(SSDIR_ENV).append('=').append(sSsDir).toString();
    _asEnvironment[1] = new StringBuilder().append(FORCEDIR_ENV).append('=').append(NO_VALUE).toString(); //$NON-NLS-1$
    _asEnvironment[2] = new StringBuilder().append(FORCEPRJ_ENV).append('=').append(NO_VALUE).toString(); //$NON-NLS-1$
  }
}
