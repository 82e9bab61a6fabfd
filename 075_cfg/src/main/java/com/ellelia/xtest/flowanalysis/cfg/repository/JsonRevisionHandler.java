/*
 * A revision is a JSON object with two properties: "File" holds the unified absolute path and
 * "Hash" holds the UFileHash value of the file. isFileMatchRevision maps the stored path back and
 * rehashes the file, unless configuration says to skip it. Both settings are read once, in the
 * constructor. These are the flag for non-existing files and the list of directories to check.
 * Each skipped path is logged once per instance, and the two path sets are guarded by synchronized
 * methods.
 */
package com.ellelia.xtest.flowanalysis.cfg.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.common.matcher.DirMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.IMatcher;
import com.ellelia.xtest.flowanalysis.common.matcher.TrueMatcher;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;
import com.ellelia.xtest.flowanalysis.configuration.utils.UFileHash;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates file revisions stored as JSON objects and checks them against the files on disk.
 */
public class JsonRevisionHandler implements IJsonRevisionHandler {

  /**
   * When false, a revision whose file no longer exists counts as matching without being hashed.
   */
  private final boolean _bCheckNonExistingFiles;
  /**
   * Paths this matcher rejects skip the hash comparison and count as matching.
   */
  private final IMatcher<String> _filesToCheckMatcher;

  /**
   * Paths already logged as assumed up to date, so each one is logged once per handler instance.
   */
  private Set<String> assumingFile = new HashSet<>();
  /**
   * Paths already logged as skipped, so each one is logged once per handler instance.
   */
  private Set<String> skippingFile = new HashSet<>();

  private static final String _JSON_FILE_PROPERTY = "File";
  private static final String _JSON_HASH_PROPERTY = "Hash";

  /**
   * Creates instance.
   */
  public JsonRevisionHandler(ITestConfigurationServiceContext context) {
    _filesToCheckMatcher = readFilesToCheck(context);
    // Defaults to false, so missing files are assumed up to date unless this preference is set.
    _bCheckNonExistingFiles = UProperties.getBoolean(context.getPreferences(),
      "flowanalysis.storage.uptodate.check.nonexisting.files",
      false);
  }

  @Override
  public boolean isFileMatchRevision( JSONObject jsonFileContent ) {

    try {

      // Any failure reading the properties, recovering the path or hashing the file is caught
      // below and reported as a mismatch.
      int iRepositoryHash = jsonFileContent.getInt( _JSON_HASH_PROPERTY );
      // The path was stored in unified form by createJsonRevision, so it must be recovered before
      // it is used as a file.
      File file = new File( PathMapper.getInstance().recoverPath( jsonFileContent.getString( _JSON_FILE_PROPERTY ) ) );
      // Skipped files count as matching so they never force the stored CFGs to be considered
      // stale.
      if( skipFile( file ) ) {
        return true;
      }
      int iActualFileHash = UFileHash.getHash( file );
      if( iRepositoryHash == iActualFileHash ) {
        return true;
      }

      Logger.INSTANCE.debug( "JSON revision does not match: hash of main file: " + file.getAbsolutePath() );
      return false;
    }
    catch( Throwable thr ) {
      Logger.INSTANCE.debug( "JSON revision does not match: exception occured." );
      Logger.INSTANCE.debug( thr );
      return false;
    }
  }

  @Override
  public JSONObject createJsonRevision( IFileTestableInput testableInput ) {

    JSONObject jsonfileObject = new JSONObject();
    try {
      // The hash is computed before either put. If hashing fails, the object comes back empty. If
      // a later step fails, the object comes back partly filled.
      int fileHash = UFileHash.getHash( testableInput.getFileLocation() );
      jsonfileObject.put( _JSON_FILE_PROPERTY, PathMapper.getInstance().unifyPath( testableInput.getFileLocation().getAbsolutePath() ) );
      jsonfileObject.put( _JSON_HASH_PROPERTY, fileHash );
    }
    catch( Throwable thr ) {
      Logger.INSTANCE.debug( "Problems during generation JSON for file: " + testableInput.getFileLocation() );
    }
    return jsonfileObject;
  }

  /**
   * The existence check runs first. For example, with the flag false, a missing file outside the
   * checked directories is logged as assumed, not as skipped.
   */
  protected final boolean skipFile( File file ) {
    if( !_bCheckNonExistingFiles && !file.exists() ) {
      showAssumingFileInfoIfNeeded( file );
      return true;
    }
    if( !_filesToCheckMatcher.matches( file.getAbsolutePath() ) ) {
      showSkippingFileInfoIfNeeded( file );
      return true;
    }
    return false;
  }

  /**
   * The preference is a ";"-separated list that defaults to "."; for example, "src;lib" builds a
   * DirMatcher over {"src", "lib"}. On any failure the error is logged and a TrueMatcher is used
   * instead.
   */
  private IMatcher<String> readFilesToCheck( ITestConfigurationServiceContext context ) {
    try {
      String sDirs = UProperties.getString( context.getPreferences(),
        "flowanalysis.storage.uptodate.check.dirs",
        ".",
        null );
      return new DirMatcher( sDirs.split( ";" ) );
    }
    catch( Throwable t ) {
      Logger.INSTANCE.warn( t );
      return new TrueMatcher();
    }
  }

  /**
   * Synchronization also protects the plain HashSet, which several threads may update.
   */
  private synchronized void showAssumingFileInfoIfNeeded( File file ) {
    // avoid multiple logging from multiple threads
    if( !assumingFile.contains( file.getPath() ) ) {
      Logger.INSTANCE.debug( "JSON revision: assuming non-existing file is up-to-date: " + file.getPath() );
      assumingFile.add( file.getPath() );
    }
  }

  /**
   * Same once-per-path logging as above, but for files outside the checked directories.
   */
  private synchronized void showSkippingFileInfoIfNeeded( File file ) {
    // avoid multiple logging from multiple threads
    if( !skippingFile.contains( file.getPath() ) ) {
      Logger.INSTANCE.debug( "JSON revision: skipping up-to-date check for a file: " + file.getPath() );
      skippingFile.add( file.getPath() );
    }
  }

}
