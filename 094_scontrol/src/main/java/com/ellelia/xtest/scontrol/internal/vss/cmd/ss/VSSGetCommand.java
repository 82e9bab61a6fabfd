package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSSourceControl;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This command perform get operation on VSSFile or VSSProject( and its descendants) in respect to VSS project-files mapping
 *
 */
public class VSSGetCommand extends VSSAbstractShellCommand {
  private final String _sPath;
  private final boolean _bRecursive;
  /**
   * Chooses between the replace-writable and merge-writable get flags.
   */
  final boolean _bOverwriteLocalModification;

  /**
   * Creates get command; retrieved files are not checked out
   * 
   * @param scontrol
   * @param sLocalPath
   * @param bRecursive
   * @param bOverwriteLocalModifications
   * @throws VSSException
   */
  public VSSGetCommand(VSSSourceControl scontrol, String sLocalPath, boolean bRecursive,
    boolean bOverwriteLocalModifications) throws VSSException {
    super(scontrol);
    _bRecursive = bRecursive;
    _sPath = sLocalPath;
    _bOverwriteLocalModification = bOverwriteLocalModifications;
  }

  @Override
  protected String[] prepareCommand() throws VSSException {
    VSSItem info = null;
    // The item lookup decides whether the run directory is the file's parent or the path itself.
    info = getVSSItem(_sPath);
    String sLocalPath = null;
    // A repository path is mapped to its working folder; anything else is taken as a local path.
    if (VSSStringUtil.isValidVSSPath(_sPath)) {
      sLocalPath = VSSStringUtil.getWorkingPath(getProperies().getSSDIR(), _sPath,
        getCredentials());
    } else {
      // is local spec
      sLocalPath = _sPath;
    }
    File file = new File(sLocalPath);
    File runDir = null;
    if (info.isFile()) {
      runDir = file.getParentFile();
      setRunDirectory(file.getParent());
    } else {
      // directory
      runDir = file;
      setRunDirectory(file.getAbsolutePath());
    }
    Logger.getLogger().info("VSSGetCommand will affect:" + file.getAbsolutePath());
    // Get needs the target directory to exist, so it is created here; the result of mkdirs is not
    // checked.
    if (!runDir.exists()) {
      // for get command target directory has to exists
      runDir.mkdirs();
    }

    List<String> cmd = new ArrayList<String>();
    cmd.add(getExecutable());
    cmd.add(IVSSShellCommand.CMD_GET);
    // Only the item name is passed because the process runs inside the target directory.
    cmd.add(
      new StringBuilder().append('"').append(info.getName()).append('"').toString());
    cmd.add(IVSSShellCommand.FLAG_AUTO_CONFIRM);
    if (_bRecursive) {
      cmd.add(IVSSShellCommand.FLAG_RECURSE);
    }
    if (_bOverwriteLocalModification) {
      cmd.add(IVSSShellCommand.FLAG_GET_REPLACE_WRITEONLY);
    } else {
      cmd.add(IVSSShellCommand.FLAG_GET_MERGE_WRITEONLY);
    }
    cmd.add(IVSSShellCommand.FLAG_KEEP_LOCAL_WRITABLE);
    cmd.add(IVSSShellCommand.FLAG_GET_COMPARE_BY_CONTENT);

    // add possible authentication info
    String authStr = getAuthCommandString(true);
    if (authStr != null) {
      cmd.add(authStr);
    }
    return cmd.toArray(new String[cmd.size()]);
  }

}
