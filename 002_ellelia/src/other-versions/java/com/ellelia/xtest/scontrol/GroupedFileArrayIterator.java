package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Iterates over an array of files, returning up to the
 * {@link #setCharLimit(int) character limit} and
 * {@link #setFileLimit(int) count limit} of files with the same
 * parent directory.
 */
public final class GroupedFileArrayIterator {

  /**
   * Sorts by parent path, then by full path. Files without a parent come first. Case is ignored on
   * case-insensitive file systems, so each parent's files end up adjacent.
   */
  public static final class FileParentComparator implements Comparator<File> {

    private FileParentComparator() {
    }

    public int compare( File f1, File f2 ) {
      String sFilePath1 = f1.getParent();
      String sFilePath2 = f2.getParent();
      if ( sFilePath1 == null && sFilePath2 == null ) {
        return f1.compareTo( f2 );
      }
      if ( sFilePath1 == null ) {
        return -1;
      }
      if ( sFilePath2 == null ) {
        return 1;
      }

      int result = 0;
      if ( PathUtil.caseInsensitiveFileSystem() ) {
        result = sFilePath1.compareToIgnoreCase( sFilePath2 );
      } else {
        result = sFilePath1.compareTo( sFilePath2 );
      }
      if ( result != 0 ) {
        return result;
      }
      return f1.compareTo( f2 );
    }
  }

  /** Comparator that groups files by parent directory. */
  public static final FileParentComparator FILE_COMPARATOR = new FileParentComparator();

  /** Current index. */
  private int _index = 0;

  /** Original array of files, sorted by parent directory. */
  private final File[] _aSortedFiles;

  /** Character limit, -1 for no limit. */
  private int _charLimit = CMD_LINE_LENGHT_LIMIT;

  /** Count limit, -1 for no limit. */
  private int _fileLimit = -1;

  /** Group by parent directory. */
  private boolean _bGroupByParentDir = true;

  /**
   * Group by parent directory.
   */
  public GroupedFileArrayIterator( String[] asPaths ) {
    this( SourceControlUtil.toFileArray( asPaths ) );
  }

  /**
   * Group by parent directory.
   */
  public GroupedFileArrayIterator( File[] aFiles ) {
    // The copy keeps the caller's array order untouched.
    _aSortedFiles = new File[aFiles.length];
    System.arraycopy( aFiles, 0, _aSortedFiles, 0, aFiles.length );
    Arrays.sort( _aSortedFiles, FILE_COMPARATOR );
  }

  /**
   * Should the iterator return a group of
   * files with the same parent. Default is active.
   */
  public void setGroupByParentDir( boolean bGroupByParentDir ) {
    _bGroupByParentDir = bGroupByParentDir;
  }

  /**
   * Defines the maximum number of characters in the
   * files included in an array returned through the {@link #next()} method. Default is
   * {@link #CMD_LINE_LENGHT_LIMIT}, -1 for no limit (but not recommended).
   * 
   * @param charLimit
   *          Character limit.
   */
  public void setCharLimit( int charLimit ) {
    _charLimit = charLimit;
  }

  /**
   * Defines the maximum number of files included in an
   * array returned through the {@link #next()} method. Default is -1 (no limit).
   * 
   * @param fileLimit
   *          File count limit.
   */
  public void setFileLimit( int fileLimit ) {
    _fileLimit = fileLimit;
  }

  public boolean hasNext() {
    if ( _index < _aSortedFiles.length ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the next array of files subject to the grouping
   * behavior, character limit and file limit.
   * 
   * @return The next set of files. Not null.
   */
  public File[] next() {
    // Call only when hasNext() is true, or the array index fails. The first file is always
    // returned, even if its path alone exceeds the character limit.
    int fileCount = 1;
    File currentFile = _aSortedFiles[_index];
    int charLength = currentFile.getAbsolutePath().length();
    String sGroupingFolder = currentFile.getParent();
    int end = _index;

    while ( end + 1 < _aSortedFiles.length ) {
      File file = _aSortedFiles[end + 1];
      int pathLen = file.getAbsolutePath().length();
      if ( _bGroupByParentDir && ( sGroupingFolder == null ? file.getParent() != null
          : !sGroupingFolder.equals( file.getParent() ) ) ) {
        break;
      }
      // Only absolute path lengths are summed, with no separators counted. With the default 20000
      // and 60-character paths, a batch holds 333 files (333 × 60 = 19980). A limit of 0 or less
      // disables the check.
      if ( ( _charLimit > 0 ) && ( ( charLength + pathLen ) > _charLimit ) ) {
        break;
      }
      // fileCount starts at 1, so a limit of 1 yields single files. A limit of 0 or -1 is never
      // reached.
      if ( fileCount == _fileLimit ) {
        break;
      }
      end++;
      fileCount++;
      charLength += pathLen;
    }
    File[] aRequestArray = new File[end - _index + 1];
    System.arraycopy( _aSortedFiles, _index, aRequestArray, 0, aRequestArray.length );
    _index = end + 1;
    return aRequestArray;
  }

  /**
   * Default batch size in characters for command lines.
   */
  static final int CMD_LINE_LENGHT_LIMIT = 20000;
}
