package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;

/**
 * Matches a path to a configured demo repository whose root directory contains it.
 */
public class DemoRepositoryRecognizer implements IRepositoryRecognizer {

  public DemoRepositoryRecognizer( IScmPreferences preferences )
  {
    _preferences = preferences;
  }

  /**
   * @see IRepositoryRecognizer#checkAvailability()
   */
  public String checkAvailability()
  {
    // Null means the demo backend is always available.
    return null;
  }

  /**
   * @see IRepositoryRecognizer#recognizeRepository(String, String)
   */
  public RepositoryDescription recognizeRepository(String sPath, String sProjectPath) throws SourceControlException
  {
    RepositoryDescription[] repositories =
        _preferences.getRepositoryDescriptions( DemoSourceControlService.KEY );

    File file = new File( sPath );
    for (RepositoryDescription data : repositories) {
      // Every description stored under the demo key is assumed to carry DemoRepositoryProperties;
      // any other type fails the cast.
      DemoRepositoryProperties dirRepos = (DemoRepositoryProperties) data.getRepositoryProperties();
      String sRootDir = dirRepos.getRootDir();
      // Repositories with no root directory are skipped, since an empty path would resolve to the
      // working directory.
      if(( sRootDir != null ) && ( sRootDir.length() != 0 ) ) {
        File rootDir = new File( sRootDir );
        if(isParentDir( rootDir, file )) {
          // The first matching repository wins, so order in the preferences decides between nested
          // roots.
          return data;
        }
      }
    }
    return null;
  }

  /**
   * Checks if given file has at least one parent equal to given directory.
   *
   * @param   dir   A directory to check.
   * @param   child A file to check.
   *
   * @return  <code>true</code> if <code>dir</code> is at least one parent
   *          directory for <code>child</code>.
   */
  private static boolean isParentDir( File dir, File child )
  {
    try {
      String dirPath = dir.getCanonicalPath();
      String childPath = child.getCanonicalPath();
      // Matches the root itself or a path below it at a separator boundary, so "/a/bc/file" is not under "/a/b".
      String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
      return childPath.equals( dirPath ) || childPath.startsWith( prefix );
    }
    catch( Exception exc ) {
      // Canonicalization errors are logged and treated as no match.
      Logger.getLogger().error( exc );
      return false;
    }
  }


  private final IScmPreferences _preferences;
}
