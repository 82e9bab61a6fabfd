package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;

/**
 * Base class for commands that can address a local file, a repository path, or both. The
 * repository path may be null only with the file constructors.
 */
abstract class ARFileCommand extends ARLocalFileCommand {

  protected ARFileCommand( ARSourceControl scontrol, File file ) {
    super( scontrol, file );
    _path = null; // By default, commands don't use repository information.
  }

  protected ARFileCommand( ARSourceControl scontrol, File file, ARPath path ) {
    super( scontrol, file );
    _path = path;
  }

  protected ARFileCommand( ARSourceControl scontrol, ARPath path ) {
    super( scontrol );
    if( path == null ) {
      throw new IllegalArgumentException( "AR path is null" ); //$NON-NLS-1$
    }
    _path = path;
  }

  protected final ARPath getRepositoryPath() {
    return _path;
  }

  /**
   * Example: "dir\" becomes "dir\\" before quoting, so the closing quote is not escaped by the
   * trailing backslash.
   */
  protected static final String getQuotedDepotRelativePath( ARPath path ) {
    String sDepotRelativePath = path.getDepotRelativePath();
    if( sDepotRelativePath.endsWith( "\\" ) ) { //$NON-NLS-1$
      // gotta append extra backslash to prevent accurev from quoting the last backslash
      // which leads to "File not found in current workspace:" for folders
      sDepotRelativePath = sDepotRelativePath + "\\"; //$NON-NLS-1$
    }
    return getQuoted( sDepotRelativePath );
  }

  private final ARPath _path;

}
