package com.ellelia.xtest.flowanalysis.configuration.utils;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility for memoized hashes of files.
 */
public class UFileHash {
  
  /**
   * Cache of hashes for file (memoization).
   */ 
  private static final Map<File, Integer> _CACHE = 
    new ConcurrentHashMap<File, Integer>();
  
  
  /**
   * Initialization of the state.
   */
  public static void initialize() {
    // Does the same as cleanUp; either one empties the cache.
    _CACHE.clear();    
  }
  
  /**
   * Memoized calculation of hash for given file.
   * @param file File object.
   * @return Hash for the file, or 0 if the file does not exist.
   */
  public static int getHash(File file) {
    // Both meters are started and stopped in nested finally blocks, so they stay balanced even on
    // exceptions.
    _ALL_METER.start();
    try {
      // Fast path.
      if (_CACHE.containsKey(file)) {
        return _CACHE.get(file);
      }
      
      // Slow path, synchronized.
      synchronized (_CACHE) { 
        // double check.
        if (_CACHE.containsKey(file)) {
          return _CACHE.get(file);
        }
        _COMPUTE_METER.start();
        try {
          // Actual calculation.
          int result = file.exists() ? UIO.fileHash(file) : 0;
          _CACHE.put(file, result);
          return result;
        } finally {
          _COMPUTE_METER.stop();
        }
      }
    } finally {
      _ALL_METER.stop();
    }
  }

  /**
   * Cleans up the state after the analysis.
   */
  public static void cleanUp() {
    _CACHE.clear();
  }
  
  /**
   * Meter for the whole lookup.
   */
  private static final PerformanceMeter _ALL_METER = UProfiler.getMeter("UFileHash.getHash()");

  /**
   * Meter for actual calculation
   */
  private static final PerformanceMeter _COMPUTE_METER = UProfiler.getMeter("UFileHash.getHash() : compute");
  
}
