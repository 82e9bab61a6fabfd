/*
 * The id's hashCode in hex selects a bucket directory. The first nesting-level characters each
 * become one directory level, and the remaining characters form one more level. Inside a bucket,
 * numbered subdirectories 0, 1, 2 and so on each hold an owner file with an id. Ids whose hashes
 * collide therefore share a bucket and are told apart by that file. Lookup scans the bucket for a
 * matching owner. Creation takes the lowest free number and then writes the owner file.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import com.ellelia.xtest.flowanalysis.cfg.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** 
 * Prepares storage directories for the CFG repository in the filesystem and keeps them unique.
 * Each storage directory holds an owner file with the id it was created for.
 */
public class StorageDirectoryProvider {

  /*
   * Maximum number of directory names tried when creating a new unique storage directory.
   */
  private static final int _UNIQUE_DIR_NAME_MAX_TRY = 1000;

  /**
   * File name inside each numbered directory; its first line is the id the directory belongs to.
   */
  public static final String ELEMENT_ID_FILE_NAME = ".owner";

  /**
   * Number of single-character directory levels taken from the hex hash; the no-argument
   * constructor uses 3.
   */
  private final int _elementNestingLevel;

  public StorageDirectoryProvider() {
    this( 3 );
  }

  public StorageDirectoryProvider( int nestingLevel ) {
    _elementNestingLevel = nestingLevel;
  }

  public File getStorageDirectory( String id, File storageRoot, boolean create ) throws IOException {
    // Example with nesting 3: hex "1a2b3c" gives root/1/a/2/b3c, and "abc" gives root/a/b/c with
    // no remainder level. A negative hashCode yields eight hex characters.
    String sElementHash = Integer.toHexString( id.hashCode() );
    int iElementHashLen = sElementHash.length();

    for( int i = 0; i < _elementNestingLevel && i < iElementHashLen; i++ ) {
      storageRoot = new File( storageRoot, sElementHash.substring( i, i + 1 ) );
    }
    if( iElementHashLen > _elementNestingLevel ) {
      storageRoot = new File( storageRoot, sElementHash.substring( _elementNestingLevel ) );
    }

    // listFiles returns null when the bucket directory does not exist yet. The null case is
    // handled below and means no existing directories.
    File[] aExistingDirs = storageRoot.listFiles( new FileFilter() {

      @Override
      public boolean accept( File pathname ) {
        return pathname.isDirectory();
      }
    } );

    File result = null;
    if( aExistingDirs != null ) {
      result = getStorageFileIfExist( id, aExistingDirs, result );
    }
    // A new directory is created only when no existing one carries this id and the caller asked
    // for creation.
    if( result == null && create ) {
      result = createStorageFile( storageRoot, aExistingDirs, result );
      if( result == null ) {
        Logger.INSTANCE.error( "Could not create regular storage dir!" );
        return null;
      }

      // If writing the owner file fails, the error is only logged and the directory is still
      // returned. A later lookup will not find it by id.
      createOwnerInformationFile( id, result );
    }
    return result;
  }

  private static void createOwnerInformationFile( String id, File result ) {
    File elementFile = new File( result, ELEMENT_ID_FILE_NAME );
    try (FileWriter writer = new FileWriter( elementFile );) {
      writer.write( id );
    }
    catch( IOException exc ) {
      Logger.INSTANCE.error( exc );
    }
  }

  /**
   * The mkdirs result is not checked. Names 0 to 999 are tried in order, skipping names already
   * listed. A failed mkdir, for example when another process created that name after the listing,
   * moves on to the next number. If all 1000 fail, the incoming result, which is null from the
   * caller, is returned.
   */
  private static File createStorageFile( File storageRoot, File[] aExistingDirs, File result ) {
    if( !storageRoot.exists() ) {
      storageRoot.mkdirs();
    }

    Set<String> existingNames = new HashSet<String>();

    if( null != aExistingDirs ) {
      for( File existingDir : aExistingDirs ) {
        existingNames.add( existingDir.getName() );
      }
    }

    String sAvailableName;
    for( int iAvailableName = 0; iAvailableName < _UNIQUE_DIR_NAME_MAX_TRY; iAvailableName++ ) {
      sAvailableName = String.valueOf( iAvailableName );
      if( !existingNames.contains( sAvailableName ) ) {
        File newDir = new File( storageRoot, sAvailableName );
        boolean bDirCreated = newDir.mkdir();
        if( bDirCreated ) {
          result = newDir;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Directories without an owner file are skipped. Only the first line is compared, after
   * trimming. The first match in listing order wins, and an IOException while reading propagates
   * to getStorageDirectory's caller.
   */
  private static File getStorageFileIfExist( String id, File[] aExistingDirs, File result ) throws IOException {

    for( File existingDir : aExistingDirs ) {
      File elementIdFile = new File( existingDir, ELEMENT_ID_FILE_NAME );
      if( elementIdFile.exists() ) {
        try (FileReader fileReader = new FileReader( elementIdFile ); BufferedReader br = new BufferedReader( fileReader );) {
          String sExistingElementId = br.readLine();
          if( sExistingElementId != null && id.equals( sExistingElementId.trim() ) ) {
            result = existingDir;
            break;
          }
        }
      }
    }
    return result;
  }

}
