package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.internal.Submodules;
import com.ellelia.xtest.scontrol.internal.Submodules.Submodule;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class GitSubmodules {

  public static final String GIT_MODULES_FILE = ".gitmodules";

  private GitSubmodules() {
  }

  /**
   * Retrieves .gitmodules file parse the file and return list of worktrees (submodules)
   * 
   * @param workspace Workspace root where we seek for .gitmodules file
   * @return List of submodules found under current workspace
   */
  public static synchronized List<Submodule> getSubmodules( File workspace ) {
    // Results are cached per workspace; the method is synchronized so one thread builds and stores
    // a list before others read it.
    List<Submodule> submodules = Submodules.getSubmodules( workspace );
    if( submodules != null ) {
      return submodules;
    }
    submodules = new ArrayList<Submodule>();
    // The empty list is cached before parsing and then filled in place, so a missing file or a
    // read error is also cached.
    Submodules.putSubmodules( workspace, submodules );

    File modulesFile = new File( workspace, GIT_MODULES_FILE );
    if( !modulesFile.isFile() ) {
      return submodules;
    }

    // read the file with .gitmodules
    List<String> lines = new ArrayList<String>();
    try {
      FileUtil.readFile( modulesFile, lines );
      String path = null;
      String url = null;
      for( String line : lines ) {
        TwoString pair = Submodules.split( line );
        if( pair == null ) {
          continue;
        }
        if( "path".equals( pair.getFirstString() ) ) {
          path = pair.getSecondString();
        } else if( "url".equals( pair.getFirstString() ) ) {
          url = pair.getSecondString();
        }
        // A submodule is added only once both path and url have been seen, in either order; the
        // pair then resets for the next one.
        if( path != null && url != null ) {
          submodules.add( new Submodule( path, url ) );
          path = null;
          url = null;
        }
      }
    } catch( IOException e ) {
      // On a read error the submodules parsed so far are kept and the rest are lost.
      Logger.getLogger().warn( e );
    }
    String sMsg = MessageFormat.format( "Submodules for {0}:", workspace.getAbsolutePath() );
    Logger.getLogger().info( sMsg );
    for( Submodule submodule : submodules ) {
      Logger.getLogger().info( "    " + submodule );
    }
    return submodules;
  }

  /**
   * Returns root directory under which belong files.
   * 
   * @param workspace Workspace root where we seek for submodules
   * @param files Files which we want to localize
   * @return Root directory
   */
  public static File getRootDir( File workspace, List<File> files ) {
    return Submodules.getRootDir( workspace, files, getSubmodules( workspace ) );
  }

  /**
   * Returns root directory under which belong file.
   * 
   * @param workspace Workspace root where we seek for submodules
   * @param file File which we want to localize
   * @return Root directory
   */
  public static File getRootDir( File workspace, File file ) {
    return Submodules.getRootDir( workspace, file, getSubmodules( workspace ) );
  }

}
