/*
 * Finds the suppression records that apply to a local source file or to a remote URL. It first
 * works out which suppressions files are configured for the input, reading each one through
 * FileSuppressionReader. A per-file cache keyed by File is refreshed whenever the file's
 * lastModified is newer than the stored timestamp. Matches from exact paths, logical project
 * paths, base-prefixed patterns and unclassified patterns are gathered into a list. That list is
 * cached per input together with a MultiTimestamp of every contributing suppressions file, so a
 * later call reuses it until any of those timestamps or the set of files changes. The public
 * lookups are synchronized because they all share the WeakHashMap caches.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IRemoteTestableInput;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FileSuppressionRecordsProvider {

  public FileSuppressionRecordsProvider(FileSuppressionServiceConfig serviceConfig, IParasoftServiceContext context) {
    _serviceConfig = serviceConfig;
    _context = context;
    // One provider per configured pattern, in configuration order. A dynamically resolvable
    // pattern is converted per source file, while a plain pattern always names the same file.
    for (String sFilePattern : _serviceConfig.inFileSuppressionLocationsPatterns)
    {
      if (DynamicResolvableFileUtil.isDynamicResolvableFilePattern(sFilePattern))
      {
        _suppressionsFilesProviders.add( new DynamicResolvableSuppressionsFileProvider( sFilePattern ));
      } else {
        _suppressionsFilesProviders.add( new SingleSuppressionsFileProvider( sFilePattern ));
      }
    }
  }

  /**
   * Looks up source files. It uses exact matches first, then pattern matches, and caches the
   * result under the source file's location.
   */
  public synchronized List<FileSuppressionRecord> getSuppressions( IFileTestableInput sourceFileTestableInput ) {
    Collection<FileSuppressionData> suppressionsFiles = getSuppressionsFiles( sourceFileTestableInput );
    // With no applicable suppressions files, the result is an empty list and nothing is cached.
    if( suppressionsFiles.isEmpty() ) {
      return Collections.emptyList();
    }
    Pair<List<FileSuppressionRecord>, MultiTimestamp> cacheEntry = _suppressionRecordsPerSourceFileCache
        .get( sourceFileTestableInput.getFileLocation() );
    MultiTimestamp currentMultiTimestamp = MultiTimestamp.create( suppressionsFiles );

    // A cache hit requires the same suppressions files with the same timestamps as when the list
    // was built. The cached list object itself is returned, so callers share it with the cache.
    if( (cacheEntry != null) && cacheEntry.getSecond().equals( currentMultiTimestamp ) ) {
      return cacheEntry.getFirst();
    }
    List<FileSuppressionRecord> suppressionRecords = new ArrayList<FileSuppressionRecord>();
    String sourceFileNormalizedPath = FileSuppressionUtil.getNormalizedPath( sourceFileTestableInput );
    for( FileSuppressionData suppressionsFile : suppressionsFiles ) {
      // Exact lookups use the normalized path and, when the input has one, the project logical
      // path.
      if( suppressionsFile.recordsWithFilePaths.containsKey( sourceFileNormalizedPath ) ) {
        suppressionRecords.addAll( suppressionsFile.recordsWithFilePaths.get( sourceFileNormalizedPath ) );
      }

      String projectLogicalPath = FileSuppressionUtil.getProjectLogicalPath( sourceFileTestableInput );
      if( projectLogicalPath != null ) {
        if( suppressionsFile.recordsWithLogicPaths.containsKey( projectLogicalPath ) ) {
          suppressionRecords.addAll( suppressionsFile.recordsWithLogicPaths.get( projectLogicalPath ) );
        }
      }

      // Pattern maps are keyed first by base prefix; processPatterns matches only the part of the
      // path after each base.
      if( !suppressionsFile.recordsWithFilePathPatterns.isEmpty() ) {
        processPatterns( suppressionsFile.recordsWithFilePathPatterns, sourceFileNormalizedPath,
                         suppressionRecords );
      }
      if( projectLogicalPath != null && !suppressionsFile.recordsWithLogicPathPatterns.isEmpty() ) {
        processPatterns( suppressionsFile.recordsWithLogicPathPatterns, projectLogicalPath, suppressionRecords );
      }

      for( Map.Entry<String, List<FileSuppressionRecord>> recordsWithUnknownPathPatternsEntry : suppressionsFile.recordsWithUnknownPathPatterns
          .entrySet() ) {
        String rawPattern = recordsWithUnknownPathPatternsEntry.getKey();
        // Patterns whose kind was not determined during reading are tried in four ways. The
        // continue statements make each entry's records be added at most once per suppressions
        // file.
        String normalizedPattern = FileSuppressionUtil.getNormalizedPattern( rawPattern );
        // case 1: pattern is absolute and use absolute source path
        if(PathUtil.matchPath(normalizedPattern, sourceFileNormalizedPath, true)){
          suppressionRecords.addAll(recordsWithUnknownPathPatternsEntry.getValue());
          continue;
        }
        // case 2: pattern is absolute and don't use absolute source path
        String absoluteNormalizedPath = PathUtil.normalizePath( sourceFileTestableInput.getFileLocation().getAbsolutePath(), true );
        if (!sourceFileNormalizedPath.equals(absoluteNormalizedPath)){
          if(PathUtil.matchPath(normalizedPattern, absoluteNormalizedPath, true)){
            suppressionRecords.addAll(recordsWithUnknownPathPatternsEntry.getValue());
            continue;
          }
        }
        // case 3: pattern is relative
        String pattern2 =
            FileSuppressionUtil.getCanonicalOrAbsolutePath( suppressionsFile.file.getParentFile() )
                + '/' + recordsWithUnknownPathPatternsEntry.getKey();
        String normalizedPattern2 = FileSuppressionUtil.getNormalizedPattern( pattern2 );
        if (PathUtil.matchPath(normalizedPattern2, sourceFileNormalizedPath, true)){
          suppressionRecords.addAll(recordsWithUnknownPathPatternsEntry.getValue());
          continue;
        }
        // case 4: pattern is relative with project name
        if(projectLogicalPath != null && PathUtil.matchPath( rawPattern, projectLogicalPath, true )){
          suppressionRecords.addAll(recordsWithUnknownPathPatternsEntry.getValue());
        }
      }
    }
    // Records are kept in the order they were found; unlike the URL lookup, this list is not
    // sorted.
    _suppressionRecordsPerSourceFileCache.put( sourceFileTestableInput.getFileLocation(),
                                               new Pair( suppressionRecords, currentMultiTimestamp ) );
    return suppressionRecords;
  }

  /**
   * Looks up remote inputs. The suppressions files are chosen by the given local test file, but
   * records are matched against the URI.
   */
  public synchronized List<FileSuppressionRecord> getUrlSuppressions(IRemoteTestableInput remoteTestableInput, IFileTestableInput tstFile) {

    Collection<FileSuppressionData> suppressionsFiles = getSuppressionsFiles( tstFile );
    if( suppressionsFiles.isEmpty() ) {
      return Collections.emptyList();
    }

    String uri = remoteTestableInput.getUri();
    // The cache key combines the test file and the URI, because the same URI can be checked under
    // different test files.
    Pair<File, String> cacheKey = getKeyForRemoteInput( tstFile.getFileLocation(), uri );
    Pair<List<FileSuppressionRecord>, MultiTimestamp> cacheEntry = _suppressionRecordsPerSourceFileUrlPairCache.get( cacheKey );
    MultiTimestamp currentMultiTimestamp = MultiTimestamp.create( suppressionsFiles );

    if( (cacheEntry != null) && cacheEntry.getSecond().equals( currentMultiTimestamp ) ) {
      return cacheEntry.getFirst();
    }

    List<FileSuppressionRecord> suppressionRecords = new ArrayList<FileSuppressionRecord>();

    for( FileSuppressionData suppressionsFile : suppressionsFiles ) {
      if( suppressionsFile.recordsWithUrlPaths.containsKey( uri ) ) {
        suppressionRecords.addAll( suppressionsFile.recordsWithUrlPaths.get( uri ) );
      }
      if( !suppressionsFile.recordsWithUrlPathPatterns.isEmpty() ) {
        processPatterns( suppressionsFile.recordsWithUrlPathPatterns, uri, suppressionRecords );
      }
      for( Map.Entry<String, List<FileSuppressionRecord>> recordsWithUnknownPathPatternsEntry : suppressionsFile.recordsWithUnknownPathPatterns
          .entrySet() ) {
        String rawPattern = recordsWithUnknownPathPatternsEntry.getKey();
        // Unclassified patterns are matched raw against the whole URI, without the
        // path-normalizing cases used for local files.
        if(PathUtil.matchPath(rawPattern, uri, true)){
          suppressionRecords.addAll(recordsWithUnknownPathPatternsEntry.getValue());
        }
      }
    }
    // Sorted by definition start line through FileSuppressionRecord.compareTo before caching.
    Collections.sort( suppressionRecords );
    _suppressionRecordsPerSourceFileUrlPairCache.put( cacheKey, new Pair( suppressionRecords, currentMultiTimestamp ) );
    return suppressionRecords;
  }

  private Pair<File, String> getKeyForRemoteInput( File tstFile, String urlAsString ) {
    return new Pair( tstFile, urlAsString );
  }

  /**
   * Collects the records whose pattern matches the part of the path or URL that follows one of its base prefixes.
   *
   * @param mapWithBasesAndPatterns map of base path or URL to a map of pattern and its suppression records
   * @param pathOrUrl
   * @param suppressionRecords
   */
  static void processPatterns(
                               Map<String, Map<String /* pattern */, List<FileSuppressionRecord>>> mapWithBasesAndPatterns,
                               String pathOrUrl,
                               List<FileSuppressionRecord> suppressionRecords ) {
    // walk every '/' from the end, treating each prefix up to it as a possible base
    for( int separatorIndex = pathOrUrl.lastIndexOf( '/' ); separatorIndex != -1; separatorIndex = pathOrUrl
        .lastIndexOf( '/', separatorIndex - 1 ) ) {
      // For "/a/b/c.java" the loop tries base "/a/b/" with "c.java", then "/a/" with "b/c.java",
      // then "/" with "a/b/c.java". After index 0, lastIndexOf with -1 returns -1 and the loop
      // ends. A value with no '/' is never examined, and records are added for every base that
      // matches.
      String basePathOrUrl = pathOrUrl.substring( 0, separatorIndex + 1 );
      Map<String, List<FileSuppressionRecord>> patterns = mapWithBasesAndPatterns.get( basePathOrUrl );
      if( patterns != null ) {
        String relativePath = pathOrUrl.substring( separatorIndex + 1 );
        // relativePath e.g. "javantest/com/Hello.java"
        for( Map.Entry<String, List<FileSuppressionRecord>> patternsEntry : patterns.entrySet() ) {
          if( PathUtil.matchPath( patternsEntry.getKey(), relativePath, true ) ) {
            suppressionRecords.addAll( patternsEntry.getValue() );
          }
        }
      }
    }
  }


  /**
   * @return list of suppressions files, that correspond for sourceFilePath according to configuration
   */
  protected List<FileSuppressionData> getSuppressionsFiles(IFileTestableInput sourceFileTestableInput) {
    // Order follows the providers, which follow the configuration order.
    List<FileSuppressionData> suppressionsFiles = new ArrayList<FileSuppressionData>();

    Set<File> processedSuppressionsFiles = new HashSet<File>();
    for(ISuppressionsFilesProvider _suppressionsFilesProvider : _suppressionsFilesProviders) {
      String  suppressionsFilePath = _suppressionsFilesProvider.getPathToFileWithSuppressions( sourceFileTestableInput );
      if(suppressionsFilePath == null)
        continue;
      File suppressionsFile = new File( suppressionsFilePath );
      // Deduplicates by File equality, so two patterns that resolve to the same path string read
      // that file once. A path that is not a regular file is still marked as processed, so it is
      // not checked again in this call.
      if( processedSuppressionsFiles.contains( suppressionsFile ) ) {
        continue;
      }
      processedSuppressionsFiles.add( suppressionsFile );
      if( !suppressionsFile.isFile() ) {
        continue;
      }
      long  lastModified = suppressionsFile.lastModified();
      FileSuppressionData fileSuppressionData = _suppressionsFilesCache.get( suppressionsFile );
      // Re-reads only when nothing is cached or the file changed after the cached data's
      // timestamp. Because the cache is a WeakHashMap, an entry can also be dropped once nothing
      // else references its File key, which simply forces another read.
      if( (fileSuppressionData == null) || (fileSuppressionData.timestamp < lastModified) ) {
        fileSuppressionData = FileSuppressionReader.read( suppressionsFile, _context );
        _suppressionsFilesCache.put( suppressionsFile, fileSuppressionData );
      }
      suppressionsFiles.add( fileSuppressionData );
    }
    return suppressionsFiles;
  }

  public String getSuppressionFilePatternForWriting() {
    // The first configured pattern; an empty configuration array makes this throw
    // ArrayIndexOutOfBoundsException.
    return _serviceConfig.inFileSuppressionLocationsPatterns[0];
  }


  private final List<ISuppressionsFilesProvider> _suppressionsFilesProviders = new ArrayList<ISuppressionsFilesProvider>();
  private final Map<File, FileSuppressionData>  _suppressionsFilesCache = new WeakHashMap<File, FileSuppressionData>();
  private final Map<File, Pair<List<FileSuppressionRecord>, MultiTimestamp>> _suppressionRecordsPerSourceFileCache = new WeakHashMap<File, Pair<List<FileSuppressionRecord>, MultiTimestamp>>();
  private final Map<Pair<File, String>, Pair<List<FileSuppressionRecord>, MultiTimestamp>> _suppressionRecordsPerSourceFileUrlPairCache = new WeakHashMap<Pair<File, String>, Pair<List<FileSuppressionRecord>, MultiTimestamp>>();
  private final FileSuppressionServiceConfig _serviceConfig;
  private final IParasoftServiceContext _context;

  /**
   * Maps a source file to the path of its suppressions file; a null result means none applies, and
   * getSuppressionsFiles skips it.
   */
  private static interface ISuppressionsFilesProvider
  {
    /**
     *
     * @param sourceFileTestableInput testable input for source file that is tested
     * @return PathToFileWithSuppressions
     */
    abstract public String getPathToFileWithSuppressions(IFileTestableInput sourceFileTestableInput);

  }
  private static class SingleSuppressionsFileProvider implements ISuppressionsFilesProvider
  {
    private final String _suppressionsFile;

    SingleSuppressionsFileProvider(String suppressionsFile)
    {
      this._suppressionsFile = suppressionsFile;
    }

    @Override
    public String getPathToFileWithSuppressions( IFileTestableInput sourceFile ) {
      return _suppressionsFile;
    }
  }
  private static class DynamicResolvableSuppressionsFileProvider implements ISuppressionsFilesProvider
  {
    private final String _pattern;

    DynamicResolvableSuppressionsFileProvider(String pattern)
    {
      _pattern = pattern;
    }

    @Override
    public String getPathToFileWithSuppressions( IFileTestableInput sourceFile ) {
      // The path depends on the source file, so different inputs can resolve to different
      // suppressions files.
      return DynamicResolvableFileUtil.convertFilePath(sourceFile, _pattern);
    }
  }

  /**
   * Captures the timestamp of each suppressions file that fed a cached result, so a cache entry
   * can be checked against the current files.
   */
  private static class MultiTimestamp {
    static MultiTimestamp create( Collection<FileSuppressionData> suppressionsFiles ) {
      MultiTimestamp multiTimestamp = new MultiTimestamp();
      for( FileSuppressionData suppressionsFile : suppressionsFiles ) {
        multiTimestamp.timestamps.put( suppressionsFile.file, suppressionsFile.timestamp );
      }
      return multiTimestamp;
    }

    /**
     * Compares the file-to-timestamp maps. getSuppressions and getUrlSuppressions reach this
     * overload because Pair.getSecond() is typed as MultiTimestamp.
     */
    boolean equals( MultiTimestamp other ) {
      if( other != null && timestamps.equals( other.timestamps ) ) {
        return true;
      }
      return false;
    }

    /**
     * A differing set of files or any differing timestamp makes two instances unequal.
     */
    Map<File, Long> timestamps = new HashMap<File, Long>();
  }
}
