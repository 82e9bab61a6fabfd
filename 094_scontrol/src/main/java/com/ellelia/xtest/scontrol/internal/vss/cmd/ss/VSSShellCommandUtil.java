/*
 * Short ss.exe actions, each built through createCommand and run synchronously via
 * runShellCommand, which returns true for exit codes 0 and 1. The add helpers pass no repository
 * path, so where items land depends on the project set earlier with setCurrentProject.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSSourceControl;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;

import java.io.File;

/**
 * Util class to execute some short actions using shell vss process
 *
 */
public final class VSSShellCommandUtil {

  /**
   * Prevent instantiation
   */
  private VSSShellCommandUtil() {
  }

  /**
   * Produces: executable, CP, the quoted path, -I-Y, then credentials.
   */
  public static boolean setCurrentProject(VSSSourceControl scontrol,
    String sRepositoryPath) throws VSSException {
    VSSAbstractShellCommand cmdCwd = VSSAbstractShellCommand.createCommand(scontrol,
      IVSSShellCommand.CMD_SET_CURRENT_PROJECT, sRepositoryPath, null
    );
    return cmdCwd.runShellCommand();
  }

  /**
   * Passes the bare file name and runs in the parent folder. createCommand therefore throws
   * IllegalArgumentException if the parent is not an existing directory. Directories add -R so
   * their contents are added recursively.
   */
  public static boolean addItemToCurrentProject(VSSSourceControl scontrol, File file,
    String sRawComment) throws VSSException {
    VSSAbstractShellCommand cmdAdd = VSSAbstractShellCommand.createCommand(scontrol,
      IVSSShellCommand.CMD_ADD_FILE, null, file.isDirectory()
          ? new String[] {
              file.getName(),
              new StringBuilder().append(IVSSShellCommand.FLAG_COMMENT)
                  .append(VSSStringUtil.prepareComment(sRawComment)).toString(),
              IVSSShellCommand.FLAG_RECURSE }
          : new String[] {
              file.getName(),
              new StringBuilder().append(IVSSShellCommand.FLAG_COMMENT)
                  .append(VSSStringUtil.prepareComment(sRawComment)).toString(), },
      file.getParentFile()
    );
    return cmdAdd.runShellCommand();
  }

  public static boolean setWorkingDir(VSSSourceControl scontrol, File file,
    String sRepositoryPath) throws VSSException {
    // Creates the local folder when missing; the mkdirs result is not checked.
    if (!file.exists()) {
      file.mkdirs();
    }
    // Produces Workfold with the quoted repository path followed by the absolute local path.
    VSSAbstractShellCommand cmdSetWkfld = VSSAbstractShellCommand.createCommand(scontrol,
      IVSSShellCommand.CMD_SET_LOCAL_WORKDIR, sRepositoryPath, new String[] {
          file.getAbsolutePath() }
    );
    return cmdSetWkfld.runShellCommand();
  }

  /**
   * "*" adds every item in dir, run from dir, which must exist. No -R is passed here.
   */
  public static boolean addItemsInDir(VSSSourceControl scontrol, File dir, String sRawComment)
    throws VSSException {
    VSSAbstractShellCommand cmdAdd = VSSAbstractShellCommand.createCommand(scontrol,
      IVSSShellCommand.CMD_ADD_FILE, null, new String[] {
          "*", //$NON-NLS-1$
          new StringBuilder().append(IVSSShellCommand.FLAG_COMMENT)
              .append(VSSStringUtil.prepareComment(sRawComment))
              .toString(),
      }, dir
    );
    return cmdAdd.runShellCommand();
  }

  /**
   * Create project using given comment
   * 
   * @param scontrol
   * @param sRepositoryPath
   *          - fully qualified path to parent project
   * @param sNewSubProjectName
   *          - name of project which should be created at <code>sRepositoryPath</code>
   * @param sRawComment
   *          - comment which should be associated with created project
   * @return <code>true</code> when project was created with no errors
   * @throws VSSException
   */
  public static boolean createProject(VSSSourceControl scontrol,
    String sRepositoryPath, String sNewSubProjectName, String sRawComment) throws VSSException {
    // The parent path and new name are combined by VSSStringUtil.getComplete into the quoted
    // target spec, with the prepared comment after -C.
    VSSAbstractShellCommand vssCreatePrjCmd = VSSAbstractShellCommand.createCommand(scontrol,
      IVSSShellCommand.CMD_CREATE_PROJECT, VSSStringUtil.getComplete(sRepositoryPath,
        sNewSubProjectName),
      new String[] {
          new StringBuilder().append(IVSSShellCommand.FLAG_COMMENT)
              .append(VSSStringUtil.prepareComment(sRawComment))
              .toString() }
    );
    return vssCreatePrjCmd.runShellCommand();
  }

}
