/*
 * Passes reads through to a wrapped Reader and copies each chunk it returns into an in-memory
 * buffer, so the text consumed so far can later be fetched as one string.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import java.io.IOException;
import java.io.Reader;

/*
* A Reader that creates a copy of the data it reads.
*/
public class RecordableReader extends Reader
{

  private final Reader _delegate;
  private final StringBuffer _buffer;

  RecordableReader(Reader delegate)
  {
    _delegate = delegate;
    _buffer = new StringBuffer();
  }

  public int read( char[] cbuf, int off, int len )
    throws IOException
  {
    int ret = _delegate.read( cbuf, off, len );
    // A -1 at end of stream or a count of zero adds nothing to the copy.
    if ( ret > 0 )
    {
      _buffer.append( cbuf, off, ret );
    }
    return ret;
  }

  public void close()
    throws IOException
  {
    _delegate.close();
  }

  /**
   * Returns everything captured up to now; later reads keep appending.
   */
  public String getRecordedData()
  {
    return _buffer.toString();
  }
}
