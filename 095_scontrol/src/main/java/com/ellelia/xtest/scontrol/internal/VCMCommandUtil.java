/*
 * Reads text from an input stream lazily, either one line or a fixed-size group of lines per step,
 * and reads a system property switch for whitespace handling in branch diffs. lineBuckets builds
 * an iterator that opens its reader when iteration starts and closes it when iteration ends. It
 * returns that single iterator wrapped as an Iterable, so the sequence is tied to one pass over
 * the stream.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.math.UBoolean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Set of utility methods useful in processing VCM command's output.
 *
 * @see  VCMCommand
 */
public final class VCMCommandUtil {

  /** Private constructor, this class can't be instantiated */
  private VCMCommandUtil() {
    //do nothing
  }

  /**
   * With a null encoding the reader falls back to the platform's native encoding.
   */
  public static Iterable<String> lines(final InputStream is) {

    return lines(is, null);
  }

  public static Iterable<String> lines(final InputStream is, final String sEncoding) {

    // A bucket size of 1 makes doFetch return each line exactly as read, without any appended
    // separator.
    return lineBuckets(is, sEncoding, 1);
  }

  /**
   * With more than one line per bucket, every line, including the last, is followed by the line
   * separator, and the final bucket may be shorter. Example: lines a, b, c with a bucket size of 2
   * yield "a⏎b⏎" and then "c⏎". Sizes of 1 or less behave as single-line mode.
   */
  public static Iterable<String> lineBuckets(final InputStream is, final String sEncoding, final int linesInBucket) {

    Iterator<String> it = new AbstractIterator<String>() {
      BufferedReader reader = null;

      @Override
      protected void iterationStarted() {

        super.iterationStarted();
        // An unsupported encoding name leaves reader null, so the native-encoding fallback below
        // applies.
        if (sEncoding != null) {
          try {
            reader = new BufferedReader(new InputStreamReader(is, sEncoding));
          } catch (UnsupportedEncodingException e) {
            // falls back to the native encoding below
          }
        }
        if (reader == null) {
          reader = new BufferedReader(new InputStreamReader(is, EncodingUtil.getNativeEncoding()));
        }
      }

      @Override
      protected void iterationEnded() {

        super.iterationEnded();
        IOUtils.close(reader);
      }

      @Override
      protected String fetchNext() {

        // reader is still null if fetching is attempted before iteration has started, and a null
        // result ends the sequence.
        if (reader != null) {
          try {
            return doFetch();
          } catch (IOException e) {
            // An I/O error ends the sequence after a warning, so callers see shortened output
            // rather than an exception.
            Logger.getLogger().warn(e); // end iteration instead of rethrowing
            return null;
          }
        }
        return null;
      }

      private String doFetch() throws IOException {

        String line = reader.readLine();
        if (linesInBucket > 1 && line != null) {
          StringBuilder result = new StringBuilder();
          int count = 1;
          while (count <= linesInBucket && line != null) {
            result.append(line).append(IStringConstants.LINE_SEPARATOR);
            count += 1;
            // A full bucket reads no line beyond its last appended line.
            line = count <= linesInBucket ? reader.readLine() : null;
          }
          return result.toString();
        }
        return line;
      }
    };
    return IteratorUtil.singletonIterable(it);

  }

  public static final String DIFF_BRANCHES_IGNORE_WS_KEY = "parasoft.scontrol.diff.ignore.whitespaces";
  public static final boolean DEFAULT_DIFF_BRANCHES_IGNORE_WS = false;

  public static boolean isDiffBranchesIgnoreWhitespaces() {

    // The constant is passed to the parser as its default value.
    return UBoolean.parseBoolean(System.getProperty(DIFF_BRANCHES_IGNORE_WS_KEY), DEFAULT_DIFF_BRANCHES_IGNORE_WS);
  }

}
