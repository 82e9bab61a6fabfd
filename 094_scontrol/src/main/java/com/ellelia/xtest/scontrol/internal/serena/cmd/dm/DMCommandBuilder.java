/*
 * Maps each repository operation to a dm subcommand plus flags and builds the matching DMCommand
 * or subclass for it. Status takes a file array, list takes a directory, stream listing has its
 * own class, and the rest take one local path. DMCommand then appends the paths and connection
 * options.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DMCommandBuilder {

  /**
   * Only static factories; no instances.
   */
  private DMCommandBuilder() {}

  public static DMStatus getStatusCommand(SDSourceControl scontrol, File[] files) throws SourceControlException {
    return new DMStatus(scontrol, files);
  }

  public static DMCommand getListCommand(SDSourceControl scontrol, File dir, boolean bRecursive)
    throws SourceControlException {
    return new DMList(scontrol, dir, bRecursive);
  }

  public static DMCommand getAddCommand(SDSourceControl scontrol, String sLocalPath) throws SourceControlException {
    // Defaults to a non-recursive add.
    return getAddCommand(scontrol, sLocalPath, false);
  }

  /**
   * For example, a recursive add yields add -R, followed by the workset-relative path and
   * connection options from DMCommand.
   */
  public static DMCommand getAddCommand(SDSourceControl scontrol,
                                        String sLocalPath,
                                        boolean bRecursive) throws SourceControlException {
    List<String> params = new ArrayList<>(5);
    params.add("add");
    if (bRecursive) {
      params.add("-R");
    }
    String[] asParams = params.toArray(new String[params.size()]);
    return new DMCommand(scontrol, asParams, sLocalPath);
  }

  public static DMCommand getDelCommand(SDSourceControl scontrol, String sLocalPath) throws SourceControlException {
    return new DMCommand(scontrol, new String[]{ "del" }, sLocalPath);
  }

  public static DMCommand getRevertCommand(SDSourceControl scontrol, String sLocalPath) throws SourceControlException {
    return new DMCommand(scontrol, new String[]{ "revert" }, sLocalPath);
  }

  public static DMCommand getCommitCommand(SDSourceControl scontrol,
                                           String sLocalPath,
                                           String sComment) throws SourceControlException {
    // Defaults to a non-recursive commit.
    return getCommitCommand(scontrol, sLocalPath, sComment, false);
  }

  public static DMCommand getCommitCommand(SDSourceControl scontrol,
                                           String sLocalPath,
                                           String sComment,
                                           boolean bRecursive) throws SourceControlException {
    List<String> params = new ArrayList<>();
    params.add("ci");
    if (bRecursive) {
      params.add("-R");
    }
    // An empty comment adds no -m pair, so the commit carries no message option.
    if (UString.isNonEmpty(sComment)) {
      params.add("-m");
      params.add(sComment);
    }
    String[] asParams = params.toArray(new String[params.size()]);
    return new DMCommand(scontrol, asParams, sLocalPath);
  }

  public static DMCommand getCheckoutCommand(SDSourceControl scontrol, String sLocalPath)
    throws SourceControlException {
    // Checkout is always recursive.
    return new DMCommand(scontrol, new String[]{ "co", "-R" }, sLocalPath);
  }

  public static DMCommand getUpdateCommand(SDSourceControl scontrol, String sLocalPath) throws SourceControlException {
    // Update is always recursive and quiet.
    List<String> params = new ArrayList<>(5);
    params.add("update");
    params.add("-R");
    params.add("--quiet");
    String[] asParams = params.toArray(new String[params.size()]);
    return new DMCommand(scontrol, asParams, sLocalPath);
  }

  public static DMCommand getImportCommand(SDSourceControl scontrol,
                                           String sLocalPath,
                                           String sComment) throws SourceControlException {
    List<String> params = new ArrayList<>(5);
    params.add("import");
    params.add("-R");
    // As in commit, -m is added only for a non-empty comment; --quiet then follows in either case.
    if (UString.isNonEmpty(sComment)) {
      params.add("-m");
      params.add(sComment);
    }
    params.add("--quiet");
    String[] asParams = params.toArray(new String[params.size()]);
    return new DMCommand(scontrol, asParams, sLocalPath);
  }
}
