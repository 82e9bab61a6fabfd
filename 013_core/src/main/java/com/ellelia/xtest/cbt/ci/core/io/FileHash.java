package com.ellelia.xtest.cbt.ci.core.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates a hash of the content of a file.  This hash will change if the contents
 * of a file change.
 * <p>
 * The hash value is unconventional.  It is NOT a cryptographic hash value
 * used to establish "authenticity" of a file.  The only intended use is to
 * for detecting changes to a file.
 * </p>
 * <p>
 * The files hashes are line ending insensitive, so
 * {@code hash(file1) == hash(file2)} even if file1 has CRLF (DOS) line endings for text
 * files and file2 as CR (classic Mac) or LF (Unix) line endings.
 * </p>
 */
public final class FileHash
{
  /**
   * An unreadable file hashes to the same value as an empty file, so the two cannot be told apart.
   */
  private static final int IO_EXCEPTION_HASH_RESULT = 0;
  private static final int CARRIAGE_RETURN = 13;
  private static final int LINE_FEED = 10;

  private FileHash()
  {
    // prevent instantiation by users
  }

  /**
   * Creates a hash of a file using the contents
   * This value is unconventional.  It is NOT a cryptographic hash value
   * used to establish "authenticity" of a file.  The only intended use is to
   * for detection of changes to a file.
   * @param file the source of the hash data
   * @return the hash value.  If there was an <code>IOException</code> reading
   * the file, the hash value is 0.
   */
  public static int hashFile(File file)
  {
    // Opening the file inside the try makes a missing file return 0 and not throw.
    try(InputStream input = new FileInputStream(file))
    {
      return hashStream(input);
    }
    catch (IOException ioe)
    {
      // for invalid and non-existent files, just return a hash of 0
      return IO_EXCEPTION_HASH_RESULT;
    }
  }

  /**
   * Create a hash value from a stream, normalizing line endings
   * @param stream source of the hash data
   * @return the hash value.  If there was an <code>IOException</code> reading
   * the stream, the hash value is 0.
   */
  public static int hashStream(InputStream stream)
  {
    // Closing the buffered wrapper also closes the stream passed in.
    try (BufferedInputStream bufferedIS = new BufferedInputStream(stream))
    {
      // just like String.hashCode().  For any file, the hash will change if the
      // file is modified
      int thisResult = 0;

      int thisInt = bufferedIS.read();
      while(thisInt >= 0)
      {
        // DOS/Windows uses CR+LF for line endings; Unix/Linux uses LF, Classic Mac used CR
        // treat all line endings as LF only, so files with different line endings but same
        // content have equal hashes
        if(thisInt == CARRIAGE_RETURN)
        {
          // Peek ahead to see if the next input is LF
          int nextInt = bufferedIS.read();
          // At end of input nextInt is -1, so a trailing CR still counts as LF and the loop then
          // ends.
          if(nextInt != LINE_FEED)
          {
            // since we're going to "pretend" line endings are LF, we need to add the LF char
            // to the hash if the CR is not followed by an LF
            thisResult = 31*thisResult + LINE_FEED;
          }

          // The peeked input is processed on the next pass; a following LF is hashed
          // there, so a CR+LF pair counts as a single LF
          thisInt = nextInt;
          // Skips the read at the bottom, because nextInt has already been consumed. Two CRs in a
          // row each become an LF, so "\r\r\n" hashes like "\n\n".
          continue;
        }

        // Always true here, since CR is handled above and continues.
        if(thisInt != CARRIAGE_RETURN)
        {
          // Overflow wraps silently, the same as String.hashCode. Example: "a\r\nb" is 97, then
          // 97*31+10=3017, then 3017*31+98=93625, the same as "a\nb".
          thisResult = thisResult*31 + thisInt;
        }

        thisInt = bufferedIS.read();
      }

      return thisResult;

    }
    catch (IOException ioe)
    {
      // for invalid and non-existent streams, just return a hash of 0
      return IO_EXCEPTION_HASH_RESULT;
    }
  }
}
