package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes one or more files and directories from the Storage Area of the 
 * executing Client and from the depot.
 */
public class ARPurge extends ARFileCommand
{
    
  /**
   * @param scontrol - source control 
   * @param file : file or directory to purge. Absolute path
   * @param sComment : comment for the purge, may be empty
   */
  public ARPurge( ARSourceControl scontrol, File file, String sComment )
  {
    super( scontrol, file );
    // A null comment is normalized so the emptiness check in getCommand works.
    _sComment = UString.getNotNull( sComment );
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {    
    List<String> cmd = new ArrayList<String>( 5 );
    cmd.add( PURGE );
    // Unlike promote, purge omits "-c" when the comment is null or empty.
    if( UString.isNonEmpty( _sComment ) ) {
      cmd.add( "-c" );
      cmd.add( prepareCommentArg( _sComment ) );      
    }
    cmd.add( getQuotedPath() );
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    return getFullCommand( asCmd );
  }
  
  @Override
  protected String getId()
  {
    return PURGE;
  }
  
  
  private String _sComment = null; // message to add to audit log during command
  
  private static final String PURGE = "purge";
}
