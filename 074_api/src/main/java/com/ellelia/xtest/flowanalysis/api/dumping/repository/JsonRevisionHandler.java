package com.ellelia.xtest.flowanalysis.api.dumping.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.api.UFileHash;
import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.api.dumping.PathMapper;
import com.ellelia.xtest.flowanalysis.api.preferences.UProperties;
import com.ellelia.xtest.flowanalysis.common.matcher.DirMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.IMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.TrueMatcher;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Revision records hold the mapped path and hash of one file; a file that is missing or outside
 * the configured dirs counts as matching.
 */
public class JsonRevisionHandler implements IJsonRevisionHandler {

   /**
    * Flag telling if files that do not exist should be taken into account during determining if
    * repository dump is up-to-date.
    */
   private final boolean _bCheckNonExistingFiles;

   private final IMatcher<String> _filesToCheckMatcher;

   /**
    * The matcher is read before the flag; a bad dirs preference yields a matcher accepting every
    * path rather than failing construction.
    */
   public JsonRevisionHandler( ITestConfigurationServiceContext ctx ) {
      _filesToCheckMatcher = readFilesToCheck( ctx );

      _bCheckNonExistingFiles = UProperties.getBoolean( ctx.getPreferences(),
            "flowanalysis.storage.uptodate.check.nonexisting.files",
            false );
   }

   /**
    * Any exception, including a missing or malformed "File" or "Hash" property, is reported as a
    * mismatch, so stored data is treated as stale.
    */
   @Override
   public boolean isFileMatchRevision( JSONObject jsonFileContent ) {
      try {
         int iRepositoryHash = jsonFileContent.getInt( _JSON_HASH_PROPERTY );

         // The path was stored in unified form by createJsonRevision, so it must be recovered
         // through the same mapper before touching the disk.
         File file = new File( PathMapper.getInstance().recoverPath( jsonFileContent
               .getString( _JSON_FILE_PROPERTY ) ) );

         if( skipFile( file ) ) {
            return true;
         }

         int iActualFileHash = UFileHash.getHash( file );
         if( iRepositoryHash == iActualFileHash ) {
            return true;
         }

         Logger.INSTANCE.debug( "JSON revision does not match: hash of main file: " +
                  file.getAbsolutePath() );
         return false;
      }
      catch( Throwable thr ) {
         Logger.INSTANCE.debug( "JSON revision does not match: exception occured." );
         Logger.INSTANCE.debug( thr );
         return false;
      }

   }

   /**
    * On failure the returned object may be empty or hold only the path; such a record later fails
    * isFileMatchRevision and so reads as stale.
    */
   @Override
   public JSONObject createJsonRevision( IFileTestableInput testableInput ) {
      final JSONObject jsonfileObject = new JSONObject();
      try {
         int fileHash = UFileHash.getHash( testableInput.getFileLocation() );
         jsonfileObject.put( _JSON_FILE_PROPERTY,
               PathMapper.getInstance()
                     .unifyPath( testableInput.getFileLocation().getAbsolutePath() ) );
         jsonfileObject.put( _JSON_HASH_PROPERTY, fileHash );
      }
      catch( Throwable thr ) {
         Logger.INSTANCE.debug( "Problems during generation JSON for file: " +
                  testableInput.getFileLocation() );
      }
      return jsonfileObject;
   }

   /**
    * Returns true when the file should be assumed up-to-date without hashing; the existence check
    * runs first so missing files are never matched.
    */
   protected final boolean skipFile( File file ) {
      //unless non-existing files are to be checked, a missing file is assumed to be up-to-date
      if( !_bCheckNonExistingFiles && !file.exists() ) {
         //skip the file because it doesn't exist
         showAssumingFileInfoIfNeeded( file );
         return true;
      }
      if( !_filesToCheckMatcher.matches( file.getAbsolutePath() ) ) {
         //skip the file because it doesn't match any path that needs to be checked
         showSkippingFileInfoIfNeeded( file );
         return true;
      }
      return false;
   }

   /**
    * Remember which paths were already logged so each message appears once per handler; guarded by
    * the synchronized logging methods.
    */
   private Set<String> assumingFile = new HashSet<>();
   private Set<String> skippingFile = new HashSet<>();

   private static final String _JSON_FILE_PROPERTY = "File";
   private static final String _JSON_HASH_PROPERTY = "Hash";

   /**
    * Reads the semicolon-separated list of directories to perform the uptodate-check on from the
    * preferences.
    *
    * @return a matcher that can be used to determine whether for a given file-path,
    * resource uptodate-check must be performed; a matcher accepting every path if the
    * list cannot be read.
    */
   private IMatcher<String> readFilesToCheck( ITestConfigurationServiceContext ctx ) {
      // Default "." splits to a single entry; an empty entry between ";" separators is passed on
      // to the matcher as is.
      try {
         String sDirs = UProperties.getString( ctx.getPreferences(),
               "flowanalysis.storage.uptodate.check.dirs",
               ".",
               null );
         return new DirMatcher( sDirs.split( ";" ) );
      }
      catch( Throwable t ) {
         Logger.INSTANCE.warn( t );
      }
      return new TrueMatcher();
   }

   /**
    * Synchronized because the HashSet is shared across threads that check revisions.
    */
   private synchronized void showAssumingFileInfoIfNeeded( File file ) {
      if( !assumingFile.contains( file.getPath() ) ) {
         Logger.INSTANCE.debug(
               "JSON revision: assuming non-existing file is up-to-date: " + file.getPath() );
         assumingFile.add( file.getPath() );
      }
   }

   private synchronized void showSkippingFileInfoIfNeeded( File file ) {
      if( !skippingFile.contains( file.getPath() ) ) {
         Logger.INSTANCE.debug(
               "JSON revision: skipping up-to-date check for a file: " + file.getPath() );
         skippingFile.add( file.getPath() );
      }
   }

}
