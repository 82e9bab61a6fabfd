package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;

/**
 * Recognizes Demo repositories that contain a given path.
 */
public class DemoRepositoryRecognizer implements IRepositoryRecognizer {
  private final IScmPreferences _preferences;

  /**
   * Creates a Demo repository recognizer.
   * @param preferences The SCM preferences.
   */
  public DemoRepositoryRecognizer( IScmPreferences preferences ) {
    _preferences = preferences;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.scontrol.api.IRepositoryRecognizer#
   * recognizeRepository(java.lang.String, java.lang.String)
   */
  public RepositoryDescription recognizeRepository( String sPath,
                                                    String sProjectPath )
      throws SourceControlException {
    // Only descriptions registered under the "demo" vendor are checked. The cast below depends on
    // each of them holding DemoRepositoryProperties.
    final RepositoryDescription[] falRepos =
        _preferences.getRepositoryDescriptions( "demo" ); //$NON-NLS-1$

    final File file = new File( sPath );
    for( RepositoryDescription data : falRepos ) {
      DemoRepositoryProperties dirProps =
          (DemoRepositoryProperties)data.getRepositoryProperties();
      final String sRootDir = dirProps.getRootDir();
      // Repositories with an empty root are skipped, because an empty path would resolve to the
      // working directory.
      if( (sRootDir != null) && (sRootDir.length() != 0) ) {
        final File rootDir = new File( sRootDir );
        if( isParentDir( rootDir, file ) ) {
          // The first matching root in preference order wins, even if a later root is nested
          // deeper.
          return data;
        }
      }
    }

    return null;
  }

  /**
   * Renders a message if the Demo recognizer is unavailable.
   * @return An unavailability message; <code>null</code> if the recognizer is
   *         available.
   */
  public String checkAvailability() {
    return null;
  }

  /**
   * Detects whether the child file lies in the given directory or is the directory itself.
   * @param dir The parent directory.
   * @param child The child file object.
   * @return <code>true</code> if the directory is a parent of the child file;
   *         <code>false</code> otherwise.
   */
  private static boolean isParentDir( File dir, File child ) {
    try {
      final String dirPath = dir.getCanonicalPath();
      final String childPath = child.getCanonicalPath();
      // A root that already ends with a separator, such as a filesystem root, needs a plain prefix
      // test. Adding another separator would make the test fail.
      if( childPath.equals( dirPath ) || dirPath.endsWith( File.separator ) ) {
        return childPath.startsWith( dirPath );
      }
      // Appending the separator stops "/a/bc" from matching a root of "/a/b".
      return childPath.startsWith( dirPath + File.separator );
    } catch( Exception e ) {
      // Canonicalization failures count as no match, so one bad path does not stop the search.
      Logger.getLogger().error( e );
      return false;
    }
  }
}
