/*
 * Remembers the last-modified times of up to MAX_ENTRIES processed files so unchanged files can be
 * skipped, and persists that map as a text file in the local storage directory. add reports
 * whether a file is new or changed and records its time; load replaces the map from the file,
 * store writes it back, and the static clear deletes the file. The map keeps insertion order and
 * evicts the earliest-inserted entry once it holds more than MAX_ENTRIES.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data for ContinuousProcessor that should be saved between IDE executions.
 */
class ContinuousProcessorData {

  /**
   * Default LinkedHashMap order is by insertion, and put on an existing key keeps its place; e.g.
   * adding the 101st distinct file evicts the first one added, even if that file was updated
   * recently.
   */
  private Map<File, Timestamp> _processedFiles = new LinkedHashMap<File, Timestamp>() {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry( Map.Entry<File, Timestamp> eldest ) {
      if( size() > MAX_ENTRIES ) {
        return true;
      }
      return false;
    }
  };

  private static final int MAX_ENTRIES = 100;
  private static final String FILE_NAME = "continuous.data";

  /**
   * Adds file to Map if it do not exits or has different timestamp.
   * 
   * @return <code>true</code> if file was added to map
   */
  boolean add( File file ) {
    if( file == null ) {
      return false;
    }
    Timestamp newTimestamp = new Timestamp( file );
    Timestamp oldTimestamp = _processedFiles.get( file );
    // Returns false for an unchanged time; File.lastModified gives 0 for a missing file, so two
    // checks of a missing file compare equal.
    if( oldTimestamp != null && newTimestamp.equals( oldTimestamp ) ) {
      return false;
    }
    _processedFiles.put( file, newTimestamp );
    return true;
  }

  void store() {
    long startTime = System.currentTimeMillis();
    List<String> lines = new ArrayList<String>( MAX_ENTRIES );
    for( Map.Entry<File, Timestamp> entry: _processedFiles.entrySet() ) {
      // Each line is path,lastModified in milliseconds, written in map order, so load restores the
      // same eviction order.
      lines.add( new StringBuilder().append( entry.getKey().getPath() ).append( "," ).append(
        entry.getValue()._lastModified ).toString() );
    }
    try {
      // store as text file with CSV list of files
      File dataFile = getDataFile();
      FileUtil.writeFile( dataFile, lines );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      long time = System.currentTimeMillis() - startTime;
      Logger.getLogger().debug( "ContinuousProcessorData store in " + time + "ms" );
    }
  }

  void load() {
    File dataFile = getDataFile();
    // With no data file, the current map is left untouched rather than cleared.
    if( !dataFile.isFile() ) {
      return;
    }
    long startTime = System.currentTimeMillis();
    _processedFiles.clear();
    List<String> lines = new ArrayList<String>( MAX_ENTRIES );
    try {
      FileUtil.readFile( dataFile, lines );
      for( String line: lines ) {
        // lastIndexOf lets a path contain commas, and index > 0 skips lines with no comma or an
        // empty path; e.g. "/a,b/x.java,1700" gives path "/a,b/x.java" and time 1700.
        int index = line.lastIndexOf( "," );
        if( index > 0 ) {
          String path = line.substring( 0, index );
          long time = Long.parseLong( line.substring( index + 1 ) );
          _processedFiles.put( new File( path ), new Timestamp( time ) );
        }
      }
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      long time = System.currentTimeMillis() - startTime;
      Logger.getLogger().debug( "ContinuousProcessorData load in " + time + "ms" );
    }
  }

  static void clear() {
    File dataFile = getDataFile();
    if( dataFile.isFile() ) {
      Logger.getLogger().debug( "ContinuousProcessorData: cache file deleted" );
      dataFile.delete();
    }
  }

  public static File getDataFile() {
    UIServiceContext context = UIServiceContext.get();
    File localStorageDir = FileUtil.getLocalStorageDir( context );
    return new File( localStorageDir, FILE_NAME );
  }

  /**
   * Holds only the modification time; equals and hashCode compare that value, so two reads of an
   * unchanged file match.
   */
  private final static class Timestamp implements Serializable {

    final long _lastModified;
    private static final long serialVersionUID = 1L;

    Timestamp( long lastModified ) {
      this._lastModified = lastModified;
    }

    Timestamp( File file ) {
      this._lastModified = file.lastModified();
    }

    public boolean equals( Object obj ) {
      if( obj instanceof Timestamp ) {
        if( this._lastModified == ( (Timestamp)obj )._lastModified ) {
          return true;
        }
        return false;
      }
      return false;
    }

    public int hashCode() {
      return (int)( this._lastModified ^ ( this._lastModified >>> 32 ) );
    }
  }
}
