/*
 * Builds the full argument vector for one run of the dm program and hands it, with environment,
 * preferences and a password-masking rule, to the VCMCommand base. The constructor computes the
 * vector once. It starts with the executable path, then the caller's parameters, then each local
 * path made workset-relative. User, optional password, database and server options follow. When
 * any local path exists, stream and optional area options come last. The first local path also
 * fixes the run directory, and subclasses change the vector only by overriding addAreaParam.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.scontrol.internal.serena.api9.DMRoot;
import com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DMCommand extends VCMCommand {

  /**
   * Filled on the first getEnvironment call from that instance's preferences, then reused by every
   * instance of this class and its subclasses.
   */
  private static String[] ENVIRONMENT = null;

  private final String[] _asFullCommand;
  private final IScmPreferences _prefs;

  private static final String COMMAND = "dm";
  private static final String DM_PATH = "prog/dm";
  private static final String PASS_FLAG = "--password";

  public DMCommand(SDSourceControl scontrol, String[] asParameters) throws SourceControlException {
    // Passes UString.EMPTY as the single local path, so the path loop in prepareCommand still runs
    // once.
    this(scontrol, asParameters, UString.EMPTY);
  }

  public DMCommand(SDSourceControl scontrol, String[] asParameters, String... asLocalPaths)
    throws SourceControlException {
    // _prefs is assigned after prepareCommand runs, which is why prepareCommand reads preferences
    // from scontrol rather than from the field.
    _asFullCommand = prepareCommand(scontrol, asParameters, asLocalPaths);
    _prefs = scontrol.getPreferences();
  }

  @Override
  protected IScmPreferences getPreferences() {
    return _prefs;
  }

  @Override
  protected String[] getEnvironment() {
    if (ENVIRONMENT == null) {
      ENVIRONMENT = AbstractSDCommand.prepareEnvironment(_prefs);
    }
    return ENVIRONMENT;
  }

  @Override
  protected String[] getCommand() {
    return _asFullCommand;
  }

  @Override
  protected String[] getMaskedCommand(String[] asCommand) {
    // PASS_FLAG is the option addConnectionParameters places directly before the password.
    return VCMCommand.getMaskedCommand(asCommand, PASS_FLAG);
  }

  @Override
  protected String getId() {
    return COMMAND;
  }

  @Override
  protected boolean isUseByteReader() {
    return false;
  }

  /**
   * Called from the constructor through prepareCommand, before any subclass constructor body runs,
   * so an override must not depend on subclass fields; returning false drops the --area pair.
   */
  protected boolean addAreaParam() {
    return true;
  }

  private String[] prepareCommand(SDSourceControl scontrol, String[] asParameters, String... asLocalPaths)
    throws SourceControlException {
    RepositoryDescription desc = scontrol.getRepositoryDescription();
    IScmPreferences prefs = scontrol.getPreferences();
    List<String> command = new ArrayList<>();
    command.add(getExecutablePath(prefs));
    for (String param : asParameters) {
      command.add(param);
    }

    String sRootDir = null;
    // Each path is appended after the caller's parameters, so the order is executable, subcommand
    // and flags, paths, then connection options.
    for (String path : asLocalPaths) {
      final String sRelativePath = SDUtil.getWorksetRelativePath(desc, prefs, new File(path));
      command.add(sRelativePath);
      // Only the first local path decides the root directory used for the stream, area and run
      // directory.
      if (sRootDir == null) {
        sRootDir = getRootPath(path, sRelativePath);
      }
    }

    addConnectionParameters(desc, command);
    if (sRootDir != null) {
      // Workset information is looked up from the root directory, and its spec becomes the value
      // of --stream.
      SDWorkset workset = SDUtil.getWSInfo(desc, prefs, new File(sRootDir));
      command.add("--stream");
      command.add(workset.getWorksetSpec());
      if (addAreaParam()) {
        command.add("--area");
        command.add(sRootDir);
      }
      // DMStatus later reads this run directory back to resolve its files to relative paths.
      setRunDirectory(sRootDir);
    }
    return command.toArray(new String[command.size()]);
  }

  private static String getExecutablePath(IScmPreferences prefs) throws SourceControlException {
    // Appends prog/dm to the install root that SDUtil.getDMRoot finds from the preferences and
    // returns the absolute path.
    DMRoot root = SDUtil.getDMRoot(prefs);
    return new File(root.getDMRoot(), DM_PATH).getAbsolutePath();
  }

  private static void addConnectionParameters(RepositoryDescription desc, List<String> command) {
    // Both casts require the description to carry the SD-specific property and credential types.
    SDRepositoryProperties props = (SDRepositoryProperties)desc.getRepositoryProperties();
    SDRepositoryCredentials creds = (SDRepositoryCredentials)desc.getRepositoryCredentials();
    command.add("--user");
    command.add(creds.getUser());
    // The password pair is added only when UString.isNonEmpty accepts the password, so the user
    // option can stand alone.
    if (UString.isNonEmpty(creds.getPassword())) {
      command.add(PASS_FLAG);
      command.add(creds.getPassword());
    }
    command.add("--database");
    // Joins database name and connection with @, e.g. name cm and connection dsn1 give cm@dsn1.
    command.add(props.getDbName() + '@' + props.getDbConnection());
    command.add("--server");
    command.add(props.getHost());
  }

  private static String getRootPath(String sLocalPath, String sRelativePath) {
    // Cuts the relative path off the end by length. For example, /ws/proj/src/A.java with
    // src/A.java leaves /ws/proj/, and if FILE_SEPARATOR is / the trailing one is then removed to
    // give /ws/proj.
    String rootPath = sLocalPath.substring(0, sLocalPath.length() - sRelativePath.length());
    if (rootPath.endsWith(IStringConstants.FILE_SEPARATOR)) {
      rootPath = rootPath.substring(0, rootPath.length() - 1);
    }
    return rootPath;
  }
}
