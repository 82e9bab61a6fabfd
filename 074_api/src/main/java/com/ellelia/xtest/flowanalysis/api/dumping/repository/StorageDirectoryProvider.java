package com.ellelia.xtest.flowanalysis.api.dumping.repository;

import com.ellelia.xtest.flowanalysis.api.dumping.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps an element id to a directory under a storage root, spreading ids over nested sub-dirs
 * derived from the id's hash code.
 */
public class StorageDirectoryProvider {

   /**
    * The number of trials in which we try to find a unique name for the dir representing the
    * element.
    */
   private static final int _UNIQUE_DIR_NAME_MAX_TRY = 1000;

   /** The name of file containing the element id being associated with the directory. */
   public static final String ELEMENT_ID_FILE_NAME = ".owner";

   /**
    * The depth of the nested sub-dirs. It defines the number of hex digitals from the hash code of
    * the element id that are used to form a structure of sub-dirs.
    */
   private final int _elementNestingLevel;

   /**
    * Three single hex-digit levels, so up to 16^3 buckets below the root.
    */
   public StorageDirectoryProvider() {
      this( 3 );
   }

   public StorageDirectoryProvider( int nestingLevel ) {
      _elementNestingLevel = nestingLevel;
   }

   /**
    * Returns the storage dir for given element from the provided repository.
    * <p>
    * If no dir exists yet and {@code create} is set, a new one is created. Returns {@code null}
    * if no dir exists and none was created.
    */
   public File getStorageDirectory(
      String id,
      File storageRoot,
      boolean create ) throws IOException {
      // For a hash of "1a2b3c" and level 3 the path is root/1/a/2/b3c; hashes of at most three
      // digits get no trailing part.
      String sElementHash = Integer.toHexString( id.hashCode() );
      int iElementHashLen = sElementHash.length();

      for( int i = 0; i < _elementNestingLevel && i < iElementHashLen; i++ ) {
         storageRoot = new File( storageRoot, sElementHash.substring( i, i + 1 ) );
      }

      if( iElementHashLen > _elementNestingLevel ) {
         storageRoot = new File( storageRoot, sElementHash.substring( _elementNestingLevel ) );
      }

      // Different ids can share a bucket, so the owning dir is found by the ".owner" file, not by
      // name; null when the bucket doesn't exist.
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

      // Dir names are "0" to "999"; if all are taken or mkdir fails, null is returned and no owner
      // file is written.
      if( result == null && create ) {
         result = createStorageFile( storageRoot, aExistingDirs, result );

         if( result == null ) {
            Logger.INSTANCE.error( "Could not create regular storage dir!" );
            return null; //unable to create regular storage dir => no regular storage
         }

         // The owner file must be written before another lookup can find this dir; a write error
         // is only logged, leaving an unowned dir.
         createOwnerInformationFile( id, result );
      }
      return result;
   }

   /**
    * Creates owner info file for a newly created storage dir.
    */
   private static void createOwnerInformationFile(
      String id,
      File result ) {
      File elementFile = new File( result, ELEMENT_ID_FILE_NAME );
      try( FileWriter writer = new FileWriter( elementFile ) ) {
         writer.write( id );
      }
      catch( IOException exc ) {
         Logger.INSTANCE.error( exc );
      }
   }

   /**
    * Creates a new unique storage dir for given element.
    */
   private static File createStorageFile(
      File storageRoot,
      File[] aExistingDirs,
      File result ) {
      if( !storageRoot.exists() ) {
         storageRoot.mkdirs();
      }

      Set<String> existingNames = new HashSet<>();

      if( aExistingDirs != null ) {
         for( File existingDir : aExistingDirs ) {
            existingNames.add( existingDir.getName() );
         }
      }

      // mkdir returning false (e.g. created concurrently) just moves on to the next number.
      for( int iAvailableName = 0; iAvailableName < _UNIQUE_DIR_NAME_MAX_TRY; iAvailableName++ ) {
         if( !existingNames.contains( String.valueOf( iAvailableName ) ) ) {
            File newDir = new File( storageRoot, String.valueOf( iAvailableName ) );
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
    * Tries to find a dir that has an owner information file containing the passed element id.
    */
   private static File getStorageFileIfExist(
      String id,
      File[] aExistingDirs,
      File result ) throws IOException {
      // Only the first line is compared, trimmed; dirs without an owner file are ignored.
      for( File existingDir : aExistingDirs ) {
         File elementIdFile = new File( existingDir, ELEMENT_ID_FILE_NAME );
         if( !elementIdFile.exists() ) {
            continue;
         }

         try( BufferedReader br = new BufferedReader( new FileReader( elementIdFile ) ) ) {
            String sExistingElementId = br.readLine();
            if( sExistingElementId != null && id.equals( sExistingElementId.trim() ) ) {
               result = existingDir;
               break;
            }
         }
      }
      return result;
   }

}
