package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Collect files lists to use in quering for files / diffs. Used to 
 * workaround command line length limits.
 */
public final class GroupedFileArrayIterator {
  
  private static final class FileParentComparator implements Comparator<File> {
    @Override
    public int compare( File f1, File f2 ) {
      // Files with no parent sort before all others; files in the same directory sort by full
      // path.
      String sFilePath1 = f1.getParent();
      String sFilePath2 = f2.getParent();
      if (sFilePath1 == null && sFilePath2 == null ) {
        return f1.compareTo( f2 );
      }
      if( sFilePath1 == null ) {
        return -1;
      }
      if( sFilePath2 == null ) {
        return 1;
      }

      int result = 0;
      // Directory names are compared ignoring case on case-insensitive file systems, so
      // directories differing only in case sort together.
      if( PathUtil.caseInsensitiveFileSystem() ) {
        result = sFilePath1.compareToIgnoreCase( sFilePath2 );
      } else {
        result = sFilePath1.compareTo( sFilePath2 );
      }

      if( result != 0 ) {
        return result;
      }
      return f1.compareTo( f2 );
    }
  }
  
  private int _index = 0;
  private final File[] _aSortedFiles;
  
  /**
   * The hexadecimal value equals 20000 characters.
   */
  static final int CMD_LINE_LENGHT_LIMIT = 0x4E20;
  
  private int _charLimit  = CMD_LINE_LENGHT_LIMIT;
  private int _fileLimit = -1;
  private boolean _bGroupByParentDir = true;

  /**
   * @param asPaths The array should not contains duplicates.
   */
  public GroupedFileArrayIterator( String [] asPaths ) {
    this( SourceControlUtil.toFileArray( asPaths) );
  }

  /**
   * @param aFiles The array should not contains duplicates.
   */
  public GroupedFileArrayIterator( File [] aFiles ) {
    _aSortedFiles = new File[aFiles.length];
    System.arraycopy( aFiles, 0, _aSortedFiles, 0, aFiles.length );
    // Works on a sorted copy, so the caller's array is not changed.
    Arrays.sort( _aSortedFiles, FILE_COMPARATOR );
  }

  public void setGroupByParentDir( boolean bGroupByParentDir ) {
    _bGroupByParentDir = bGroupByParentDir;
  }
  
  /**
   * Sets limit of path names in characters. Set 0 for no limit.
   * Default value is {@value #CMD_LINE_LENGHT_LIMIT}.
   */
  public void setCharLimit( int charLimit ) {
    _charLimit = charLimit;
  }

  /**
   * Sets maximum count of files to be processed at the same time.
   * Default value is -1, no limit.
   */
  public void setFileLimit( int fileLimit ) {
    _fileLimit = fileLimit;
  }  
  
  public boolean hasNext() {
    if( _index < _aSortedFiles.length ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Always returns at least one file, even one longer than the char limit; call only when hasNext
   * is true.
   */
  public File[] next() {
    // get first file
    int startIndex = _index;
    int fileCount = 1;
    File currentFile = _aSortedFiles[_index];
    int charLength = currentFile.getAbsolutePath().length();
    
    // find last file with same parent dir
    String sGroupingFolder = currentFile.getParent();
    int end = _index;
    while ( end+1 < _aSortedFiles.length ) {
      File file = _aSortedFiles[end+1];
      int pathLen = file.getAbsolutePath().length();
      // The batch stops at a new parent directory, when the char limit would be exceeded, or when
      // the file limit is reached; a limit of 0 or -1 turns that check off.
      if ( _bGroupByParentDir && ( sGroupingFolder == null ? file.getParent() != null
                                                     : !sGroupingFolder.equals( file.getParent() ) ) 
            || 
           _charLimit > 0 && charLength + pathLen > _charLimit 
            ||
           fileCount == _fileLimit ) 
      {
        break;
      }
      end++;
      fileCount++;
      charLength += pathLen;
    }

    File[] aRequestArray = new File[end - startIndex + 1];
    System.arraycopy( _aSortedFiles, startIndex, aRequestArray, 0, aRequestArray.length );
    _index = end + 1;
    return aRequestArray;
  }

  public static final FileParentComparator FILE_COMPARATOR = new FileParentComparator();
}
