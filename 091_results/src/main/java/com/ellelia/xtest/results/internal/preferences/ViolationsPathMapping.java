/*
 * Holds one mapping from a source path to a destination path, plus a flag marking it as a
 * workspace-path mapping, and converts it to and from a Properties object. toProperties writes the
 * flag key only when the flag is true. createFromProperties treats the key's mere presence as
 * true, so a round trip keeps the flag. Reading back rejects a missing or empty path with a
 * ResultsException.
 */
package com.ellelia.xtest.results.internal.preferences;

import com.ellelia.xtest.results.xapi.ResultsException;

import java.util.Properties;

public class ViolationsPathMapping {

  public ViolationsPathMapping( boolean bWorkspacePaths, String sSourcePath, String sDestinationPath ) {
    _bWorkspacePaths = bWorkspacePaths;
    _sSourcePath = sSourcePath;
    _sDestinationPath = sDestinationPath;
  }

  public boolean isWorkspacePathsMapping() {
    return _bWorkspacePaths;
  }

  public String getSourcePath() {
    return _sSourcePath;
  }

  public String getDestinationPath() {
    return _sDestinationPath;
  }

  public Properties toProperties() {
    Properties properties = new Properties();

    if( _bWorkspacePaths ) {
      properties.setProperty( _IS_WORKSPACE_MAPPING, "true" ); // NOPMD
    }
    // Properties.setProperty rejects a null value, so both paths must be non-null before this
    // runs.
    properties.setProperty( _SOURCE, _sSourcePath );
    properties.setProperty( _DESTINATION, _sDestinationPath );

    return properties;
  }

  public static ViolationsPathMapping createFromProperties( Properties properties ) throws ResultsException {
    // Only presence counts: {"workspace_mapping"="false", "src"="a", "dest"="b"} still yields a
    // workspace mapping.
    boolean bWorkspacePaths = properties.containsKey( _IS_WORKSPACE_MAPPING );
    String sSourcePath = properties.getProperty( _SOURCE );
    String sDestinationPath = properties.getProperty( _DESTINATION );

    // An empty path is rejected here even though the constructor accepts one, so such a mapping
    // cannot be read back.
    if( sSourcePath == null || sSourcePath.length() <= 0 ) {
      throw new ResultsException( "Source path not found." );
    }
    if( sDestinationPath == null || sDestinationPath.length() <= 0 ) {
      throw new ResultsException( "Destination path not found." );
    }

    return new ViolationsPathMapping( bWorkspacePaths, sSourcePath, sDestinationPath );
  }

  private final boolean _bWorkspacePaths;
  private final String _sSourcePath;
  private final String _sDestinationPath;

  private static final String _IS_WORKSPACE_MAPPING = "workspace_mapping";
  private static final String _SOURCE = "src";
  private static final String _DESTINATION = "dest";

}
