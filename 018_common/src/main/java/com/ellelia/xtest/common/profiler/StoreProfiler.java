package com.ellelia.xtest.common.profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Profiler that spills finished meters to numbered ".prof" files in a store directory once more
 * than MAX_METTERS_COUNT are held.
 */
public final class StoreProfiler extends Profiler {

  @Override
  public synchronized void addMeter(PerformanceMeterId id, PerformanceMeter meter) {
    // Without a store directory no meter is ever kept, so getAllMeters stays empty.
    if( !_bProfilingEnabled ) {
      Logger.getLogger().warn("StoreProfiler have not initialized storePath value, meters will not be saved to file.");
      return;
    }
    // The spill happens before the new meter is added, so the map may hold MAX_METTERS_COUNT + 1
    // meters.
    if( _bProfilingEnabled && _meters.size() > MAX_METTERS_COUNT ) {
      dumpMetters();
    }
    super.addMeter( id, meter );
  }

  /**
   * A null directory gives a disabled profiler. The id shares the registry with
   * Profiler.getProfiler, so an id already used there returns that plain Profiler.
   */
  public static synchronized Profiler getProfiler( String sId, String sStoreDirectory ){
    boolean enabled = sStoreDirectory != null;
    Profiler profiler = _PROFILERS.get( sId );
    if( profiler == null ){
      profiler = new StoreProfiler( enabled, sStoreDirectory );
      _PROFILERS.put( sId, profiler );
    }
    return profiler;
  }

  /**
   * Dumps the finished meters to a file and recreates the list of meters with meters that have not finished
   */
  @SuppressWarnings("boxing")
  private synchronized void dumpMetters() {
    
    List<PerformanceMeter> notFinishedMetters = new ArrayList<PerformanceMeter>();
    List<PerformanceMeter> finishedMetters = new ArrayList<PerformanceMeter>();
    
    finishedAndNotFinishedMeters( notFinishedMetters, finishedMetters );
    
    FileOutputStream fileWriter = null;
    try {
      // Only finished meters are written; running ones are kept in memory so their later stop is
      // not lost.
      String path = getFileName();
      fileWriter = new FileOutputStream( path);
      ObjectOutputStream out = new ObjectOutputStream( fileWriter );
      out.writeObject( finishedMetters );
      out.close();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    finally {
      if (fileWriter != null) {
        try  {
          fileWriter.close();
        }
        catch (IOException e) {
          Logger.getLogger().error( e );
        }
      }
    }
    
    // Cleared even if writing failed, so finished meters are then lost.
    clear();
    
    // add meters that has not finished yet
    Iterator<PerformanceMeter> notFinishedIterator = notFinishedMetters.iterator();
    while( notFinishedIterator.hasNext())
    {
      PerformanceMeter meter = notFinishedIterator.next();
      // Calls the base method directly to avoid re-entering the spill check.
      super.addMeter( meter.getId(), meter );
    }
  }

  /**
   * @return the name of the proper file for dumping meters for the profiler
   */
  private synchronized String getFileName() {
    // Numbering starts at the count of matching files and rises until a free name is found; with
    // meters0 and meters1 present it tries meters2.
    File directory = new File( _storeDirectoryPath );
    File[] files = directory.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        return name.toLowerCase().startsWith( STORE_FILE_NAME );
      }
    } );
    int count = 0;
    if( files != null ) {
      count = files.length;
    }
    File result = null;
    do {
      // Relies on the path ending in a backslash, which setUpDirectory adds.
      result = new File( _storeDirectoryPath + STORE_FILE_NAME + count + STORE_FILE_EXTENSION );
      ++count;
    } while( result.exists() );
    return result.getPath();
  }

  /** 
   * Divide all meters into both, meters that are finished or not.
   * @param notFinishedMetters -  list of meters that have not finished (performance meter is in use)
   * @param finishedMetters - list of meters that have finished
   */
  private void finishedAndNotFinishedMeters( List<PerformanceMeter> notFinishedMetters, List<PerformanceMeter> finishedMetters ) {
    Iterator<PerformanceMeter> iterator = _meters.values().iterator();
    while( iterator.hasNext()) {
      PerformanceMeter meter = iterator.next();
      boolean hasFinished = false;
      // check if the performance meter is in use or not
      if( meter instanceof SingleThreadPerformanceMeter ) {
        hasFinished = ((SingleThreadPerformanceMeter) meter).hasFinished();
      } else if( meter instanceof MultiThreadPerformanceMeter ) {
        hasFinished = ((MultiThreadPerformanceMeter) meter).hasFinished();
      }
      if( !hasFinished ) {
        notFinishedMetters.add(meter);
      } else {
        finishedMetters.add(meter);
      }
    }
  }

  /**
   * Combines in-memory meters with every spilled file; meters that compare equal are merged into
   * one entry.
   */
  public synchronized Collection<PerformanceMeter> getAllMeters() {
    List<PerformanceMeter> result = new ArrayList<PerformanceMeter>();
    result.addAll( _meters.values() );
    if( !_bProfilingEnabled ) {
      return result;
    }
    File directory = new File( _storeDirectoryPath );
    File[] files = directory.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        return name.toLowerCase().startsWith( STORE_FILE_NAME );
      }
    } );
    if( files != null ) {
      for( File file : files ) {
        List<PerformanceMeter> meters = deserializeMeters( file );
        Iterator<PerformanceMeter> iterator = meters.iterator();
        while( iterator.hasNext() ) {
          PerformanceMeter perfMeter = iterator.next();
          // Depends on PerformanceMeter equality; the stored meter takes in the equal one and its
          // place, so meters still live in _meters keep their own data.
          if( result.contains( perfMeter ) ) {
            int index = result.indexOf( perfMeter );
            perfMeter.merge( result.get( index ) );
            result.set( index, perfMeter );
          } else {
            result.add( perfMeter );
          }
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Reads the meters stored in the given file.
   * @param file the file with serialized meters
   * @return the stored meters, or an empty list if the file does not exist or cannot be read
   */
  @SuppressWarnings({ "cast", "unchecked" })
  private static List<PerformanceMeter> deserializeMeters( File file ) {
    FileInputStream fileIn = null;
    ObjectInputStream in = null;
    try {
      if( file.exists()) {
        fileIn = new FileInputStream( file.getAbsoluteFile() );
        in = new ObjectInputStream( fileIn );
        return (List<PerformanceMeter>)in.readObject();
      }
    }  
    catch( IOException i ) {
      Logger.getLogger().error( i );
    }
    catch( ClassNotFoundException c ) {
      Logger.getLogger().error( c );
    }finally{
      try {
        if (in != null){
          in.close();
        }
        if (fileIn != null){
          fileIn.close();
        }
      }
      catch( IOException e ) {
        Logger.getLogger().error( e );
      }
    }
    // Missing or unreadable files give an empty list, so the caller keeps going.
    return new ArrayList<PerformanceMeter>();
  }

  /**
   * Profiler which will save PerformanceMeters to files
   * @param storeDirectoryPath - path to directory where Performance meters will be saved in file
   */
  private StoreProfiler(boolean bEnabled, String storeDirectoryPath ) {
    super(bEnabled);
    _storeDirectoryPath = storeDirectoryPath;
    setUpDirectory();
  }

  /**
   * A trailing separator is forced so file names can be built by concatenation.
   */
  private void setUpDirectory() {
    if( !_bProfilingEnabled || _storeDirectoryPath == null ) {
      return;
    }
    if( !_storeDirectoryPath.endsWith( File.separator ) ) {
      _storeDirectoryPath += File.separator;
    }
    File directory = new File( _storeDirectoryPath );
    if( !directory.exists() ) {
      Logger.getLogger().warn( "Profilers for FA model units will not work until pointed directory will be created." );
    }
    // Leftover spill files from earlier runs are deleted so they are not merged into this run's
    // results.
    cleanDirectory();
  }

  /** 
   * Clear profile recorder directory 
   */
  private synchronized void cleanDirectory() {
    File directory = new File( _storeDirectoryPath );

    File[] files = directory.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        // Matches names case-insensitively on the prefix but checks the extension against the
        // lowercase name.
        if( name.toLowerCase().startsWith( STORE_FILE_NAME ) && name.toLowerCase().endsWith( STORE_FILE_EXTENSION ) ) {
          return true;
        }
        return false;
      }
    } );
    if( files == null ) {
      return;
    }
    for( File file : files ) {
      file.delete();
    }
  }

  private String _storeDirectoryPath = null;

  private static final String STORE_FILE_EXTENSION = ".prof";
  private static final String STORE_FILE_NAME = "meters";
  private static final int MAX_METTERS_COUNT = 10000;
}
