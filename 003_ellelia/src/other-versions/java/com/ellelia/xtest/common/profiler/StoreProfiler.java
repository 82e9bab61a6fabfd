/*
 * Profiler variant that bounds memory by moving finished meters to numbered serialized files in a
 * store directory and reading them back when all meters are requested. Instances come only from
 * the static getProfiler and live in the shared registry; a non-null directory is what enables
 * storing. On creation, the directory path gets a trailing separator and old meter files are
 * deleted. When adding a meter finds more than MAX_METTERS_COUNT stored, dumpMetters writes the
 * finished meters to the next free file, clears the map and puts the unfinished ones back.
 * getAllMeters combines live meters with every stored file.
 */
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

public final class StoreProfiler extends Profiler{
    
  private String _storeDirectoryPath = null;
  
  private static final String STORE_FILE_EXTENSION = ".prof";
  private static final String STORE_FILE_NAME = "meters";
  /**
   * The dump happens on the add that finds 10001 meters already in the map.
   */
  private static final int MAX_METTERS_COUNT = 10000;
  
  private StoreProfiler(boolean bEnabled, String storeDirectoryPath) {
    super(bEnabled);
    _storeDirectoryPath = storeDirectoryPath;
    setUpDirectory();
  }
  
  private void setUpDirectory() {
    if (_bProfilingEnabled && _storeDirectoryPath!=null) {
      // Forces a trailing separator so that the file names built later by string concatenation
      // fall inside the directory; the separator is the one used by the platform.
      if (!_storeDirectoryPath.endsWith(File.separator)) {
        String currentPath = _storeDirectoryPath;
        _storeDirectoryPath = currentPath + File.separator;
      }
      File directory = new File(_storeDirectoryPath);      
      
      if (!directory.exists()) {
        // Only a warning: cleanDirectory still runs, and listFiles then yields null, so nothing is
        // deleted.
        Logger.getLogger().warn("Profilers for FA model units will not work until pointed directory will be created.");
      }
      
      cleanDirectory();
    } else { return; }
  }
  
  private synchronized void cleanDirectory(){
    File directory = new File(_storeDirectoryPath);
    File[] files = directory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name)
      {
        // The match is case-insensitive on both prefix and extension, while getFileName and
        // getAllMeters match the prefix alone.
        if( name.toLowerCase().startsWith(STORE_FILE_NAME) &&
            name.toLowerCase().endsWith(STORE_FILE_EXTENSION) ) {
          return true;
        }
        return false;
      }
    });
    if (files == null) return;
    
    for (File file : files) {
      file.delete();
    }
  }
  
  protected synchronized void addMeter( PerformanceMeterId id, PerformanceMeter meter ) {
    // When storing is disabled the meter is never kept, so each lookup for the same id creates a
    // new, untracked meter.
    if(_bProfilingEnabled && _meters.size() > MAX_METTERS_COUNT){
      dumpMetters();
    }
    else if(!_bProfilingEnabled){
      Logger.getLogger().warn( "StoreProfiler have not initialized storePath value, meters will not be saved to file.");
      return;
    }
    super.addMeter( id, meter );
  }

  public static synchronized Profiler getProfiler(String sId, String sStoreDirectory) {
    // The registry is shared with Profiler.getProfiler; an id already present returns that
    // profiler, which may be a plain Profiler, and the directory argument is then ignored.
    boolean enabled = sStoreDirectory!=null;
    Profiler profiler = _PROFILERS.get(sId);
    if(profiler==null) {
      profiler = new StoreProfiler(enabled, sStoreDirectory);
      _PROFILERS.put(sId, profiler);
    }
    return profiler;
  }
  
  private synchronized void dumpMetters() {
    List<PerformanceMeter> notFinishedMetters = new ArrayList<PerformanceMeter>();
    List<PerformanceMeter> finishedMetters = new ArrayList<PerformanceMeter>();
    // Meters of any other type count as unfinished and stay in memory.
    finishedAndNotFinishedMeters(notFinishedMetters,finishedMetters);
    
    FileOutputStream fileWriter = null;
    try {
      String path = getFileName();
      fileWriter = new FileOutputStream(path);
      ObjectOutputStream out = new ObjectOutputStream(fileWriter);
      out.writeObject(finishedMetters);
      out.close();
    } catch (IOException e) {
      Logger.getLogger().error(e);
    } finally {
      if (fileWriter != null)
      {
        try
        {
          fileWriter.close();
        }
        catch (IOException e)
        {
          Logger.getLogger().error(e);
        }
      }
    }
    
    // Re-adding through super.addMeter bypasses the size check, so no dump can start from inside
    // this one.
    clear();
    Iterator<PerformanceMeter> notFinishedIterator = notFinishedMetters.iterator();
    while (notFinishedIterator.hasNext()) {
      PerformanceMeter meter = notFinishedIterator.next();
      super.addMeter(meter.getId(), meter);
    }
  }
  
  private synchronized String getFileName() {
    File directory = new File(_storeDirectoryPath);
    File[] files = directory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name)
      {
        return name.toLowerCase().startsWith(STORE_FILE_NAME);
      }
    });
    // Starts at the number of prefixed files and steps up past taken names: with meters0.prof and
    // meters2.prof present, count is 2 and the loop settles on meters3.prof.
    int count = 0;
    if (files != null) count = files.length;
    
    File result = null;
    do {
        // Plain concatenation works only because setUpDirectory ensured a trailing separator.
        result = new File(_storeDirectoryPath + STORE_FILE_NAME + count + STORE_FILE_EXTENSION);
        count++;
    } while(result.exists());
    
    return result.getPath();
  }
  
  private void finishedAndNotFinishedMeters(List<PerformanceMeter> notFinishedMetters, List<PerformanceMeter> finishedMetters) {
    Iterator<PerformanceMeter> iterator = _meters.values().iterator();
    while (iterator.hasNext())
    {
      PerformanceMeter meter = iterator.next();
      boolean hasFinished = false;
      if (meter instanceof SingleThreadPerformanceMeter)
      {
        hasFinished = ((SingleThreadPerformanceMeter) meter).hasFinished();
      }
      else if(meter instanceof MultiThreadPerformanceMeter) {
        hasFinished = ((MultiThreadPerformanceMeter)meter).hasFinished();
      }
      
      if (!hasFinished)
      {
        notFinishedMetters.add(meter);
      }
      else
      {
        finishedMetters.add(meter);
      }
    }
  }
  
  public synchronized Collection<PerformanceMeter> getAllMeters() {
    List<PerformanceMeter> result = new ArrayList<PerformanceMeter>();
    result.addAll(_meters.values());
    
    // When disabled, only in-memory meters are returned and no files are read.
    if (!_bProfilingEnabled) return result; 
    
    File directory = new File(_storeDirectoryPath);
    File[] files = directory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name)
      {
        return name.toLowerCase().startsWith(STORE_FILE_NAME);
      }
    });
    if (files != null) {
      for (File file : files) {
        // Each file is read on its own; one that cannot be read contributes an empty list.
        List<PerformanceMeter> meters = deserializeMeters(file);        
        Iterator<PerformanceMeter> iterator = meters.iterator();
        while (iterator.hasNext()) {
          PerformanceMeter perfMeter = iterator.next();
          
          // Matches rely on PerformanceMeter.equals; the first equal meter is merged into the
          // stored meter, which then takes its place in the result, so live meters keep their
          // own data.
          if (result.contains(perfMeter)) {
            int index = result.indexOf(perfMeter);
            perfMeter.merge(result.get(index));
            result.set(index, perfMeter);
          } else {
            result.add(perfMeter);
          }
        }
      }
    } else return result;
    return result;
  }
  
  @SuppressWarnings("unchecked")
  private static List<PerformanceMeter> deserializeMeters(File file){
    FileInputStream fileIn = null;
    ObjectInputStream in = null;

    try {
      if( !file.exists() ){
        return new ArrayList<PerformanceMeter>();
      }
      fileIn = new FileInputStream(file.getAbsoluteFile());
      in = new ObjectInputStream(fileIn);
      // The file must hold the single List that dumpMetters wrote; the cast is unchecked, so a
      // wrong element type would surface only later.
      List<PerformanceMeter> result = (List<PerformanceMeter>) in.readObject();
      return result;
    } catch (IOException e) {
      Logger.getLogger().error(e);
    } catch (ClassNotFoundException e) {
      Logger.getLogger().error(e);
    } finally {
      try
      {
        if (in != null)
        {
          in.close();
        }
        if (fileIn != null)
        {
          fileIn.close();
        }
      }
      catch (IOException e)
      {
        Logger.getLogger().error(e);
      }
    }
    
    // Reached only after an IOException or ClassNotFoundException has been logged.
    return new ArrayList<PerformanceMeter>();
  }
}
