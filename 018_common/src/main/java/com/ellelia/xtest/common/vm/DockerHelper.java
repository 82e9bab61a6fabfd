package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class DockerHelper {

  private static final String _CGROUP_PATH1 = "/proc/1/cgroup"; //$NON-NLS-1$
  private static final String _CGROUP_PATH2 = "/proc/self/cgroup"; //$NON-NLS-1$

  private static final String _DOCKER_TAG = "docker"; //$NON-NLS-1$
  private static final String _SCOPE_SUFFIX_REGEX = ".scope"; //$NON-NLS-1$

  /**
   * /proc/1/cgroup is tried first and /proc/self/cgroup second. Returns null when neither file
   * exists or neither contains a line with "docker".
   */
  public static String getDockerSystemUUID() {

    //1st: Try way #1
    String sUUID = null;
    try {
      sUUID = extractDockerId( new File( _CGROUP_PATH1 ) );
      if( sUUID != null ) {
        return sUUID;
      }
    } catch( FileNotFoundException exc ) {
      Logger.verboseDebug( exc.getMessage() );
    }

    //2nd: Try way #2
    try {
      sUUID = extractDockerId( new File( _CGROUP_PATH2 ) );
    } catch( FileNotFoundException exc ) {
      Logger.verboseDebug( exc.getMessage() );
    }
    return sUUID;
  }

  private static String extractDockerId( File file ) throws FileNotFoundException {

    Scanner scanner = null;
    try {
      scanner = new Scanner( file );
      Logger.verboseDebug( "Processing file: " + file.getPath() ); //$NON-NLS-1$
      while( scanner.hasNextLine() ) {
        String sLine = scanner.nextLine();
        String sUUID = extractDockerId( sLine );
        if( sUUID != null ) {
          return sUUID;
        }
      }
    } finally {
      if( scanner != null ) {
        scanner.close();
      }
    }
    return null;
  }

  /**
   * Extract UUID from the lines like:
   * <pre>
   * 12:cpuset:/docker/c4219a34ddb19ae16ec7d45f849eeedd6b2ef6cfca98bd1d6fbbc6030130b9ef
   * 11:devices:/system.slice/docker-c4219a34ddb19ae16ec7d45f849eeedd6b2ef6cfca98bd1d6fbbc6030130b9ef.scope
   *                                               ^^^^^^^^^^^^^^^UUID^^^^^^^^^^^^^^^^
   * -or-
   * -/proc/1/cgroup-
   * 1:name=systemd:/docker/e55b1840787f17ab0203e867ed9843300f5a63e23b6e80a6233459a77a9c6eed
   *                                 ^^^^^^^^^^^^^^^UUID^^^^^^^^^^^^^^^^
   * </pre>
   * @param sLine line to extract the id from
   * @return Docker Id portion of the line
   */
  private static String extractDockerId( String sLine ) {
    // Blank lines give null so the caller moves on to the next line.
    if( sLine == null || sLine.trim().length() == 0 ) {
      return null;
    }

    //lower case it
    sLine = sLine.toLowerCase();

    //find the tag, remove the prefix
    int iDockerIndex = sLine.indexOf( _DOCKER_TAG );
    if( iDockerIndex < 0 ) {
      return null;
    }

    //digest it and done!
    String sId = sLine.substring( iDockerIndex + _DOCKER_TAG.length() );
    if( sId.length() > 0 ) {
      sId = sId.substring( 1 );
    }

    // This is a plain text replace, not a regex, despite the constant's name.
    sId = sId.replace( _SCOPE_SUFFIX_REGEX, "" ).trim(); //$NON-NLS-1$

    if( UString.isEmpty( sId ) ) {
      return null;
    }

    return sId;
  }
}
