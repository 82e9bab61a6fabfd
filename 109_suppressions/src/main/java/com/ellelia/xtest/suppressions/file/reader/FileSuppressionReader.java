/*
 * Reads one local suppressions file into a map from each record's source file key to the records
 * defined for it. A fresh FileSuppressionReaderListener is handed to FileSuppressionEventReader,
 * which calls back into it. Records are grouped as they arrive, and format problems become log
 * warnings and, when the context can take them, setup results. Paths that are missing or not
 * regular files go into a per-reader cache, so later calls skip the disk check and return the
 * shared empty map at once. Each real read is timed with a profiler meter that is stopped even
 * when parsing throws.
 */
package com.ellelia.xtest.suppressions.file.reader;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.file.FileSuppressionEventReader;
import com.ellelia.xtest.suppressions.file.FileSuppressionFormatSetupProblem;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the missing-file cache per instance, so reusing one reader across calls is what lets the
 * cache save disk checks.
 */
public class FileSuppressionReader {

  /**
   * Passed to every listener so format problems can be reported as setup results.
   */
  private final IParasoftServiceContext _context;

  public FileSuppressionReader( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * Never returns null. A null file, a path cached as missing, or a path that is not a regular
   * file all yield the same static empty map instance shared by every reader. Otherwise the result
   * maps each record's sFile to its records in the order they were read.
   */
  public Map<String, List<ReadableSuppressionRecord>> readSuppressionRecords( File suppressionsFile,
                                                                              IFileTestableInput sourceFileWithViolations ) {
    if( suppressionsFile == null ) {
      return _DEFAULT;
    }

    // The absolute path is not canonical, so two spellings of one file, such as with and without
    // "..", are cached as separate keys.
    final String sFilePath = suppressionsFile.getAbsolutePath();
    if( _notExistingFilesCache.isCached( sFilePath ) ) {
      return _DEFAULT;
    }

    // Directories also fail isFile() and get cached. An entry stays cached until the cache
    // overflows and is cleared, so a file created after its first lookup keeps being ignored until
    // then.
    if( !suppressionsFile.isFile() ) {
      Logger.getLogger().debug( "Local suppressions file does not exist (ignoring): " + suppressionsFile );

      _notExistingFilesCache.cacheFile( sFilePath );
      return _DEFAULT;
    } else {
      // stop() sits in the finally block, so the measured time is closed even when process()
      // throws.
      PerformanceMeter meter = SuppressionsProfiler.getMeter( getClass(),
                                                              getClass().getName() +
                                                                ".readSuppressionRecords" );
      try {
        meter.start();
        Logger.getLogger().debug( "Reading local suppressions from: " + suppressionsFile );

        // A new listener per call keeps records and counts from different suppression files apart.
        FileSuppressionReaderListener listener = new FileSuppressionReaderListener( _context,
                                                                                    sourceFileWithViolations );
        FileSuppressionEventReader suppressionEventReader = new FileSuppressionEventReader( suppressionsFile,
                                                                                            listener );
        // The listener's map is read only after process() returns, once every record and problem
        // callback for this file has run.
        suppressionEventReader.process();

        Logger.getLogger().debug( "Reading local suppressions from: " + sFilePath +
                                    " finished. Records found: " + listener.getRecordsCount() );
        return listener.getFile2Suppressions();
      } finally {
        meter.stop();
      }
    }
  }

  /**
   * Collects records grouped by their sFile value, keeps a running count and turns malformed
   * suppressions into warnings and setup problems.
   */
  private static class FileSuppressionReaderListener
    implements FileSuppressionEventReader.IFileSuppressionListener<ReadableSuppressionRecord> {

    private final IParasoftServiceContext _context;
    private final IFileTestableInput _sourceFileWithViolations;

    /**
     * Counts every record passed to actionRecord and is not reset by actionUnexceptedInterruption,
     * so the logged count can include records that were dropped.
     */
    private int _recordsCount = 0;

    private Map<String, List<ReadableSuppressionRecord>> _file2Suppressions = new HashMap<String, List<ReadableSuppressionRecord>>();

    public FileSuppressionReaderListener( IParasoftServiceContext context,
                                          IFileTestableInput sourceFileWithViolations ) {
      _context = context;
      _sourceFileWithViolations = sourceFileWithViolations;
    }

    public int getRecordsCount() {
      return _recordsCount;
    }

    /**
     * Appends in arrival order. For records r1 for A, r2 for B and r3 for A, the map becomes
     * {A:[r1,r3], B:[r2]} and the count is 3. A null sFile is kept under the null key, which
     * HashMap permits.
     */
    public void actionRecord( ReadableSuppressionRecord record ) {
      List<ReadableSuppressionRecord> list = _file2Suppressions.get( record.sFile );
      if( list == null ) {
        list = new ArrayList<ReadableSuppressionRecord>();
        _file2Suppressions.put( record.sFile, list );
      }
      list.add( record );
      ++_recordsCount;
    }

    /**
     * The count is left as it was. Only the map is replaced, so getFile2Suppressions still returns
     * a non-null, empty map.
     */
    public void actionUnexceptedInterruption( Exception e ) {
      //we do not want to throw any checked exceptions, nor to interrupt the executions
      //so we have to reset partially read elements and cached collections
      //we also have to make sure, that the collection will be not null !
      _file2Suppressions = new HashMap<String, List<ReadableSuppressionRecord>>();
    }

    public void actionMissingRecordAttributes( String absolutePath,
                                               int startLine,
                                               int endLine,
                                               List<String> missingAttributes ) {
      reportProblemsWithWrongDefinedSuppression( absolutePath,
                                                 startLine,
                                                 endLine,
                                                 missingAttributes );
    }

    public void actionDuplicatedRecordAttributes( String absolutePath,
                                                  int startLine,
                                                  int endLine,
                                                  List<String> duplicatedAttributes ) {
      reportProblemsAboutDuplicatedSuppressionAttributes( absolutePath,
                                                          startLine,
                                                          endLine,
                                                          duplicatedAttributes );
    }

    public void actionIncorrectFileAttributeValue( String absolutePath,
                                                   int startLine,
                                                   int endLine,
                                                   String sAttributeValue ) {
      reportProblemsWithWrongDefinedFileAttribute( absolutePath,
                                                   startLine,
                                                   endLine,
                                                   sAttributeValue );
    }

    /**
     * The checks run in a fixed order: absolute existing file, then anything not starting with
     * '/', then a project-logical path. Real files come back canonical and project paths come back
     * unchanged. Anything else, or an IOException, gives null. For example, "src/A.java" next to a
     * suppressions file in /w/p becomes /w/p/src/A.java only if that file exists.
     */
    public String normalizeSrcPath( String sSrcFilePath, File fileWithSuppressions ) {
      try {
        sSrcFilePath = PathUtil.normalizePath( sSrcFilePath );
        if( sSrcFilePath == null ) {
          return null;
        }
        if( isAbsolutePath( sSrcFilePath ) ) {
          return new File( sSrcFilePath ).getCanonicalPath();
        } else if( isRelativePath( sSrcFilePath ) ) {
          // Relative paths resolve against the suppressions file's directory, not the process
          // working directory.
          File srcFile = new File( fileWithSuppressions.getParentFile(), sSrcFilePath );

          if( srcFile.isFile() ) {
            return srcFile.getCanonicalPath();
          } else {
            return null;
          }
        } else if( isProjectLogicalPath( sSrcFilePath ) ) {
          return sSrcFilePath;
        }
      } catch( IOException e ) {
        Logger.getLogger().error( "Cannot access file with suppressions for the: " + sSrcFilePath, e );
      }
      return null;
    }

    private boolean isRelativePath( String sSrcFilePath ) {
      // if the path after normalization is relative, it means it doesn't begin with '/' ('C:/' paths case are covered
      // by isAbsolutePath() method )
      return !sSrcFilePath.startsWith( "/" );
    }

    /**
     * True only for an existing file whose normalized absolute form equals the input. A relative
     * input gains a directory prefix when made absolute and so fails this test.
     */
    private boolean isAbsolutePath( String sSrcFilePath ) {
      File file = new File( sSrcFilePath );
      String sAbsolutePath = file.getAbsolutePath();
      if( sSrcFilePath.equals( PathUtil.normalizePath( sAbsolutePath ) ) && file.isFile() ) {
        return true;
      }
      return false;
    }

    /**
     * Applies only when the input is a project-scoped testable. It is a plain prefix test: for
     * project "core", "/core/src/A.java" matches.
     */
    private boolean isProjectLogicalPath( String sSrcFilePath ) {
      if( !( _sourceFileWithViolations instanceof IProjectFileTestableInput ) ) {
        return false;
      }
      String sProjectName = ( (IProjectFileTestableInput)_sourceFileWithViolations ).getProjectName();
      return sSrcFilePath.startsWith( "/" + sProjectName );
    }

    public Map<String, List<ReadableSuppressionRecord>> getFile2Suppressions() {
      return _file2Suppressions;
    }

    /**
     * The warning names only the start line, while the setup result also carries the end line.
     * Without an IResultsServiceContext the problem is only logged.
     */
    private void reportProblemsWithWrongDefinedSuppression( String sFileWithSuppressionPath,
                                                            int startLine,
                                                            int endLine,
                                                            List<String> missingAttributes ) {
      Logger.getLogger().warn( String.format( "Suppression defined at line %d of %s file must have '%s' attributes",
                                              startLine,
                                              sFileWithSuppressionPath,
                                              StringUtil.join( missingAttributes, "', '" ) ) );
      if( _context instanceof IResultsServiceContext ) {
        ( (IResultsServiceContext)_context ).reportSetupResult( FileSuppressionFormatSetupProblem.createForMissingAttributes( sFileWithSuppressionPath,
                                                                                                                              startLine,
                                                                                                                              endLine,
                                                                                                                              missingAttributes ) );
      }
    }

    /**
     * sAttributeValue is the file attribute text as written in the suppression, which is echoed in
     * both the warning and the setup result.
     */
    private void reportProblemsWithWrongDefinedFileAttribute( String sFileWithSuppressionPath,
                                                              int startLine,
                                                              int endLine,
                                                              String sAttributeValue ) {
      Logger.getLogger().warn( String.format( "Source file: %s resolved for suppression defined at line %d of %s file does not exist",
                                              sAttributeValue,
                                              startLine,
                                              sFileWithSuppressionPath ) );
      if( _context instanceof IResultsServiceContext ) {
        ( (IResultsServiceContext)_context ).reportSetupResult( FileSuppressionFormatSetupProblem.createForWrongDefinedFileAttribute( sFileWithSuppressionPath,
                                                                                                                                      startLine,
                                                                                                                                      endLine,
                                                                                                                                      sAttributeValue ) );
      }
    }

    /**
     * No warning is logged here. Only the setup result is sent, and only when the context is an
     * IResultsServiceContext.
     */
    private void reportProblemsAboutDuplicatedSuppressionAttributes( String sFileWithSuppressionPath,
                                                                     int startLine,
                                                                     int endLine,
                                                                     List<String> duplicatedAttributes ) {
      if( _context instanceof IResultsServiceContext ) {
        ( (IResultsServiceContext)_context ).reportSetupResult( FileSuppressionFormatSetupProblem.createForDuplicatedAttributes( sFileWithSuppressionPath,
                                                                                                                                startLine,
                                                                                                                                endLine,
                                                                                                                                duplicatedAttributes ) );
      }
    }

  }

  // cache of suppression files that do not exist
  private final SuppressionFilesCache _notExistingFilesCache = new SuppressionFilesCache();

  /**
   * Static and shared across all readers and calls, so every empty result is this single map.
   */
  private final static Map<String, List<ReadableSuppressionRecord>> _DEFAULT = new HashMap<String, List<ReadableSuppressionRecord>>();

  /**
   * Remembers paths known not to be regular files. It stays bounded by discarding everything once
   * it grows past the limit, rather than evicting single entries.
   */
  private static class SuppressionFilesCache {

    /**
     * Also used as the initial HashSet capacity.
     */
    private final static int _MAX_NUMBER_OF_CACHED_FILES = 10000;
    private final Set<String> _cache = new HashSet<String>( _MAX_NUMBER_OF_CACHED_FILES );

    boolean isCached( String sFilePath ) {
      return _cache.contains( sFilePath );
    }

    void cacheFile( String sFilePath ) {
      // Clearing happens before the add. With 10000 entries the check fails and the set grows to
      // 10001. The next call clears it, then adds, leaving 1 entry.
      if( _cache.size() > _MAX_NUMBER_OF_CACHED_FILES ) {
        _cache.clear();
      }
      _cache.add( sFilePath );
    }
  }
}
