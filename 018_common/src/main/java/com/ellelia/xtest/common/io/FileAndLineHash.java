package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;

/**
 * Stores file content hash and line hashes (if client is supporting
 * the line-hash feature).  This class is immutable.
 */
public class FileAndLineHash
{
  /** Ten seconds. */
  private static final long TEN_SECS = 10000;

  /** One day. */
  private static final long ONE_DAY = 24*60*60*1000;

  private final int      _fileHash;
  private final int      _lineCount;
  private final int      _lineHashes[];
  private final long     _modificationTime;
  private final long     _recalculationTime;

  /**
   * Creates object instance.
   * 
   * @param fileHash Full file hash. If equals to 0 an error occurred during 
   * hash calculating. In *this* case it is possible that <code>lineHashes</code> contains
   * some useful hashes.
   * @param lineCount number of lines in a file. If set to -1 an error occurred during 
   * hash calculating. In *this* case it is possible that <code>lineHashes<code> contains
   * some useful hashes. In general, if <code>lineHashes<code> is not null, <code>lineCount<code>
   * should be set to <code>lineHashes.length<code> (regardless of the presence of any errors).
   * @param lineHashes line hashes.
   * @param modificationTime current modification time. See {@link IFileInfoProvider#getModificationTime()}.
   * @param recalculationTime when we should recalculate <code>modificationTime<code> and <code>lineCount<code>.
   */
  public FileAndLineHash( int fileHash,
                          int lineCount,
                          int[] lineHashes,
                          long modificationTime,
                          long recalculationTime )
  {
    _fileHash          = fileHash;
    _lineHashes        = lineHashes;
    _modificationTime  = modificationTime;
    _recalculationTime = recalculationTime;
    _lineCount         = lineCount;
  }

  /**
   * @return trimmed hash code, should be used as a part of hashcode based on with filenames
   */
  public int getFileHash()
  {
    return _fileHash;
  }

  /**
   * @return number of lines. If set to -1 an error occurred during 
   * hash calculating. In *this* case <code>hasLineHashes<code> should be set to 
   * false.
   */
  public int getLineCount() {
    return _lineCount;
  }

  /**
   * @return true iff the line hashes were calculated for this file
   */
  public boolean hasLineHashes()
  {
    // A null array means line hashes were not computed or could not be computed.
    if( _lineHashes != null ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Return line hash, the line hash is a hashcode based on only the first 
   * portion of the line and a deviation of the end portion, without white spaces. 
   * See also comment suppression service, which ignores white spaces in the same 
   * manner.
   * 
   * @param lineNumber
   * 
   * @return line hash or 0 if none, used for server side hash calculation
   *  <b> or </b> 
   *  <code>hasLineHashes()<code> returns <code>false<code> 
   *  <b> or </b> 
   *  an error occurred when calculating hashes.
   */
  public int getLineHash( int lineNumber )
  {
    // Line numbers are 1-based; out-of-range numbers, including 0 and negatives, yield 0 rather
    // than throwing.
    if( !hasLineHashes() || lineNumber <= 0 || lineNumber > _lineHashes.length ) {
      return 0;
    }
    else {
      return _lineHashes[ lineNumber - 1 ];
    }
  }

  /**
   * @return array of line hashes, may be null.
   */
  public int[] getLineHashes()
  {
    return _lineHashes;
  }

  /**
   * Returns array of line hashes (as in {@link FileAndLineHash#getLineHash(int)} for particular line numbers.
   * 
   * @param lineNumbers line numbers, starting from 1
   * @return line hashes in the order of the given line numbers
   */
  public int[] getLineHashesOf( int lineNumbers[] )
  {
    int hashes[] = new int[lineNumbers.length];
    for( int i = 0; i < lineNumbers.length; ++i ) {
      hashes[i] = getLineHash( lineNumbers[i] );
    }
    return hashes;
  }

  /**
   * Returns array of line hashes (as in {@link FileAndLineHash#getLineHash(int)} for given range of line numbers.
   * 
   * @param fromLineInclusive first line, inclusive
   * @param toLineInclusive last line, inclusive
   * @return line hashes of the range, empty if the range is empty
   */
  public int[] getLineHashesOfRange( int fromLineInclusive, int toLineInclusive )
  {
    if( fromLineInclusive > toLineInclusive ) {
      return new int[0];
    }

    // Both ends count, so the range 3 to 5 gives 3 hashes; lines past the end of the file come
    // back as 0.
    int len = toLineInclusive - fromLineInclusive + 1;
    int hashes[] = new int[len];

    for( int i = 0; i < len; ++i ) {
      hashes[i] = getLineHash( fromLineInclusive + i );
    }

    return hashes;
  }

  /**
   * @return modification time when <code>fileHash<code> was calculated.
   */
  public long getModificationTime()
  {
    return _modificationTime;
  }

  /**
   * Returns time from which values stored in <code>FileAndLineHash<code> are
   * no longer valid and recalculation is needed.
   */
  public long getRecalculationTime()
  {
    return _recalculationTime;
  }

  /**
   * Creates new immutable instance.
   * 
   * @param info file info.
   * @param commentSuppService comment suppressions service.
   * @param calculateLinehash flag indicating need for line hash calculation.
   * 
   * @return file and line hash container.
   */
  public static FileAndLineHash create( IFileInfoProvider info,
                                        ICommentSuppressionsService commentSuppService,
                                        boolean calculateLinehash )
  {
    long modificationTime = info.getModificationTime();
    int lineCount  = 0;
    int fileHash   = 0;
    int lineHashes[] = null;
    try {
      String uniqueResourceName = info.getUniqueResourceId();
      String extension = FileUtil.getExtension( uniqueResourceName );

      ICommentSuppressionsComputer suppressionsComputer = null;
      if( commentSuppService != null ) {
        suppressionsComputer = commentSuppService.getSuppressionInfoComputer( extension );
      }

      HashContainer hashContainer = FileUtil.calculateFileAndLineHash( info, suppressionsComputer, calculateLinehash, extension );

      // When nothing at all could be computed, the short-lived unknown instance is returned so a
      // retry follows soon.
      if( hashContainer.getFileHash() == 0 && hashContainer.getLineCount() == -1 && hashContainer.getLineHashes() == null ) {
        // all values unknown - use the unknown instance
        return createUnknown( modificationTime );
      } else {
        fileHash     = hashContainer.getFileHash();
        lineCount    = hashContainer.getLineCount();
        lineHashes   = hashContainer.getLineHashes();
      }
    }
    catch( Exception exc ) {
      // Any failure is logged and turned into the unknown instance rather than passed on to the
      // caller.
      Logger.getLogger().error( exc );
      return createUnknown( modificationTime );
    }

    // A result with no file hash and no lines may be transient, so it expires after ten seconds;
    // any other result is kept for one day.
    long recalcTime    = System.currentTimeMillis() +
        ( fileHash == 0 && lineCount == 0 ? TEN_SECS : ONE_DAY );

    return new FileAndLineHash( fileHash,
                                lineCount,
                                lineHashes,
                                modificationTime,
                                recalcTime );
  }

  /**
   * Creates unknown instance, when error occurred during <code>FileAndLineHash<code>
   * calculation.
   * 
   * @param modificationTime file modification time.
   * 
   * @return immutable instance.
   */
  private static FileAndLineHash createUnknown( long modificationTime )
  {
    // File hash 0 and line count -1 mark an unknown result; a recheck is due after ten seconds.
    return new FileAndLineHash( 0, -1, null, modificationTime,
                                ( System.currentTimeMillis() + TEN_SECS ) );
  }
}
