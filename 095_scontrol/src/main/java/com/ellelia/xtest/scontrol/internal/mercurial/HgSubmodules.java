/*
 * Reads the Mercurial subrepository list from the .hgsub file at a workspace root and shares it
 * through the Submodules cache. getSubmodules returns the cached list when one exists; otherwise
 * it registers a new list and fills it from the file, adding one Submodule for each line that
 * Submodules.split accepts. The getRootDir overloads pass that list to Submodules to pick the root
 * directory for the given files.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.internal.Submodules;
import com.ellelia.xtest.scontrol.internal.Submodules.Submodule;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class HgSubmodules {

  public static final String HG_MODULES_FILE = ".hgsub";

  /**
   * Get submodules from directory.
   * @param absoluteWorkspace Absolute Mercurial workspace path.
   * @return List of submodules, or empty list if unable to read the HG submodule file.
   */
  synchronized public static List<Submodule> getSubmodules( File absoluteWorkspace ) {
    // The static method is synchronized on the class, so only one thread at a time checks the
    // cache and reads the file.
    List<Submodule> result = Submodules.getSubmodules( absoluteWorkspace );

    if( result != null ) {
      return result;
    }
    result = new ArrayList<Submodule>();

    // If not cached then get them from the directory
    Submodules.putSubmodules( absoluteWorkspace, result );
    File modulesFile = new File( absoluteWorkspace, HG_MODULES_FILE );
    // Without a .hgsub file the workspace has no submodules, and the empty list is returned.
    if( !modulesFile.isFile() )
      return result;

    List<String> lines = new ArrayList<String>();
    try {
      FileUtil.readFile( modulesFile, lines );

      for( String line : lines ) {
        TwoString pair = Submodules.split( line );
        // Lines that Submodules.split cannot parse yield null and are skipped.
        if( pair == null ) {
          continue;
        }

        result.add( new Submodule( pair.getFirstString(), pair.getSecondString() ) );
      }
    } catch( IOException e ) {
      // A read error is only logged, and the method goes on to log and return whatever the list
      // holds.
      Logger.getLogger().warn( e );
    }

    String sMsg = MessageFormat.format( "Submodules for {0}:", absoluteWorkspace.getAbsolutePath() );
    Logger.getLogger().info( sMsg );
    for( Submodule submodule : result ) {
      Logger.getLogger().info( "    " + submodule );
    }

    return result;
  }

  public static File getRootDir( File absoluteWorkspace, List<File> aFiles ) {
    return Submodules.getRootDir( absoluteWorkspace, aFiles, getSubmodules( absoluteWorkspace ) );
  }

  public static File getRootDir( File absoluteWorkspace, File aFile ) {
    return Submodules.getRootDir( absoluteWorkspace, aFile, getSubmodules( absoluteWorkspace ) );
  }

  private HgSubmodules() {
  }

}
