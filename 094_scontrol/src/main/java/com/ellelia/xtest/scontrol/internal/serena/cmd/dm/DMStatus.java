/*
 * Runs dm stat for a set of files and maps each file to a controlled/modified status. parseOutput
 * reads each line as a flag, whitespace and a relative path, keyed by normalized path. getStatuses
 * resolves each input file against the run directory DMCommand set and normalizes it the same way
 * before looking it up. Files absent from the output count as controlled and unmodified, and files
 * that cannot be made relative count as not controlled.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DMStatus extends DMCommand {

  /**
   * Kept so results are reported against the caller's File objects in their original order.
   */
  private final File[] _aFiles;

  public DMStatus(SDSourceControl scontrol, File[] aFiles) throws SourceControlException {
    super(scontrol, new String[]{ "stat" }, SourceControlUtil.toAbsolutePaths(aFiles));
    _aFiles = aFiles;
  }

  public FilesStatuses getStatuses() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    Map<String, IFileStatus> statuses = parseOutput(sOutput);
    FilesStatuses result = new FilesStatuses();
    // Set by DMCommand from the first file's root, so every file is resolved against that root.
    final String sRootDir = getRunDirectory();
    for (File file : _aFiles) {
      String sRelativePath = SDUtil.getRelativePath(sRootDir, file.getAbsolutePath());
      if (sRelativePath == null) {
        Logger.getLogger().warn(
          "Cannot find relative path for: " + file.getAbsolutePath() + " RootDir=" + sRootDir);
        result.addStatus(file, FileStatus.NOT_CONTROLLED);
      } else {
        sRelativePath = normalizePath(sRelativePath);
        IFileStatus status = statuses.get(sRelativePath);
        if (status == null) {
          // A file not listed by stat is treated as controlled and unmodified.
          status = new FileStatus(true, false);
        }
        result.addStatus(file, status);
      }
    }
    return result;
  }

  public static Map<String, IFileStatus> parseOutput(String sOutput) {
    Map<String, IFileStatus> result = new HashMap<>();
    StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n");
    while (tokenizer.hasMoreTokens()) {
      String sLine = tokenizer.nextToken().trim();
      // The line is trimmed first, so only lines whose second character is whitespace are read;
      // e.g. "M  src/A.java" gives flag M and path src/A.java.
      if (sLine.length() > 1 && Character.isWhitespace(sLine.charAt(1))) {
        char flag = sLine.charAt(0);
        String sRelativePath = sLine.substring(1).trim();
        if (sRelativePath.length() == 0) {
          continue;
        }

        boolean bControlled = true;
        boolean bModified = false;
        // Flags !, ? and A mark the file not controlled; C, D and M mark it controlled and
        // modified; any other flag leaves it controlled and unmodified.
        switch (flag) {
          case '!':
          case '?':
          case 'A':
            bControlled = false;
            break;
          case 'C':
          case 'D':
          case 'M':
            bModified = true;
            break;
          default:
            break;
        }
        IFileStatus status = new FileStatus(bControlled, bModified);
        // Keys are normalized so they match the lookups in getStatuses.
        result.put(normalizePath(sRelativePath), status);
      }
    }
    return result;
  }

  private static String normalizePath(String sPath) {
    // On Windows, slashes become backslashes and case is lowered, so paths differing only in case
    // match; elsewhere backslashes become slashes and case is kept.
    if (SystemInfoUtil.isWindowsOS()) {
      sPath = sPath.replace('/', '\\');
      sPath = sPath.toLowerCase();
    } else {
      sPath = sPath.replace('\\', '/');
    }
    return sPath;
  }
}
