/*
 * Works out which Git repository encloses a given path. It first walks the repository descriptions
 * stored in preferences under the Git key and accepts one whose workspace is the directory found
 * by findGitWorkspace. Failing that, it builds a new description from the discovered workspace and
 * the URL in its .git/config, marked as needing user input. findGitWorkspace climbs parent
 * directories looking for .git/config and consults GitSubmodules when repositories are nested.
 * checkAvailability separately probes the configured git executable.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitSubmodules;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GitRepositoryRecognizer extends AbstractRepositoryRecognizer {
  public GitRepositoryRecognizer( IScmPreferences preferences ) {
    super( preferences );
  }

  /* (non-Javadoc)
   *
   * Searches the repositories configured in preferences first.
   *
   * If none of them matches, tries to extract URL from '.git/config'.
   *
   * @see com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer#recognizeRepository(java.lang.String)
   */
  @Override
  protected RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException {
    // Stays null, and null is returned, when no configured description matches and no ancestor
    // contains .git/config.
    RepositoryDescription result = null;
    File file = new File( sPath );
    //search existing repositories
    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( GitSourceControlService.KEY );
    for( RepositoryDescription description : aDescriptions ) {
      // The cast assumes every description stored under the Git key carries
      // GitRepositoryProperties.
      GitRepositoryProperties props = (GitRepositoryProperties)description.getRepositoryProperties();
      //found matching top-level repository?
      String sWorkspaceDir = props.getWorkspace();
      if( !UString.isEmpty( sWorkspaceDir ) ) {
        File workspaceDir = new File( sWorkspaceDir );
        if( FileUtil.isParentOrSelf( workspaceDir, file ) ) {
          File metaWorkspace = findGitWorkspace( file );
          // Containment alone is not enough, because the configured directory must be the
          // workspace found by walking up from the path. A configured /src does not claim /src/lib
          // when /src/lib has its own .git/config, unless findGitWorkspace resolves /src/lib to
          // /src as a submodule.
          if( workspaceDir.equals( metaWorkspace ) ) {
            result = description;
            break;
          }
        }
      }
    }

    //configuration not found?
    if( result == null ) {
      File workspace = findGitWorkspace( file );
      if( workspace != null ) {
        File configFile = getGitConfig( workspace );
        String url = parseUrl( configFile );
        GitRepositoryProperties properties = new GitRepositoryProperties( url, workspace.getAbsolutePath() );
        // Credentials start empty, and setUserInputRequired(true) tells callers they must still be
        // completed. The URL is null when the config had none or could not be read.
        GitRepositoryCredentials credentials = new GitRepositoryCredentials();
        RepositoryDescription description = new RepositoryDescription( properties, credentials );
        description.setUserInputRequired( true );
        result = description;
      }
    }
    Logger.getLogger().debug( new StringBuilder("recognizeGitRepository(").append( sPath ).append( "): ").append( result ).toString() );
    return result;
  }

  @Override
  public String checkAvailability() {
    //check for command-line git
    String[] asCommand = new String[] { GitCommand.getExecutable( getPreferences() ), "--version" };
    // Runs the configured git executable with --version and returns the SourceControlUtil result
    // unchanged.
    return SourceControlUtil.isCommandAvailable( asCommand );
  }

  /**
   * Finds the Git workspace enclosing given path
   * Handles git submodules.
   * @param file path within workspace
   * @return workspace or
   *         <code>null</code> if not available
   */
  private static File findGitWorkspace( File file ) {
    // A regular file is replaced by its directory; a path that does not exist is not a file, so
    // the walk starts from the path itself.
    if( file.isFile() ) {
      file = file.getParentFile(); //assume file contents don't matter
    }

    // Search for most immediate & topmost .git workspace
    File workspace = null;
    File topmostWorkspace = null;
    // Walks every ancestor up to the filesystem root, so workspace ends as the innermost directory
    // holding a .git/config file and topmostWorkspace as the outermost one. Example: path /a/b/c
    // with config files in /a and /a/b gives workspace /a/b and topmostWorkspace /a.
    while( file != null ) {
      File gitDir = getGitConfig( file );
      if( gitDir.isFile() ) {
        topmostWorkspace = file;

        // This is to ensure inner-most workspace is returned (closest parent)
        if( workspace == null ) {
          workspace = file;
        }
      }

      file = file.getParentFile();
    }

    // Check whether the inner workspace is a submodule of the topmost workspace
    if( topmostWorkspace != workspace ) {
      Logger.getLogger().debug( "Detected nested .git directories: " + workspace + " within " + topmostWorkspace );

      // When GitSubmodules reports the inner directory as a submodule root of the outer
      // repository, the outer workspace is returned, so a submodule maps to its parent repository.
      File innerWorkspace = GitSubmodules.getRootDir( topmostWorkspace, workspace );
      if( workspace.equals( innerWorkspace ) ) {
        Logger.getLogger().debug( "Inner dir is a submodule of workspace " + topmostWorkspace );
        return topmostWorkspace;
      }
      Logger.getLogger().debug(
          "Did not found submodule info for innner dir in topmost workspace, returning workspace " + workspace );
    }
    return workspace;
  }

  /**
   * A read failure is logged as a warning and yields null, which leaves the resulting properties
   * without a URL.
   */
  private static String parseUrl( File configFile ) {
    List<String> lines = new ArrayList<String>( 16 );
    try {
      FileUtil.readFile( configFile, lines );
      return parseUrl( lines );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  public static String parseUrl( List<String> configLines ) {
    boolean bSubmodule = false;
    for( String line : configLines ) {
      line = line.trim();

      //track whether the current section belongs to a submodule
      if( line.startsWith( "[remote " ) ) {
        bSubmodule = false;
        continue;
      }
      else if( line.startsWith( "[submodule " ) ) {
        bSubmodule = true;
        continue;
      }

      if( bSubmodule ) {
        continue;
      }

      String[] prop = line.split( "=" );
      if( prop.length == 2 && prop[0] != null && "url".equalsIgnoreCase( prop[0].trim() ) ) {
        String url = prop[1];
        if( UString.isNonEmptyTrimmed( url ) ) {
          return url.trim();
        }
      }
    }
    return null;
  }

  private static File getGitConfig( File workspaceDir ) {
    return new File( workspaceDir, GIT_CONFIG );
  }

  /**
   * A relative path, resolved against each candidate directory by getGitConfig.
   */
  public static final String GIT_CONFIG = ".git/config";
}
