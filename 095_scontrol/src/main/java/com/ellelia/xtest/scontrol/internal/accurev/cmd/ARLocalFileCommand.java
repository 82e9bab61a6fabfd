/*
 * Base for commands tied to an optional local file or directory. Before running, it sets the run
 * directory to that directory or, for a file, to the nearest existing ancestor directory. It also
 * supplies the file's quoted absolute path as a command argument. With no file, the run directory
 * is left unchanged and the path argument is an empty string.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;

/**
 * Operate on the local files or directories
 */
abstract class ARLocalFileCommand extends ARAuthorizedAccessCommand
{
  /** 
   * The file associated with this source control command.
   * Could be <code>null</code>
   */ 
  private final File _file;
    
  protected ARLocalFileCommand( ARSourceControl scontrol, File file )
  {
    super( scontrol );
    _file = file;
  }

  protected ARLocalFileCommand( ARSourceControl scontrol )
  {
    super( scontrol );
    _file = null;
  }

  /**
   * Walks upward because isDirectory is false for paths that do not exist, so a file in a
   * not-yet-created folder still runs from the closest existing folder; for example /ws/new/a.txt
   * with only /ws existing gives /ws. Throws when no ancestor exists.
   */
  protected String calculateRunDirectory() throws SourceControlException
  {
    if( _file == null ) {
      return "";
    }
    File file = null; 
    if( _file.isDirectory() ) {
      file = _file;
    }
    else {
      file = _file.getParentFile();    
      while( file != null && !file.isDirectory() ) {
        file = file.getParentFile();
      }
      if( file == null ) {
        throw new SourceControlException( "Unable to find existing workspace folder" );
      }
    }
    return file.getAbsolutePath();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#executeCommand()
   */
  @Override
  public int executeCommand() throws SourceControlException
  {
    // Skipped for a null file, leaving whatever run directory was set before.
    if( _file != null ) {
      setRunDirectory( calculateRunDirectory() );
    }
    return super.executeCommand();
  }

  protected final File getFile()
  {
    return _file;
  }

  protected final String getQuotedPath()
  {
    if( _file == null ) {
      return "";
    }
    else {
      return getQuoted(_file.getAbsolutePath() );
    }
  }
}
