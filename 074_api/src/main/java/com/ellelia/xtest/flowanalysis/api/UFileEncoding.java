package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utilities for calculating file encoding.
 */
public class UFileEncoding {

  /**
   * Static instance of the helper.
   */
  private static FileEncodingHelper _HELPER = null;
  
  /**
   * Cached testable input encodings.
   */
  private static Map<IFileTestableInput, String> _CACHE = new ConcurrentHashMap<IFileTestableInput, String>();

  /**
   * Cached encodings for files.
   */
  private static Map<File, String> _FILE_CACHE = new ConcurrentHashMap<File, String>();

  /**
   * Initialization of the state. 
   * @param context Configuration service context possibly containing information about testable input encoding.
   */
  public static void initialize(ITestConfigurationServiceContext context) {
    // A null context leaves the helper null, and getEncoding(File) then always returns null.
    _HELPER = (context == null) ? null : new FileEncodingHelper(context);
    // Only the testable cache is reset here, while the file cache keeps entries across
    // initializations.
    _CACHE.clear();
  }

  /**
   * Gets the encoding of <code>testable</code>, possibly calculating it from the contents of the testable.
   * @param testable The testable input.
   * @return The encoding of <code>testable</code>, or <code>null</code> if it couldn't be determined.
   */
  public static String getEncoding(IFileTestableInput testable) {
    _ALL_METER.start();
    try {
      // containsKey followed by get is not atomic, but only non-null results are cached, so a hit
      // never returns a stale null.
      if(_CACHE.containsKey(testable)) {
        return _CACHE.get(testable);
      }
      _COMPUTE_METER.start();
      try {
        // Actual encoding computation.
        String sResult = TestableInputUtil.getEncoding(testable, _HELPER);
        if(sResult != null) {
          // The encoding string is pooled so equal encodings share one instance across cached
          // entries.
          sResult = GlobalObjectPools.INSTANCE.strings().get(sResult);
          _CACHE.put(testable, sResult);
          UTLoggerWrapper.debug(Logger.INSTANCE.getParasoftLogger(), UFormat.format("Encoding calculated for {0}: {1}", testable, sResult));
        } else {
          // Null results are not cached, so the computation is retried on every later call.
          Logger.INSTANCE.debug(UFormat.format("Null encoding calculated for {0}", testable));
        }
        return sResult;
      } finally {
        _COMPUTE_METER.stop();
      }
    } finally {
      _ALL_METER.stop();
    }
  }
  
  /**
   * Gets the encoding of <code>file</code>, possibly calculating it from the contents of the file.
   * @param file The file.
   * @return The encoding of <code>file</code>, or <code>null</code> if it couldn't be determined.
   */
  public static String getEncoding(File file) {
    // Returns null without touching the cache or meters when the helper is not initialized.
    if(_HELPER == null) {
      // Helper not initialized.
      return null;
    }
    _ALL_METER.start();
    try {
      if(_FILE_CACHE.containsKey(file)) {
        return _FILE_CACHE.get(file);
      }
      _COMPUTE_METER.start();
      try {
        // Actual encoding computation.
        final String sResult = _HELPER.getEncoding(file);
        if(sResult != null) {
          // Entries are never removed, because cleanUp clears only the testable cache.
          _FILE_CACHE.put(file, sResult);
          UTLoggerWrapper.debug(Logger.INSTANCE.getParasoftLogger(), UFormat.format("Encoding calculated for {0}: {1}", file, sResult));
        } else {
          Logger.INSTANCE.debug(UFormat.format("Null encoding calculated for {0}", file));
        }
        return sResult;
      } finally {
        _COMPUTE_METER.stop();
      }
    } finally {
      _ALL_METER.stop();
    }
  }

  /**
   * Cleans up memory after the analysis.
   */
  public static void cleanUp() {
    // Clears only the testable-input cache, leaving the file cache intact.
    _CACHE.clear();
  }

  /**
   * Meter for the whole lookup.
   */
  private static final PerformanceMeter _ALL_METER = UProfiler.getMeter("UFileEncoding.getEncoding()");

  /**
   * Meter for actual calculation
   */
  private static final PerformanceMeter _COMPUTE_METER = UProfiler.getMeter("UFileEncoding.getEncoding() : compute");
}
