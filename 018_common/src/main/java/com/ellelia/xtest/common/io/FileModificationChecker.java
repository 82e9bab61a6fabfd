/*
 * Extends the timestamp-based change check with a content checksum. A file counts as modified only
 * when the parent check reports a change and its stored checksum is missing or differs. Storing an
 * entry also saves the checksum under the file's absolute path plus a suffix. Checksums are kept
 * per File in one static synchronized map shared by all instances until clearCache empties it.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.crypto.EncodeUtil;
import com.ellelia.xtest.common.preferences.FilePropertiesStorage;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Checker for file that was modified.
 */

public class FileModificationChecker extends FileTimestampChecker {

  /**
   * Constructor.
   * 
   * @param cacheFile  file responsible for storing the data
   */

  public FileModificationChecker( File cacheFile ) {
    super( cacheFile );
  }
    
  /**
   * Clear cache data.
   */

  public static void clearCache() {
    // Without clearing, a checksum computed once is reused for the rest of the process even if the
    // file changes.
    _CHECKSUMS.clear();
  }
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  protected void updateEntry( FilePropertiesStorage props, File file ) {
    super.updateEntry( props, file );
    if( file != null ) {
      // Saved under the absolute path with ":hash" appended, the same key checkIfFileModified
      // reads.
      props.setProperty( file.getAbsolutePath() + _HASH_SUFFIX, getFileChecksum( file ));
    }
  }

  /**
   * {@inheritDoc}
   */
  
  @Override
  protected boolean checkIfFileModified( File file, FilePropertiesStorage props ) {
    // When the timestamp check finds no change, the checksum is never computed.
    if( !super.checkIfFileModified( file, props )) {
      return false;
    }
    String hash = props.getProperty( file.getAbsolutePath() + _HASH_SUFFIX );
    if( hash == null ) {
      Logger.getLogger().debug( "No cached checksum found for " + file + " in cache " + _cacheFile );
      return true;
    }
    String newHash = getFileChecksum( file );
    // A file whose timestamp changed but whose content checksum matches, such as a touched file,
    // is reported as unmodified.
    if( !newHash.equals( hash )) {
      Logger.getLogger().debug( "Checksum changed for " + file + " in cache " + _cacheFile );
      return true;
    }
    return false;
  }
  
  /**
   * Retrieve checksum of given file.
   * 
   * @param filePath  file to calculate checksum of
   * @return          encoded checksum
   */

  private static String getFileChecksum( File filePath ) {
    _CALCULATE_CHECKSUM_METER.start();
    try {
      // The memo lookup runs before the null check, so a null file gets "" stored under a null
      // key, which HashMap allows.
      String result = _CHECKSUMS.get( filePath );
      if( result != null ) {
        return result;
      }
      if( filePath == null ) {
        result = "";
      } else {      
        result = EncodeUtil.hexCryptoEncode( FileUtil.calculateChecksum( filePath ));
      }
      _CHECKSUMS.put( filePath, result );
      return result;
    } finally {
      _CALCULATE_CHECKSUM_METER.stop( filePath );
    }
  }

  /** Stored data */
  private static final Map<File, String> _CHECKSUMS = Collections.synchronizedMap( new HashMap<File, String>());
  /** Key's suffix */
  private static final String _HASH_SUFFIX = ":hash";

  // Profiling variables
  private static final Profiler _PROFILER = Profiler.getProfiler( "Flow Analysis Profiler" );
  private static final PerformanceMeter _CALCULATE_CHECKSUM_METER =
    _PROFILER.getMeter( FileModificationChecker.class, "FileModificationChecker.getFileChecksum" );
}
