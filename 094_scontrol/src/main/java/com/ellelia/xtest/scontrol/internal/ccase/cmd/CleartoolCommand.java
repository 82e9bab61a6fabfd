package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.io.File;
import java.util.List;

public final class CleartoolCommand {
  private CleartoolCommand() {
  }

  public static String execute(final IScmPreferences preferences, final String[] asCommand)
  throws SourceControlException {
    return execute(preferences, asCommand, null);
  }

  public static String execute(final IScmPreferences preferences, final String[] asCommand, final String sWorkingDirectory)
  throws SourceControlException {
    // Only stdout is returned; stderr has already been turned into an exception or a warning log
    // entry.
    final Cleartool cleartool = new Cleartool(preferences, asCommand, sWorkingDirectory, _timeout);
    cleartool.executeCommand();
    return cleartool.getStdOut();
  }

  public static String getCleartoolExecutable(final IScmPreferences preferences) {
    final String sExecutable = preferences.getClientSettings("ccase");//$NON-NLS-1$
    // Falls back to "cleartool" on the PATH when no client setting is configured for "ccase".
    return sExecutable != null ? sExecutable : CLEARTOOL;
  }

  /**
   * Appends path to command line argument array. Checks if the path begins with '-' leading dash and if so put '--'
   * to command line. The path is quoted.
   *
   * @param cmd is command line argument array to which the path argument should be added, must be not null.
   * @param sPath is path to given file
   */
  public static void appendPathArg(final List<String> cmd, final String sPath) {
    if (UString.isEmptyTrimmed(sPath)) {
      return; // ignore empty paths
    }

    // A leading "--" stops cleartool from reading a path that starts with a dash as an option.
    if (sPath.charAt(0) == '-') {
      cmd.add("--");//$NON-NLS-1$
    }

    cmd.add(CCaseUtil.quote(sPath));
  }

  public static void appendPathArgs(final List<String> cmd, final File[] files, final File runDir) {
    for (final File file : files) {
      // paths are resolved relative to the run directory
      final String path = PathUtil.resolveRelativePath(runDir, file);
      // Files that cannot be made relative to the run directory are skipped silently.
      if (path == null) {
        continue;
      }

      appendPathArg(cmd, path);
    }
  }

  /**
   * Appends comment arguments to command line. Multi-line comments are placed in a comment file.
   *
   * @param cmd is command line argument array to which the comment arguments should be added.
   * @param sComment is user comment, null is treated as empty.
   * @param prefs is source control preferences used to create the comment file.
   *
   * @return comment file for multi-line comments, otherwise null
   */
  public static File appendCommentArgs(final List<String> cmd, String sComment, final IScmPreferences prefs) {
    if (sComment == null) {
      sComment = ""; // if comment is not present then place empty string
    }

    File commentFile = null;
    // A single-line comment, including null taken as empty, is passed inline with -c. The caller
    // owns any returned file and should delete it.
    if (AbstractSourceControl.isMultiLineComment(sComment)) {
      commentFile = AbstractSourceControl.createCommentFile(prefs, sComment);
    }

    if (commentFile != null) {
      // comments in temp file
      cmd.add("-cfile");//$NON-NLS-1$
      cmd.add(CCaseUtil.quote(commentFile.getAbsolutePath()));
    } else {
      // place comment directly
      cmd.add("-c");//$NON-NLS-1$
      cmd.add(CCaseUtil.quote(sComment));
    }

    return commentFile;
  }

  /**
   * Default is 300000 ms. The system property cleartool.timeout overrides it in milliseconds, and
   * a value that is not an integer keeps the default and logs a warning.
   */
  private static long _timeout = 300000L; // 5min

  // The timeout value
  static {
    final String sTimeout = System.getProperty("cleartool.timeout");//$NON-NLS-1$
    if (UString.isNonEmptyTrimmed(sTimeout)) {
      try {
        _timeout = Integer.parseInt(sTimeout);
      } catch (final NumberFormatException e) {
        Logger.getLogger().warn(e);
      }
    }
  }

  //==================================
  // Cleartool common options group
  //==================================

  public static final String FMT_FLAG = "-fmt";//$NON-NLS-1$

  //==================================
  // Cleartool commands group
  //==================================

  public static final String ANNOTATE_CMD = "annotate";//$NON-NLS-1$
  public static final String DESCRIBE_CMD = "describe";//$NON-NLS-1$
  public static final String CLEARTOOL = "cleartool";  //$NON-NLS-1$
}
