/*
 * Wraps an input stream as an iterable of text lines. The reader is opened in iterationStarted,
 * fetchNext reads one line per call, and iterationEnded closes the reader. Decoding uses the given
 * encoding, or the platform default when it is null or unsupported.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * VCM Command Util class
 */
public final class VCMCommandUtil {

  private VCMCommandUtil() {}

  public static Iterable<String> lines(final InputStream is) {
    // A null encoding makes the reader decode with the platform default charset.
    return lines(is, null);
  }

  /**
   * Iterate over lines of input stream
   */
  public static Iterable<String> lines(final InputStream is, final String sEncoding) {
    final Iterator<String> it = new AbstractIterator<String>() {

      BufferedReader reader = null;

      @Override
      protected void iterationStarted() {
        super.iterationStarted();
        try {
          reader = sEncoding == null ? new BufferedReader(new InputStreamReader(is)) : new BufferedReader(
            new InputStreamReader(is, sEncoding));
        } catch (UnsupportedEncodingException e) {
          // An unsupported encoding name falls back to the default charset instead of failing the
          // iteration.
          reader = new BufferedReader(new InputStreamReader(is));
        }
      }

      @Override
      protected void iterationEnded() {
        super.iterationEnded();
        IOUtils.close(reader);
      }

      @Override
      protected String fetchNext() {
        // The reader is still null if iterationStarted has not run, so nothing is read.
        if (reader != null) {
          try {
            return reader.readLine();
          } catch (IOException e) {
            // A read error is logged and then reported as null, the same value readLine gives at
            // end of stream.
            Logger.getLogger().warn(e);
          }
        }
        return null;
      }
    };

    return IteratorUtil.singletonIterable(it);
  }
}
