package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Populate - Copies a version of a file, port entity, or workspace 
 * from an AccuRev depot to a location in your file system.
 */
public class ARPopulate extends ARFileCommand
{

  public ARPopulate( ARSourceControl scontrol, File file, boolean bOverwrite )
  {
    this( scontrol, file, null, bOverwrite );
  }
  
  /**
   * @param scontrol - source control
   * @param file - physical workspace file
   * @param bOverwrite - overwrite existing versions 
   */
  public ARPopulate( ARSourceControl scontrol, File file, ARPath path, boolean bOverwrite )
  {
    super( scontrol, file, path );
    _bOverwrite = bOverwrite;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {
    // "-R" is always added to recurse into directories, and "-O" only when overwriting is
    // requested.
    List<String> cmd = new ArrayList<String>();
    cmd.add( POP );
    cmd.add( "-R" );
    if( _bOverwrite ) {
      cmd.add( "-O" );
    }
    ARPath path = getRepositoryPath();
    // A repository path takes precedence over the local file path.
    if( path != null ) {
      cmd.add( getQuotedDepotRelativePath( path ) );
    }
    else {
      cmd.add( getQuotedPath() );
    }
    String[] asCmd = cmd.toArray( new String[ cmd.size() ] );
    return getFullCommand( asCmd );
  }
  
  @Override
  protected String getId()
  {
    return POP;
  }
  
  
  ///////////////////////////////////////////
  //               Private
  ///////////////////////////////////////////

  /** overwrite existing copies; not overwritable files */
  private boolean _bOverwrite = false;
  private static final String POP = "pop";
  
}
