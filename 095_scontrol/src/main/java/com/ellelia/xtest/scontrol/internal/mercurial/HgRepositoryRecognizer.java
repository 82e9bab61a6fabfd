package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgCommand;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognize Mercurial repository for existing workspace.
 */
@SuppressWarnings("nls")
public class HgRepositoryRecognizer extends AbstractRepositoryRecognizer {

  /**
   * Constructs the HgRepositoryRecognizer.
   * 
   * @param preferences
   *          the Mercurial preferences
   */
  public HgRepositoryRecognizer( IScmPreferences preferences ) {
    super( preferences );
  }


  /**
   * Checks availability of Mercurial executable.
   * 
   * @return null if the command-line is all ok;
   *         non-empty string with some warning to show to the user otherwise.
   */
  @Override
  public String checkAvailability() {
    String [] asCommand = {
      HgCommand.getExecutable( getPreferences() ), "version"
    };
    return SourceControlUtil.isCommandAvailable( asCommand );
  }


  /**
   * @see com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer#recognizeRepository(String)
   */

  @Override
  protected RepositoryDescription recognizeRepository( 
    String sPath ) throws SourceControlException {
    RepositoryDescription result = null;
    File file = new File( sPath );
    // First, see if this exists in the workspace registry already
    for( RepositoryDescription description : //
    getPreferences().getRepositoryDescriptions( "hg" ) ) {
      // This cast assumes every "hg" description holds HgRepositoryProperties.
      HgRepositoryProperties props = (HgRepositoryProperties)description.getRepositoryProperties();
      String sWorkspaceDir = props.getWorkspace();
      if( UString.isEmpty( sWorkspaceDir ) ) {
        continue;
      }
      File workspaceDir = new File( sWorkspaceDir );
      if( FileUtil.isParentOrSelf( workspaceDir, file ) ) {
        File metaWorkspace = findHgWorkspace( file );
        if( workspaceDir.equals( metaWorkspace ) ) {
          result = description;
          break;
        }
      }
    }
    // A newly detected repository is marked as needing user input because its credentials are
    // empty.
    if( result == null ) {
      File workspace = findHgWorkspace( file );
      if( workspace != null ) {
        File configFile = getHgConfig( workspace );
        // The URL may be null when hgrc is missing or has no default path, which yields a
        // local-only repository.
        String url = parseUrl( configFile );
        HgRepositoryProperties properties = new HgRepositoryProperties( url, workspace.getAbsolutePath() );
        HgRepositoryCredentials credentials = new HgRepositoryCredentials();
        RepositoryDescription description = new RepositoryDescription( properties, credentials );
        description.setUserInputRequired( true );
        result = description;
      }
    }
    Logger.getLogger().debug( "recognizeHgRepository(" + sPath + "): " + result );
    return result;
  }

  /**
   * Walks up from the path, recording both the innermost and the outermost directory that hold a
   * .hg directory. Returns null when there is none.
   */
  private static File findHgWorkspace( File file ) {
    if( file.isFile() ) {
      file = file.getParentFile();
    }
    File workspace = null;
    File topmostWorkspace = null;
    while( file != null ) {
      File hgDir = getHgDir( file );
      if( hgDir.isDirectory() ) {
        topmostWorkspace = file;
        if( workspace == null ) {
          workspace = file;
        }
      }
      file = file.getParentFile();
    }

    // The references differ only when two or more .hg directories were found, so workspace is not
    // null here.
    if( topmostWorkspace != workspace ) {
      // The structure with nested ".hg" dirs might mean we came across a
      // submodule workspace
      Logger.getLogger().debug( "Detected nested .hg directories: " + workspace + " within " + topmostWorkspace );
      // The inner workspace is replaced by the outer one only when the outer workspace's submodule
      // data resolves back to it.
      if( workspace.equals( HgSubmodules.getRootDir( topmostWorkspace, workspace ) ) ) {
        Logger.getLogger().debug( "Inner dir is a submodule of workspace " + topmostWorkspace );
        return topmostWorkspace;
      } else {
        Logger.getLogger().debug( //
          "Did not find submodule infomation for the innner dir in topmost workspace. Returning workspace " //
            + workspace );
      }
    }
    return workspace;
  }

  private static File getHgConfig( 
    File workspaceDir ) {
    return new File( workspaceDir, HG_CONFIG );
  }

  private static File getHgDir( 
    File workspaceDir ) {
    return new File( workspaceDir, HG_DIR );
  }

  /**
   * See {@link #parseUrl(List)}.
   * <p>
   * Returns null if the specified configFile cannot be read.
   * 
   * @param configFile
   *          file to analize
   * @return URL of the "default" path value or null
   */
  private static String parseUrl( 
    File configFile ) {
    if( configFile.isFile() && configFile.canRead() ) {
      List<String> lines = new ArrayList<>( 16 );
      try {
        FileUtil.readFile( configFile, lines );
        return parseUrl( lines );
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
    return null;
  }

  /**
   * The URL is in the following manner: the '[paths]' line is found in the file
   * and next lines are read until a new '[...]' section is found. Property must
   * be "default=url_value"
   * <p>
   * Example:<br>
   * <code>
   * [paths]<br>
   * default = url_value<br>
   * ...<br>
   * </code>
   * 
   * @param configLines
   *          configuration lines
   * @return the URL of the "default" path value or
   *         null if it cannot be found
   */
  public static String parseUrl( 
    List<String> configLines ) {
    boolean bPaths = false;

    for( String line : configLines ) {
      line = line.trim();
      // The header must match exactly after trimming; any other line starting with '[' ends the
      // paths section.
      if( "[paths]".equals( line ) ) {
        bPaths = true;
      } else {
        if( line.startsWith( "[" ) ) {
          bPaths = false;
        } else if( bPaths ) {
          String [] prop = line.split( "=" );
          if( prop.length == 2 && prop[0] != null && "default".equalsIgnoreCase( prop[0].trim() ) ) {
            String url = prop[1];
            if( UString.isNonEmptyTrimmed( url ) ) {
              return url.trim();
            }
          }
        }
      }
    }
    return null;
  }

  public static final String HG_DIR = ".hg";
  public static final String HG_CONFIG = HG_DIR + "/hgrc";
}
