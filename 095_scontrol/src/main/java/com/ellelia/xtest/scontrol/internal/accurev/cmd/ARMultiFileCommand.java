/*
 * Extends the file command to act either on a single file or repository path, or on many files at
 * once. For many files, it writes their absolute paths into a temporary list file that the command
 * receives after the -l flag. The list-file constructor registers that temp file through
 * addTmpFile, raises the timeout to three minutes and records a workspace folder. That folder
 * replaces the run directory that would otherwise come from the temp file's location. Subclasses
 * call appendFilesArgument to add the file part of their command line.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for accurev commands operating on one or more files
 */
abstract class ARMultiFileCommand extends ARFileCommand
{
  /**
   * Workspace folder (stream root)
   */
  private String _sWspaceDir = null;
  /**
   * Set only by the list-file constructor; it makes appendFilesArgument insert -l before the path.
   */
  private boolean _bProcessFileList = false;

  
  protected ARMultiFileCommand( ARSourceControl scontrol, ARPath path )
  {
    super( scontrol, path );
  }
  
  protected ARMultiFileCommand( ARSourceControl scontrol, File file )
  {
    super( scontrol, file );
  }
    
  /**
   * A null aFiles fails inside createListFile; an empty array still produces and passes an empty
   * list file.
   */
  protected ARMultiFileCommand( ARSourceControl scontrol, File[] aFiles, String sWspaceDir ) throws IOException
  {
    super( scontrol, createListFile( scontrol, aFiles ) );
    setTimeout( MULTI_FILE_TIMEOUT );
    addTmpFile( getFile() );
    _sWspaceDir = sWspaceDir;
    _bProcessFileList = true;      
  }
  
  
  @Override
  protected String calculateRunDirectory() throws SourceControlException
  {
    // Needed for list files, since the inherited logic would run from the temp file's folder; a
    // null workspace folder falls back to that logic.
    if( _sWspaceDir != null ) {
      return _sWspaceDir;
    }
    return super.calculateRunDirectory();
  }
  
  
  /**
   * A repository path takes precedence over the local file: it adds -s, the stream and the
   * depot-relative path, and the list flag is not used.
   */
  protected void appendFilesArgument( List<String> cmd )
  {
    ARPath path = getRepositoryPath();
    if( path != null ) {
      //for stream depot
      String sStream = path.getStream();
      cmd.add( "-s" );
      cmd.add( sStream );
      cmd.add( getQuotedDepotRelativePath( path ) );
    }
    else {
      if( _bProcessFileList ) {
        cmd.add( LIST_FLAG );
      }
      cmd.add( getQuotedPath() );
    }   
  }

  
  /**
   * Writes the absolute paths of the given files into a temporary text file
   * @param aFiles 
   * @return file
   * @throws IOException 
   */
  private static File createListFile( ARSourceControl scontrol, File[] aFiles ) throws IOException
  {
    List<File> paths = new ArrayList<File>( aFiles.length );
    for( File aFile : aFiles ) {
      paths.add( aFile.getAbsoluteFile() );
    }
    IScmPreferences preferences = scontrol.getPreferences();
    IParasoftServiceContext context = preferences.getContext();
    File file = FileUtil.createTempFile( context, "accurev", ".txt" );
    FileUtil.writeFile( file, paths );
    return file;
  }
  
  private static final String LIST_FLAG = "-l";
  /**
   * 3 * 60000 ms = 180000 ms.
   */
  private static final int MULTI_FILE_TIMEOUT = 3*60000; // 3 minutes
}
