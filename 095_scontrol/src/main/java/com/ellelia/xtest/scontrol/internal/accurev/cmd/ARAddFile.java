/*
 * Builds the argument list for an "add" command: the subcommand, a comment flag with its prepared
 * argument, an optional recursive flag, and then the file arguments. getFullCommand then inserts
 * the executable and server options. The single-file constructor lets the caller choose recursion,
 * while the file-array constructor, which also takes a run directory, always leaves it off.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds files to repository.
 */
public class ARAddFile extends ARMultiFileCommand {

  private final String _sComment;
  private final boolean _bRecursive;

  public ARAddFile(ARSourceControl scontrol, File file, String sComment, boolean bRecursive) {
    super(scontrol, file);
    _sComment = UString.getNotNull(sComment);
    _bRecursive = bRecursive;
  }

  public ARAddFile(ARSourceControl scontrol, File[] aFiles, String sRunDir, String sComment)
      throws IOException {
    super(scontrol, aFiles, sRunDir);
    _sComment = UString.getNotNull(sComment);
    _bRecursive = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<>();
    cmd.add(ADD);
    cmd.add(COMMENT_FLAG);
    cmd.add(prepareCommentArg(_sComment));

    if (_bRecursive) {
      cmd.add(RECURSIVE_FLAG);
    }

    // The file arguments go last, after every flag.
    appendFilesArgument(cmd);
    String[] asCmd = cmd.toArray(new String[cmd.size()]);
    return getFullCommand(asCmd);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getId() {
    return ADD;
  }

  private static final String ADD = "add";

}
