package com.ellelia.xtest.common.ui.resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts (line, column) positions of files into character offsets; the line starts of the
 * last used files are kept (up to the size given). Subclasses tell how long a line is counted
 * (e.g. with a two character line terminator as one).
 */
public abstract class LineInfo {

  private final Map<String, int[]> _cache;

  protected LineInfo( final int size ) {
    // An access-ordered LinkedHashMap with removeEldestEntry acts as an LRU cache of at most size
    // files. For example, with size 2 and use order a, b, a, c, the cache keeps a and c.
    _cache = new LinkedHashMap<String, int[]>( 16, 0.75f, true ) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry( Map.Entry<String, int[]> eldest ) {
        return size() > size;
      }
    };
  }

  /**
   * @param sLine a line with its terminator
   * @return the length the line counts for
   */
  protected int getLineLength( final String sLine ) {
    return sLine.length();
  }

  /**
   * @param file the file
   * @param line line, counted from 1
   * @param column column in the line, counted from 0
   * @return offset of the position from the start of the file
   */
  public synchronized int getOffset( File file, int line, int column ) throws IOException {
    // Keyed by absolute path and never invalidated, so a file changed on disk after caching keeps
    // its old line starts.
    int[] aLineStarts = _cache.get( file.getAbsolutePath() );
    if( aLineStarts == null ) {
      // Decoded as UTF-8, so offsets count chars of the text, not bytes.
      aLineStarts = computeLineStarts( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
      _cache.put( file.getAbsolutePath(), aLineStarts );
    }
    // Only the line is range checked; the column is added as given.
    if( line < 1 || line > aLineStarts.length ) {
      throw new IOException( "Line " + line + " out of range in " + file ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return aLineStarts[line - 1] + column;
  }

  private int[] computeLineStarts( String sText ) {
    java.util.List<Integer> starts = new java.util.ArrayList<Integer>();
    int offset = 0;
    int pos = 0;
    // An empty text gives [0]. A text ending in '\n' gets an empty last line: "ab\n" gives [0, 3].
    while( pos <= sText.length() ) {
      starts.add( Integer.valueOf( offset ) );
      int nl = sText.indexOf( '\n', pos );
      if( nl < 0 ) {
        break;
      }
      // The line is measured with its '\n'. A subclass may count "\r\n" as one, so offsets need
      // not match char positions.
      offset += getLineLength( sText.substring( pos, nl + 1 ) );
      pos = nl + 1;
    }
    int[] result = new int[starts.size()];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = starts.get( i ).intValue();
    }
    return result;
  }
}
