/*
 * Works out which Serena work area a local file belongs to by reading the metadata files stored on
 * disk around it. findMapping first tries the per-item metadata in the parent's metadata directory
 * and climbs one directory per relative-path segment to reach the root. Failing that, it walks up
 * from the file to a work area config file and takes that file's grandparent as the root. Both
 * routes parse files with readProperties into SDMetaInfo. Only the .metadata layout yields
 * per-item data; with .dm, getMetadata returns null.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class WorkAreaConfigParser {

  private WorkAreaConfigParser() {
  }

  private static final String METADATA10 = ".metadata";
  private static final String METADATA12 = ".dm";
  private static final String METADATA10_FILE = METADATA10 + "/.WorkArea.metadata-config";
  private static final String METADATA12_FILE = METADATA12 + "/.workareaconfig.dmdb";

  /**
   * Returns mapping for specified local file.
   * @return mapping or null if there is no meta directory
   */
  public static WorksetMappings.Mapping findMapping( File file ) {
    WorksetMappings.Mapping result = null;
    SDMetaInfo info = getMetadata( file );
    if( info != null ) {
      String sProjectSpec = info.getProject();
      if( sProjectSpec != null ) {
        SDWorkset workset = new SDWorkset( sProjectSpec );
        String sRelPath = info.getRelativePath();
        // An item without a relative path yields no mapping here, leaving the config file search
        // to decide.
        if( UString.isNonEmpty( sRelPath ) ) {
          String[] asRelPath = PathUtil.splitPath( sRelPath );
          File root = file;
          // Climbs one parent per segment from PathUtil.splitPath: if it yields two segments,
          // /wa/src/a.txt climbs to /wa.
          for( int i = 0, len = asRelPath.length; i < len; i++ ) {
            root = root.getParentFile();
            // Running out of parents before the segments end means no root, so the config search
            // runs instead.
            if( root == null ) {
              break;
            }
          }
          if( root != null ) {
            result = new WorksetMappings.Mapping( root.getAbsolutePath(), workset, null );
          }
        }
      }
    }
    if( result == null ) {
      File configFile = findWorkAreaConfigFile( file );
      if( configFile != null ) {
        Properties props = readProperties( configFile );
        info = new SDMetaInfo( props );
        String sProjectSpec = info.getProject();
        if( sProjectSpec != null ) {
          // the config file lies in the metadata directory of the work area root
          File root = configFile.getParentFile().getParentFile();
          result = new WorksetMappings.Mapping( root.getAbsolutePath(), new SDWorkset( sProjectSpec ), null );
        }
      }
    }
    return result;
  }

  /**
   * Returns meta data for a data object (file or folder).
   * @param file data object
   * @return meta data
   */
  public static SDMetaInfo getMetadata( File file ) {
    File metadataDir = getMetadataDir( file );
    if( metadataDir == null ) {
      return null;
    }
    if( METADATA10.equals( metadataDir.getName() ) ) {
      String sName;
      // isFile is false for a path that does not exist, so such a path gets the directory suffix:
      // a.txt maps to a.txt.metadata-item, while folder src maps to src.metadata-dir.
      if( file.isFile() ) {
        sName = file.getName() + ".metadata-item";
      }
      else {
        sName = file.getName() + ".metadata-dir";
      }
      File metadataFile = new File( metadataDir, sName );
      if( metadataFile.exists() ) {
        Properties props = readProperties( metadataFile );
        return new SDMetaInfo( props );
      }
    }
    else if( METADATA12.equals( metadataDir.getName() ) ) {
      // TODO: read from metadata DB
    }
    return null;
  }

  private static File findWorkAreaConfigFile( File file ) {
    // A file starts the search at its directory; a directory is checked itself first.
    if( file.isFile() ) {
      file = file.getParentFile();
    }
    while( file != null ) {
      File configFile = new File( file, METADATA10_FILE );
      // Within one directory the .metadata config is preferred, and the nearest ancestor holding
      // either config wins.
      if( !configFile.isFile() ) {
        configFile = new File( file, METADATA12_FILE );
      }
      if( configFile.isFile() ) {
        return configFile;
      }
      file = file.getParentFile();
    }
    return null;
  }

  private static Properties readProperties( File file ) {
    Properties result = new Properties();
    try {
      List<String> lines = new ArrayList<String>();
      FileUtil.readFile( file, lines );
      for( String sLine : lines ) {
        // Requiring index > 0 skips lines without '=' and lines with an empty key. Splitting at
        // the first '=' keeps later ones in the value, so "project = A:B=C" gives key "project"
        // and value "A:B=C".
        int index = sLine.indexOf( '=' );
        if( index > 0 ) {
          String sKey = sLine.substring( 0, index ).trim();
          String sValue = sLine.substring( index + 1 ).trim();
          result.setProperty( sKey, sValue );
        }
      }
    }
    catch( IOException e ) {
      // The parse loop runs only after a successful read, so an unreadable file logs a warning and
      // yields empty properties.
      Logger.getLogger().warn( e );
    }
    return result;
  }

  private static File getMetadataDir( File file ) {
    // Metadata lives in the item's parent directory, so a path with no parent has none.
    file = file.getParentFile();
    if( file == null ) {
      return null;
    }
    // check for .metadata for 10.x metadata
    File dir = new File( file, METADATA10 );
    if( !dir.exists() ) {
      dir = new File( file, METADATA12 );
    }
    return dir.exists() ? dir : null;
  }

}
