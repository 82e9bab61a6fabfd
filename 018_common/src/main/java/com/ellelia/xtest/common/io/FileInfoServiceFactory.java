/*
 * Creates one file-info service per context and gives every service the same static hash cache. It
 * also collects cache statistics when the services shut down. createService builds the shared
 * GlobalHashCache on first use. It passes each context through, except the instance from
 * getFakeContext, which becomes null so the service runs without a context of its own. shutdown
 * joins the global cache statistics with those of each created FileInfoServiceImpl and sends the
 * report to ServiceDiagnosticCollector and to the debug log. GlobalHashCache computes file hashes
 * itself on a miss and counts those computations per meter name, so hit ratios can be reported
 * later.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.cache.SoftLRUCache;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The file info service factory. Creates the file info service for the given services context.
 *
 */
public class FileInfoServiceFactory extends
  AbstractCachedServiceFactory<IFileInfoService, IParasoftServiceContext> implements IFileInfoService.Factory,
  IParasoftServiceWithShutdown {

  /**
   * Gets the fake service context.
   * 
   * @return the service context
   */
  public static IParasoftServiceContext getFakeContext() {
    // Double-checked lazy creation: the field is volatile, so a thread that sees it as non-null
    // also sees a fully built RawServiceContext.
    if (_fakeContext == null) {
      synchronized (FileInfoServiceFactory.class) {
        Logger.getLogger().warnTrace("First access to fake context!");
        // Checked again under the lock so that threads racing past the first check create only one
        // context.
        if (_fakeContext == null) {
          _fakeContext = new RawServiceContext();
        }
      }
    }
    return _fakeContext;
  }

  //=======================
  // service factory 

  @Override
  protected IFileInfoService createService(IParasoftServiceContext context) {
    // The global cache is created on the first service creation and is then shared by every
    // service this class creates, since the field is static.
    if (_globalCache == null) {
      _globalCache = new GlobalHashCache();
    }
    // Identity comparison: only the exact instance handed out by getFakeContext maps to a null
    // context, and a null context makes FileInfoServiceImpl work in fake mode with no local cache.
    if (context != _fakeContext) {
      return new FileInfoServiceImpl(context, _globalCache);
    }
    else {
      return new FileInfoServiceImpl(null, _globalCache);
    }
  }

  //=======================
  // service shutdown

  @Override
  public void shutdown() {
    StringBuilder sb = new StringBuilder();
    if (_globalCache != null) {
      sb.append("FileInfoService - Global statistics:").append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
      sb.append(_globalCache.getDiagnosticInfo());
    }
    //append the rest of services to the message
    for (IFileInfoService entry : getServices()) {
      if (entry instanceof FileInfoServiceImpl) {
        final String text = ((FileInfoServiceImpl)entry).getDiagnosticInfo();
        sb.append(text);
      }
    }
    ServiceDiagnosticCollector.appendMessage("FileInfoService STATISTICS", sb.toString()); //$NON-NLS-1$
    Logger.getLogger().debug(sb.toString());
  }

  @Override
  public void postShutdown() {
  }

  //=======================
  // service info
  private static final double KB = 1024.0;

  /**
   * Static and null until createService first runs; shutdown checks for null because no service
   * may have been created.
   */
  private static GlobalHashCache   _globalCache;

  private static volatile IParasoftServiceContext _fakeContext;

  /** The estimated size of an entry in the hash cache map. */
  private static final int   GLOBAL_ENTRY_SIZE = 92;

  /**
   * Cache of file hashes shared by all File Info services. Computes hashes itself when
   * the fake context is used or line hashes are disabled by the {@code report.coverage.line.hashes} preference.
   */
  public static class GlobalHashCache  extends SoftLRUCache<String, FileAndLineHash> {

    /**
     * Counts fresh hash computations per meter name; getMissCount reads these counts as misses for
     * the hit-ratio report.
     */
    private final Map<String, AtomicInteger> _statistics;

    public GlobalHashCache() {
      // Uses the same pair of limits as the per-context FileAndLineHashCache built in
      // FileInfoServiceImpl.
      super(12000, 40000);
      _statistics = new HashMap<String, AtomicInteger>();
    }

    /**
     * Returns null when the resource id can't be read; the service turns that into 0 or -1. A
     * cached entry is reused unless it is absent or shouldRecompute rejects it for the file's
     * current modification time.
     */
    public FileAndLineHash get(IFileInfoProvider info, String meterName) {
      String id = null;
      try {
        id = info.getUniqueResourceId();
      }
      catch (Exception exc) {
        Logger.getLogger().errorTrace(exc);
        id = null;
      }
      if (id == null) {
        return null;
      }
      FileAndLineHash cachedHash = getValue(id);
      final long modificationTime = info.getModificationTime();


      if (cachedHash == null || FileAndLineHashCache.shouldRecompute(cachedHash, modificationTime)) {
        final PerformanceMeter meter =
          Profiler.getDefault().getMeter(this.getClass(), meterName.concat(".rawcompute")); //$NON-NLS-1$
        meter.start();
        try {
          cachedHash = FileAndLineHash.create(info, null, false);
          // Each computation counts as one miss for meterName; the first miss for a name creates
          // its counter at 1.
          AtomicInteger stats = _statistics.get(meterName);
          if (stats == null) {
            _statistics.put(meterName, new AtomicInteger(1));
          }
          else {
            stats.incrementAndGet();
          }
        }
        finally {
          meter.stop();
        }
        // Replaces any stale entry for the same id, so the next call with an unchanged
        // modification time is a hit.
        updateValue(id, cachedHash);
      }
      return cachedHash;
    }

    public int getMissCount(String meterName) {
      AtomicInteger val = _statistics.get(meterName);
      return val == null ? 0 : val.get();
    }

    public String getDiagnosticInfo() {
      StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);

      // Memory is estimated as entry count times the 92-byte entry size plus 100; for example,
      // 1000 entries give 92100 bytes, printed as 89.941 KB.
      final long hardMax = getMaxGrowHardSize() * GLOBAL_ENTRY_SIZE + 100;
      final long softMax = getMaxGrowSoftSize() * GLOBAL_ENTRY_SIZE + 100;
      //calculate max RAM memory usage
      pw.printf("   Peak memory usage: %.3f KB [Hard: %.3f KB, Soft: %.3f KB]%n", //$NON-NLS-1$
                (hardMax + softMax) / KB, hardMax / KB, softMax / KB);

      final long hardCur = getHardSize() * GLOBAL_ENTRY_SIZE + 100;
      final long softCur = getSoftSize() * GLOBAL_ENTRY_SIZE + 100;
      //calculate current RAM memory usage
      pw.printf("   Current memory usage: %.3f KB [Hard: %.3f KB, Soft: %.3f KB]%n", //$NON-NLS-1$
                (hardCur + softCur) / KB, hardCur / KB, softCur / KB);

      // The total printed first is the sum of the three removal counters.
      final int remSwap = getReplacedRefs();
      final int remGC = getGrarbageCollectedRefs();
      final int remTrim = getTrimmedRefs();
      //garbage removes
      pw.printf("   Entry removes: %d [GC: %d, Replaced: %d, Trimmed: %d]%n", //$NON-NLS-1$
                (remSwap + remTrim + remGC), remGC, remSwap, remTrim);

      pw.flush();
      return sw.toString();
    }
  }

}
