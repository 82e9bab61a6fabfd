/*
 * Answers file-hash, line-count and line-hash queries using two caches: a per-context
 * FileAndLineHashCache that holds line hashes, and the GlobalHashCache shared through
 * FileInfoServiceFactory that holds file hash and line count. File-level queries look in the
 * global cache first, and line-level queries look in the local cache first. On a miss, either kind
 * computes the full data once through the local cache and splits it between the two caches. With a
 * null (fake) context, or with line hashes turned off by preference, file-level queries go only
 * through the global cache, which computes by itself. In fake mode, line-level queries return
 * zeros. Per-method call counters, together with the miss counts kept by the caches, feed the
 * report that dispose logs.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The file info service implementation
 */
public class FileInfoServiceImpl implements IFileInfoService, IParasoftServiceWithDispose {

  //=======================
  // service info
  private final FileInfoServiceFactory.GlobalHashCache _globalCache;
  /** Cache object */
  private final FileAndLineHashCache _cache;

  /**
   * Set when the constructor receives a null context; _cache is then null, so every path that uses
   * _cache is guarded by this flag.
   */
  private final boolean _bFakeContext;
  /**
   * Flag indicating if line hashing was disabled in an context property
   */
  private final boolean _bLineHashesDisabled;

  /**
   * Creates the service
   */
  public FileInfoServiceImpl(IParasoftServiceContext context, FileInfoServiceFactory.GlobalHashCache globalCache) {
    if (context != null) {
      _bFakeContext = false;
      // Uses the same limits as GlobalHashCache.
      _cache = new FileAndLineHashCache(context, 12000, 40000);
      // The preference is read once here, so a later change to it does not affect this instance.
      _bLineHashesDisabled = !isLineHashesEnabled(context);
    }
    else {
      _bFakeContext = true;
      _cache = null;
      // Fake mode already sends every file-level query to the global cache, so the preference is
      // not consulted.
      _bLineHashesDisabled = false;
    }
    _globalCache = globalCache;
  }

  /**
   * Only a value that Boolean.valueOf parses as true keeps line hashes on once the property is
   * set. For example, "TRUE" keeps them on, while "yes" or "1" turns them off. An absent property
   * leaves them on.
   */
  private static boolean isLineHashesEnabled(IParasoftServiceContext context) {
    final String sProperty = context.getPreferences().getProperty("report.coverage.line.hashes"); //$NON-NLS-1$
    if (sProperty != null) {
      if (!Boolean.valueOf(sProperty)) {
        return false;
      }
    }
    return true;
  }

  //=======================
  // IFileInfoService implementation
  @Override
  public int getFileHash(File file) {
    // Counted before the null check, so calls that throw still appear in the call count.
    _callCountGetFileHash.incrementAndGet();
    if (file == null) {
      throw new IllegalArgumentException("File cannot be null"); //$NON-NLS-1$
    }
    final IFileInfoProvider infoProvider = new LocalFileInfoProvider(file);
    FileAndLineHash hash;
    // if the fake context is used or due to preferences setting the line hash should be skipped - use global cache
    if (_bFakeContext || _bLineHashesDisabled) {
      // The global cache computes on a miss and records it under this meter name; printMethodStats
      // later reads that count back from the same cache.
      hash = _globalCache.get(infoProvider, GET_FILE_HASH_METER_NAME);
    }
    else {
      hash = computeFileHashAndUpdateCaches(infoProvider, FileInfoServiceImpl.GET_FILE_HASH_METER_NAME);
    }
    // 0 means unknown, returned when no resource id could be obtained.
    return hash == null ? 0 : hash.getFileHash();
  }

  /**
   * Works like getFileHash(File) for a caller-supplied provider, with its own counter and meter
   * name so its statistics are reported separately.
   */
  public int getFileHash(IFileInfoProvider fileInfo) {
    _callCountGetFileProviderHash.incrementAndGet();
    if (fileInfo == null) {
      throw new IllegalArgumentException("File info cannot be null"); //$NON-NLS-1$
    }
    FileAndLineHash hash;
    // if the fake context is used or due to preferences setting the line hash should be skipped - use global cache
    if (_bFakeContext || _bLineHashesDisabled) {
      hash = _globalCache.get(fileInfo, GET_FILE_PROVIDER_HASH_METER_NAME);
    }
    else {
      hash = computeFileHashAndUpdateCaches(fileInfo, FileInfoServiceImpl.GET_FILE_PROVIDER_HASH_METER_NAME);
    }
    return hash == null ? 0 : hash.getFileHash();
  }

  @Override
  public int getLineCount(File file) {
    _callCountGetLineCount.incrementAndGet();
    final IFileInfoProvider infoProvider = new LocalFileInfoProvider(file);
    FileAndLineHash hash;
    // if the fake context is used or due to preferences setting the line hash should be skipped - use global cache
    if (_bFakeContext || _bLineHashesDisabled) {
      hash = _globalCache.get(infoProvider, GET_LINE_COUNT_METER_NAME);
    }
    else {
      hash = computeFileHashAndUpdateCaches(infoProvider, FileInfoServiceImpl.GET_LINE_COUNT_METER_NAME);
    }

    // -1 marks an unknown line count, the same placeholder stored in local-cache entries.
    return hash == null ? -1 : hash.getLineCount();
  }

  /**
   * {@inheritDoc}
   * Returns 0 and logs an error if fake context is used.
   */
  @Override
  public int getLineHash(File file, int lineNumber) {
    _callCountGetLineHash.incrementAndGet();
    if (file == null) {
      throw new IllegalArgumentException("File Cannot be null"); //$NON-NLS-1$
    }
    // Without a context there is no local cache to hold line hashes, so the unknown value 0 is
    // returned.
    if (_bFakeContext) {
      Logger.getLogger().error("Accessing line hash from raw context."); //$NON-NLS-1$
      return 0;
    }
    final IFileInfoProvider infoProvider = new LocalFileInfoProvider(file);
    // Unlike the file-level queries, line queries ignore _bLineHashesDisabled and always compute
    // through the local cache.
    final FileAndLineHash hash =
      computeLineHashAndUpdateCaches(infoProvider, FileInfoServiceImpl.GET_LINE_HASH_METER_NAME);
    return hash == null ? 0 : hash.getLineHash(lineNumber);
  }

  /**
   * {@inheritDoc}
   * Returns an array of unknown hashes and logs an error if fake context is used.
   */
  @Override
  public int[] getLineHashesOf(File file, int[] lineNumbers) {
    _callCountGetLineHashesOf.incrementAndGet();
    if (file == null) {
      throw new IllegalArgumentException("File Cannot be null"); //$NON-NLS-1$
    }
    if (lineNumbers == null) {
      throw new IllegalArgumentException("Line numbers array cannot be null"); //$NON-NLS-1$
    }
    if (_bFakeContext) {
      Logger.getLogger().error("Accessing line hash from raw context."); //$NON-NLS-1$
      return createUnknownArray(lineNumbers.length);
    }
    final IFileInfoProvider infoProvider = new LocalFileInfoProvider(file);
    final FileAndLineHash hash =
      computeLineHashAndUpdateCaches(infoProvider, FileInfoServiceImpl.GET_LINE_HASHES_OF_METER_NAME);
    // The fallback array has one 0 per requested line, so callers can index it alongside
    // lineNumbers.
    return hash == null ? createUnknownArray(lineNumbers.length) : hash.getLineHashesOf(lineNumbers);
  }

  /**
   * Gets hashes of lines in the given inclusive range.
   * Returns an array of unknown hashes and logs an error if fake context is used.
   */
  public int[] getLineHashesOfRange(File file, int fromLineInclusive, int toLineInclusive) {
    _callCountGetLineHashesOfRange.incrementAndGet();
    if (file == null) {
      throw new IllegalArgumentException("File Cannot be null"); //$NON-NLS-1$
    }
    if (_bFakeContext) {
      Logger.getLogger().error("Accessing line hash from raw context."); //$NON-NLS-1$
      return createUnknownArray(toLineInclusive - fromLineInclusive + 1);
    }
    final IFileInfoProvider infoProvider = new LocalFileInfoProvider(file);
    final FileAndLineHash hash =
      computeLineHashAndUpdateCaches(infoProvider, FileInfoServiceImpl.GET_LINE_HASHES_OF_RANGE_METER_NAME);
    return hash == null ? createUnknownArray(toLineInclusive - fromLineInclusive + 1) : hash.getLineHashesOfRange(
                                                                                                                  fromLineInclusive,
                                                                                                                  toLineInclusive);
  }

  public ICodeBlockFileInfoBuilder createCodeBlockFileInfoBuilder() {
    return new CodeBlockFileInfoBuilder();
  }

  //=======================
  //helper methods
  /**
   * Creates array with 0 indicating unknown hash value.
   */
  public static int[] createUnknownArray(int size) {
    // A size of zero or less yields an empty array instead of a NegativeArraySizeException.
    if (size <= 0) {
      return new int[0];
    }
    final int[] arr = new int[size];
    Arrays.fill(arr, 0);
    return arr;
  }

  /**
   * File-level lookup: the global cache is checked first because it keeps file hash and line
   * count. A miss computes everything through the local cache, which takes the meter name for its
   * statistics, and then both caches are refreshed. The caller receives the full computed entry.
   */
  private FileAndLineHash computeFileHashAndUpdateCaches(final IFileInfoProvider infoProvider, String sMeterName) {
    String id = null;
    try {
      id = infoProvider.getUniqueResourceId();
    }
    catch (Exception exc) {
      Logger.getLogger().errorTrace(exc);
      id = null;
    }
    if (id == null) {
      return null;
    }
    // Check global cache in first place
    FileAndLineHash hash = _globalCache.getValue(id);
    final long modificationTime = infoProvider.getModificationTime();
    // shouldRecompute compares the cached entry with the file's current modification time, so an
    // edited file is hashed again.
    if (hash == null || FileAndLineHashCache.shouldRecompute(hash, modificationTime)) {
      hash = _cache.computeAndCollectStats(infoProvider, sMeterName);
      // The global copy keeps file hash and line count with null line hashes.
      final FileAndLineHash hashForGlobalCache = new FileAndLineHash(hash.getFileHash(),
                                                                     hash.getLineCount(),
                                                                     null,
                                                                     hash.getModificationTime(),
                                                                     hash.getRecalculationTime());
      // The local copy keeps only the line hashes, with 0 and -1 as placeholders for file hash and
      // line count, so a local-cache entry must never be used for those two values.
      final FileAndLineHash hashForLocalCache = new FileAndLineHash(0,
                                                                    -1,
                                                                    hash.getLineHashes(),
                                                                    hash.getModificationTime(),
                                                                    hash.getRecalculationTime());
      //update local cache with line hashes
      _cache.updateValueInternal(id, hashForLocalCache);
      //update global cache with only file hashes
      _globalCache.updateValue(id, hashForGlobalCache);
    }
    // On a global hit the returned entry has null line hashes, which is enough for the file-level
    // callers that use this method.
    return hash;
  }

  /**
   * Line-level lookup: the local cache is checked first. On a hit, the returned entry carries file
   * hash 0 and line count -1, so only its line hashes are valid. A miss refreshes both caches in
   * the same way as computeFileHashAndUpdateCaches.
   */
  private FileAndLineHash computeLineHashAndUpdateCaches(final IFileInfoProvider infoProvider, String sMeterName) {
    String id = null;
    try {
      id = infoProvider.getUniqueResourceId();
    }
    catch (Exception exc) {
      Logger.getLogger().errorTrace(exc);
      id = null;
    }
    if (id == null) {
      return null;
    }
    final long modificationTime = infoProvider.getModificationTime();
    // Check local cache with line hashes in first place
    FileAndLineHash hash = _cache.getValueInternal(id);
    if (hash == null || FileAndLineHashCache.shouldRecompute(hash, modificationTime)) {
      hash = _cache.computeAndCollectStats(infoProvider, sMeterName);
      final FileAndLineHash hashForGlobalCache = new FileAndLineHash(hash.getFileHash(),
                                                                     hash.getLineCount(),
                                                                     null,
                                                                     hash.getModificationTime(),
                                                                     hash.getRecalculationTime());
      final FileAndLineHash hashForLocalCache = new FileAndLineHash(0,
                                                                    -1,
                                                                    hash.getLineHashes(),
                                                                    hash.getModificationTime(),
                                                                    hash.getRecalculationTime());
      //update local cache with line hashes
      _cache.updateValueInternal(id, hashForLocalCache);
      //update global cache with only file hashes
      _globalCache.updateValue(id, hashForGlobalCache);
    }
    return hash;
  }

  //=======================
  // profiling support

  //statistics
  private final AtomicLong _callCountGetLineHash   = new AtomicLong();
  /**
   * The call counters are atomic so concurrent queries are counted without a lock; they serve only
   * the diagnostic report.
   */
  private final AtomicLong _callCountGetFileHash   = new AtomicLong();
  private final AtomicLong _callCountGetFileProviderHash   = new AtomicLong();
  private final AtomicLong _callCountGetLineCount  = new AtomicLong();
  private final AtomicLong _callCountGetLineHashesOf  = new AtomicLong();
  private final AtomicLong _callCountGetLineHashesOfRange  = new AtomicLong();

  private static final double KB = 1024.0;

  private static final String GET_LINE_HASH_METER_NAME = "FileInfoService.getLineHash"; //$NON-NLS-1$ 
  private static final String GET_FILE_HASH_METER_NAME = "FileInfoService.getFileHash"; //$NON-NLS-1$
  private static final String GET_FILE_PROVIDER_HASH_METER_NAME = "FileInfoService.getFileHash(IFileInfoProvider)"; //$NON-NLS-1$ 
  private static final String GET_LINE_COUNT_METER_NAME = "FileInfoService.getLineCount"; //$NON-NLS-1$

  private static final String GET_LINE_HASHES_OF_METER_NAME = "FileInfoService.getLineHashesOf"; //$NON-NLS-1$

  private static final String GET_LINE_HASHES_OF_RANGE_METER_NAME = "FileInfoService.getLineHashesOfRange"; //$NON-NLS-1$

  // service diagnostics
  @Override
  public void dispose() {
    // Dispose only logs the statistics; neither cache is cleared here.
    Logger.getLogger().debug(getDiagnosticInfo());
  }

  /**
   * Gets diagnostics info about this service
   */
  public String getDiagnosticInfo() {
    StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    pw.println();
    pw.println("FileInfoService -" + (_bFakeContext ? " Fake" : "") + " Context statistics:"); //$NON-NLS-1$ //$NON-NLS-2$

    // A fake instance has no local cache to describe.
    if (!_bFakeContext) {
      pw.println(getCacheInfo(_cache));
    }
    //add statistics about service calls
    //methods present in raw context
    printMethodStats(pw, _callCountGetFileHash.get(), GET_FILE_HASH_METER_NAME, false);
    printMethodStats(pw, _callCountGetFileProviderHash.get(), GET_FILE_PROVIDER_HASH_METER_NAME, false);
    printMethodStats(pw, _callCountGetLineCount.get(), GET_LINE_COUNT_METER_NAME, false);
    //methods present only in normal context
    printMethodStats(pw, _callCountGetLineHash.get(), GET_LINE_HASH_METER_NAME, true);
    printMethodStats(pw, _callCountGetLineHashesOf.get(), GET_LINE_HASHES_OF_METER_NAME, true);
    printMethodStats(pw, _callCountGetLineHashesOfRange.get(), GET_LINE_HASHES_OF_RANGE_METER_NAME, true);

    pw.flush();
    return sw.toString();
  }

  /**
   * Gets diagnostics info about this cache instance.
   */
  protected static String getCacheInfo(FileAndLineHashCache cache) {
    StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    final long hardMax = cache.getPeakHardMemoryUsage();
    final long softMax = cache.getPeakSoftMemoryUsage();
    //calculate max RAM memory usage
    pw.printf("   Peak memory usage: %.3f KB [Hard: %.3f KB, Soft: %.3f KB]%n", //$NON-NLS-1$
              (hardMax + softMax) / KB, hardMax / KB, softMax / KB);

    final long hardCur = cache.getCurrentHardMemoryUsage();
    final long softCur = cache.getCurrentSoftMemoryUsage();
    //calculate current RAM memory usage
    pw.printf("   Current memory usage: %.3f KB [Hard: %.3f KB, Soft: %.3f KB]%n", //$NON-NLS-1$
              (hardCur + softCur) / KB, hardCur / KB, softCur / KB);

    final int remSwap = cache.getReplacedRefs();
    final int remGC = cache.getGrarbageCollectedRefs();
    final int remTrim = cache.getTrimmedRefs();
    //garbage removes
    pw.printf("   Entry removes: %d [GC: %d, Replaced: %d, Trimmed: %d]%n", //$NON-NLS-1$
              (remSwap + remTrim + remGC), remGC, remSwap, remTrim);

    // Unlike the other lines, this one ends without %n.
    pw.printf("   Entry: average size: %.3f B, average lines: %.3f, max lines: %d", //$NON-NLS-1$
              cache.getAverageSizePerEntry(), cache.getAverageLinesPerFile(), cache.getMaxLinesPerFile());

    pw.flush();
    return sw.toString();
  }

  /**
   * Print single method statistics.
   */
  private void printMethodStats(PrintWriter pw, long callCount, String meterName, boolean missCountFromLocalCache) {
    // Methods never called print nothing, which also avoids dividing by a zero call count.
    if (callCount <= 0) {
      return;
    }
    // Picks the cache that recorded the misses: the global cache in fake mode, or for file-level
    // methods when line hashes are turned off; otherwise the local cache.
    final boolean missFromGlobalCache = _bFakeContext || (_bLineHashesDisabled && !missCountFromLocalCache);
    final int missCount = missFromGlobalCache ? _globalCache.getMissCount(meterName) : _cache.getMissCount(meterName);
    // Clamped at zero because miss counts come from a cache and can exceed this instance's calls.
    // For example, 10 calls with 4 misses give 6 hits and a 60.00% hit ratio.
    final long hitCount = Math.max(0, callCount - missCount);
    final double hitRatio = (hitCount) / ((double)callCount) * 100;
    pw.printf("      Method: %s, hitRatio: %.2f%% hits: %d, misses: %d%n", //$NON-NLS-1$
              meterName, hitRatio, hitCount, missCount);
  }

}
