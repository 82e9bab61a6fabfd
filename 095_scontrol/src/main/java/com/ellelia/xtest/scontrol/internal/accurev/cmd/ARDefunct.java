package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an accurev defunct command that removes one or more files from the repository and from
 * disk.
 */
public class ARDefunct extends ARMultiFileCommand {

  private final String _sComment;

  /**
   * Creates <i>defunct</i> command object that will use <i>accurev</i> to
   * delete file from a source control repository and disk.
   *
   * @param scontrol      Source control instance.
   * @param file          File to be deleted.
   * @param sComment      Comment for defuncting operation.
   */
  public ARDefunct( ARSourceControl scontrol, File file, String sComment ) {
    super( scontrol, file );
    _sComment = sComment;
  }

  /**
   * Creates <i>defunct</i> command object that will use <i>accurev</i> to
   * delete files from a source control repository and disk.
   *
   * @param scontrol      Source control instance.
   * @param aFiles        Files to be deleted.
   * @param sWSDir        Workspace directory.
   * @param sComment      Comment for defuncting operation.
   * @throws IOException            In case of unexpected IO problems.
   */
  public ARDefunct( ARSourceControl scontrol, File[] aFiles, String sWSDir, String sComment ) throws IOException {
    super( scontrol, aFiles, sWSDir );
    _sComment = sComment;
  }

  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<String>();
    cmd.add( DEFUNCT );
    // The -c option is added only when the comment has non-whitespace text, so a null or blank
    // comment yields a command with no comment argument.
    if( UString.isNonEmptyTrimmed( _sComment ) ) {
      cmd.add( "-c" );
      cmd.add( prepareCommentArg( _sComment ) );
    }
    // File arguments go after the options, so the comment flag always comes before the paths.
    appendFilesArgument( cmd );
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    return getFullCommand( asCmd );
  }

  @Override
  protected String getId() {
    return DEFUNCT;
  }

  private static final String DEFUNCT = "defunct";

}
