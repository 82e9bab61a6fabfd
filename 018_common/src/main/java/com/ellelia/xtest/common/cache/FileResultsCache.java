package com.ellelia.xtest.common.cache;

import java.io.File;

/**
 * Convenience subclass of <code>AbstractResultsCache</code> that uses &apos;File&apos; objects as arguments.<br>
 * This is meant as a way of reusing computation results for files that probably only change occasionally, yet are
 * used in computing results for several other objects.<br>
 * The <code>computeResult</code> method will be called only once for a given file, and after that the result will be
 * returned whenever <code>getResult</code> is called for that file unless the file has changed (as determined by its
 * last modification time).
 */
public abstract class FileResultsCache extends AbstractResultsCache {

  private static final int DEFAULT_CACHE_SIZE = 100;

  protected FileResultsCache( int size ) {
    // Entries never expire by time; only the file's modification time invalidates them.
    super( size, NO_TIMEOUT );
  }

  protected FileResultsCache() {
    this( DEFAULT_CACHE_SIZE );
  }

  /**
   * Argument to computeResult() et. al. is File.
   */
  @Override
  protected final Object upToDateCriteria( Object[] args ) {
    // The first argument must be a File. A missing file reports 0, so creating or deleting it also
    // counts as a change.
    File file = (File)args[0];
    return Long.valueOf( file.lastModified() );
  }

  /**
   * Defaults to null, so the result itself is not checked.
   */
  @Override
  protected Object upToDateCriteriaForResult( Object result ) throws Exception {
    // A null return disables the result check, since null criteria never mark an entry out of
    // date.
    return null;
  }
}
