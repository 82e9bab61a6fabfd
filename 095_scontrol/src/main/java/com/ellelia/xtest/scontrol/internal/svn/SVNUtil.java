package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;

/**
 * Static methods used in the other SVN- classes.
 * 
 */
public final class SVNUtil {

  private SVNUtil() {
    // prevents instance creation
  }

  /**
   * Returns the URL for the relative repository path. The returned URL must
   * point to the same location as the base URL. This means that second part is appended to the
   * first one depending on theirs content.
   * 
   * @param properties the {@linkplain SVNRepositoryProperties svn properties} used to construct the SVN URL
   * @param sRepositoryPath the svn repository path to append to the URL returned by
   *          {@link com.ellelia.xtest.scontrol.internal.svn.SVNRepositoryProperties#getURL()} or a full URL
   * @return the URL for the relative repository path
   */
  public static String getUrl( SVNRepositoryProperties properties, String sRepositoryPath ) {
    SVNURL url = properties.getURL();
    // A null, empty or "/" path yields the configured URL as is.
    if( UString.isEmpty( sRepositoryPath ) || "/".equals( sRepositoryPath ) ) {
      return url.toString();
    }

    int index = sRepositoryPath.indexOf( "://" );
    if( index > 0 ) {
      return sRepositoryPath;
    } else {
      if( sRepositoryPath.charAt( 0 ) != '/' ) {
        sRepositoryPath = '/' + sRepositoryPath; // path should start with /
      }
      String sRootPath = url.getPath();
      // This is a string prefix test, so root "/repo" also counts "/repository/x" as already
      // rooted.
      if( !sRepositoryPath.startsWith( sRootPath ) ) {
        sRepositoryPath = sRootPath + sRepositoryPath;
      }

      return SVNURL.createURL( url.getProtocol(), url.getHost(), url.getPort(), sRepositoryPath, // path
                               true );
    }
  }

  /**
   * Finds the metadata directory associated with a working copy containing the specified local path. The given local
   * path can be a directory which is part of the working copy. The returned metadata directory is the closest one to
   * the file, so it can potentially be above the given local path.
   * 
   * @param sFilePath the file or directory path to be associated with the SVN metadata directory
   * @return repository metadata directory for the local working copy path, or null if the path is not under version
   *         control or the metadata directory cannot be found
   */
  public static File getSvnMetadataDir( String sFilePath ) {
    File file = new File( sFilePath );
    // For a file or a missing path, the search starts at the parent directory.
    if( !file.isDirectory() ) {
      file = file.getParentFile();
    }

    // The search walks up to the filesystem root and returns the first ".svn" found.
    while( file != null ) {
      File svnDir = new File( file, ".svn" );
      if( svnDir.exists() ) {
        return svnDir;
      }
      file = file.getParentFile();
    }

    return null;
  }

  /**
   * Checks whether the local directory path corresponds to an internal svn sub-directory.
   * 
   * @param sDir the local directory path to check
   * @return <code>true</code> if specified directory is a working copied svn metadata directory, <code>false</code>
   *         otherwise
   */

  public static boolean isInternalSVNDir( String sDir ) {
    // Separators are normalized first so Windows paths match the '/' patterns.
    String sNormalizedDir = SourceControlUtil.normalizeSeparators( sDir, '/' );
    if( sNormalizedDir.endsWith( "/.svn" ) || sNormalizedDir.contains( "/.svn/" ) ) {
      return true;
    }
    return false;
  }
}
