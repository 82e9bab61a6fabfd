/*
 * Adapts a CVSSourceControl built from the repository description to the file-based scanner,
 * delegating history scans and file content to it. In update, scan directories given as absolute,
 * existing paths are updated in place. Any other path is checked out under one unique temporary
 * directory, which is created on first need and reused until cleanup deletes it. listFiles looks
 * up relative directories under that same temporary directory, so it expects update to have
 * checked them out first.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.scanner.FileScannableSourceControl;
import com.ellelia.xtest.scontrol.util.RepositoryPathUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CVSScannable extends FileScannableSourceControl {

  private final CVSSourceControl _sc;
  /**
   * Null until update meets a path that is relative or missing.
   */
  private File _tmpDir = null;

  public CVSScannable( RepositoryDescription desc, IScmPreferences preferences ) {
    _sc = new CVSSourceControl( desc, preferences );
  }

  @Override
  public void update( List<String> scanDirectories ) throws SourceControlException {
    for( String sMixedPath : scanDirectories ) {
      File file = new File( sMixedPath );
      if( file.isAbsolute() && file.exists() ) {
        _sc.update( file, true, EmptyProgressMonitor.getInstance() );
      } else {
        // Created once under java.io.tmpdir with a unique "cvs_tmp" name and shared by all later
        // checkouts.
        if( _tmpDir == null ) {
          _tmpDir = SourceControlUtil.getUniqueTmpDir( new File( System.getProperty( "java.io.tmpdir" ) ), "cvs_tmp" );
          _tmpDir.mkdirs();
        }
        final IRepositoryPath path = RepositoryPathUtil.toRepositoryPath( _sc, sMixedPath );
        // The checkout target is the parent of tmp/sMixedPath, so the checked-out directory lands
        // at tmp/sMixedPath, where listFiles will look for it.
        _sc.checkout( new File( _tmpDir.getAbsolutePath(), sMixedPath).getParentFile(), path );
      }
    }
  }

  @Override
  public void cleanup() throws SourceControlException {
    if( _tmpDir != null && _tmpDir.exists() ) {
      try {
        SourceControlUtil.rmdir( _tmpDir );
      } catch( IOException e ) {
        throw new SourceControlException( e );
      }
    }
  }

  @Override
  public String getRepositoryPath( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    return _sc.getRepositoryPath( file ).toExternalForm();
  }

  @Override
  protected void doScanHistory( IScanProcessor processor, String sRepositoryPath, String sBranch, long since, long until ) throws SourceControlException {
    // Branch names are passed on with a leading ':', so "HEAD" becomes ":HEAD", while ":HEAD" is
    // left as it is.
    if( !sBranch.startsWith(":") ) {
      sBranch = ':' + sBranch;
    }
    _sc.getBranchHistory( processor, sRepositoryPath, sBranch, since, until );
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sBranch, String sRevision, OutputStream out ) throws SourceControlException {
    IRepositoryPath path = RepositoryPathUtil.toRepositoryPath( _sc, sRepositoryPath );
    _sc.getContent( path, sRevision, out );
  }

  @Override
  public List<String> listFiles( String directory ) throws SourceControlException {
    File scanDir = new File( directory );
    // Relative or missing directories resolve under the temporary checkout directory.
    if( !scanDir.isAbsolute() || !scanDir.exists() ) {
      scanDir = new File( _tmpDir, directory );
    }
    IRepositoryPath dirPath = _sc.getRepositoryPath( scanDir );
    IRepositoryPath[] paths = _sc.listFiles( dirPath, true );
    List<String> result = new ArrayList<String>( paths.length );
    for( IRepositoryPath path : paths ) {
      result.add( path.toExternalForm() );
    }
    return result;
  }

}
