package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Promote modified files in defined context (stream) to parent of this context (stream)
 */
public class ARPromoteFile extends ARMultiFileCommand
{
    
  /**
   * 
   * @param scontrol - source control 
   * @param file - file or directory to promote
   * @param sComment - promote comment
   */
  public ARPromoteFile( ARSourceControl scontrol, File file, boolean bAutoKeep, String sComment )
  {
    // Single-file form; the auto-keep flag "-K" is added only here.
    super( scontrol, file );
    _sComment = UString.getNotNull( sComment );
    _bAutoKeep = bAutoKeep;
  }
  
  /**
   * 
   * @param scontrol - source control 
   * @param aFiles - files or directories to promote. 
   * @param sComment - promote comment
   * @throws IOException 
   */
  public ARPromoteFile( ARSourceControl scontrol, File[] aFiles, String sRunDir, String sComment ) throws IOException
  {
    // Batch form through a list file; auto-keep is always off.
    super( scontrol, aFiles, sRunDir );
    _sComment = UString.getNotNull( sComment );
    _bAutoKeep = false;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {    
    List<String> result = new ArrayList<String>( 5 );
    result.add( PROMOTE );
    
    if( _bAutoKeep ) {
      result.add( AUTO_KEEP_FLAG );      
    }
    // The comment flag is always passed, even when the comment is empty, since getNotNull turns
    // null into a value.
    result.add( "-c" );
    result.add( prepareCommentArg( _sComment ) );
    appendFilesArgument( result );
    return getFullCommand( result.toArray( new String[result.size()] ) );
  }
  
  @Override
  protected String getId()
  {
    return PROMOTE;
  }
  
  private final String _sComment;
  private boolean _bAutoKeep = true;
  
  private static final String AUTO_KEEP_FLAG = "-K";
  private static final String PROMOTE = "promote";
}
