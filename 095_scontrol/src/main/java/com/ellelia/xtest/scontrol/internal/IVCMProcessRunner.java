package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Interface for process runner.
 */
public interface IVCMProcessRunner {
  /**
   * Conventional process exit codes: zero is success, non-zero is failure.
   */
  int EXIT_STATUS_OK = 0;
  int EXIT_STATUS_ERROR = 1;

  enum FailReason {
    FileNotFound,
    PermissionDenied,
    FileInvalid
  }

  /**
   * Execute a process.
   * @return the process exit status
   */
  int run();

  /**
   * Captured stdout data
   */
  OutputBuffer getStdOut();

  /**
   * Captured stderr data
   */
  OutputBuffer getStdErr();

  /**
   * Get the working directory for the command
   */
  String getRunDir();

  /**
   * Set the working directory for the command
   */
  void setRunDir(String runDir);

  /**
   * Get the environment variables used in the command
   */
  String[] getEnvironment();

  /**
   * Set the environment variables used in the command
   */
  void setEnvironment(String[] environment);

  /**
   * Set the timeout for the command
   */
  void setTimeout(long timeout);

  /**
   * @return true if the run() method was stopped due to a timeout
   */
  boolean wasTimeouted();

  FailReason getFailReason();

  void setInteractionHandler(VCMProcessRunner.IInteractionHandler handler);

  /**
   * Stores process output in fixed 1024-byte chunks so growth never copies earlier data. Every
   * chunk is full except the last, which holds _lastBufferCount bytes.
   */
  class OutputBuffer {
    private static final int BUFFER_SIZE = 1024;

    /** count of bytes is stored in all buffers */
    private int _count = 0;
    /** count of bytes is stored in last buffer */
    private int _lastBufferCount = BUFFER_SIZE;

    private ArrayList<byte[]> _buffers = new ArrayList<byte[]>();

    /** Time (ms) when data was last received */
    private long _lastReceivingTime = System.currentTimeMillis();

    /** Total count of bytes appended to all instances. */
    private static long _totalBytes = 0l;

    public OutputBuffer() {
    }

    public OutputBuffer(String sText) {
      append(sText);
    }

    public int getCount() {
      return _count;
    }

    /**
     * Copy bytes from all buffers to one and return it.
     */
    public byte[] getBuffer() {
      final byte[] result = new byte[_count];
      int copied = 0;

      for (byte[] buffer : _buffers) {
        // Full chunks are copied whole; only the final chunk can be shorter, and it is copied by
        // _lastBufferCount.
        if (_count - copied >= buffer.length) {
          System.arraycopy(buffer, 0, result, copied, buffer.length);
          copied += buffer.length;

        } else if (_count - copied == _lastBufferCount) {
          System.arraycopy(buffer, 0, result, copied, _lastBufferCount);
          copied += _lastBufferCount;

        } else {
          Logger.getLogger().error("Internal error when creating final buffer with process output");
        }
      }
      return result;
    }

    public InputStream getBufferAsStream() {
      // The stream shares the live chunk list, so appends made after this call change what is
      // read.
      return new MultiBufferInputStream(_buffers, _lastBufferCount);
    }

    public void clear() {
      _count = 0;
      _lastBufferCount = BUFFER_SIZE;
      _buffers = new ArrayList<byte[]>();
    }

    synchronized long getLastReceivingTime() {
      return _lastReceivingTime;
    }

    void append(String sText) {
      if (sText != null) {
        byte[] strBytes = sText.getBytes(EncodingUtil.getNativeEncoding());
        append(strBytes, strBytes.length);
      }
    }

    /**
     * Fills the last chunk, then adds new chunks until count bytes are placed. For example, with
     * 1000 bytes in the last chunk, appending 100 writes 24, opens a chunk, then writes 76.
     */
    void append(byte[] aBuffer, int count) {
      int currPos = 0;
      int currCount = count;

      while (currCount > 0) {
        // With no chunks yet, _lastBufferCount is BUFFER_SIZE, so this branch is skipped unless
        // count is zero, and get(-1) is never reached.
        if (_lastBufferCount + currCount <= BUFFER_SIZE) {
          final byte[] lastBuffer = _buffers.get(_buffers.size() - 1);
          System.arraycopy(aBuffer, currPos, lastBuffer, _lastBufferCount, currCount);
          currPos += currCount;
          _lastBufferCount += currCount;
          currCount = 0;

        } else {
          final int leftInLastBuffer = BUFFER_SIZE - _lastBufferCount;
          if (leftInLastBuffer > 0) {
            final byte[] lastBuffer = _buffers.get(_buffers.size() - 1);
            System.arraycopy(aBuffer, currPos, lastBuffer, _lastBufferCount, leftInLastBuffer);
            currPos += leftInLastBuffer;
            currCount -= leftInLastBuffer;
          }
          _buffers.add(new byte[BUFFER_SIZE]);
          _lastBufferCount = 0;
        }
      }
      _count += count;
      _totalBytes += count;
      // The timestamp is read under the same lock by getLastReceivingTime, presumably from a
      // watcher thread checking for timeouts.
      synchronized (this) {
        _lastReceivingTime = System.currentTimeMillis();
      }
    }

    public static long getTotalBytesRead() {
      return _totalBytes;
    }
    public static void resetTotalBytesRead() {
      _totalBytes = 0l;
    }

    private static class MultiBufferInputStream extends InputStream {
      private final ArrayList<byte[]> _buffers;
      private final int _lastBufferCount;
      byte[] _currBuffer = null;
      private int _nextBufferId = 0;
      private int _currBufferPos = 0;
      private int _currBufferSize = 0;

      public MultiBufferInputStream(ArrayList<byte[]> buffers, int lastBufferCount) {
        _buffers = buffers;
        _lastBufferCount = lastBufferCount;
      }

      public int read() throws IOException {
        // The loop also skips zero-length chunks, so a freshly allocated but empty last chunk
        // yields EOF.
        while (_currBufferPos == _currBufferSize) {
          if (_nextBufferId == _buffers.size()) {
            return -1; // EOF
          }
          _currBuffer = _buffers.get(_nextBufferId);
          _nextBufferId++;
          _currBufferPos = 0;
          // Only the final chunk is limited to _lastBufferCount; earlier chunks are read in full.
          _currBufferSize = _nextBufferId == _buffers.size() ? _lastBufferCount : _currBuffer.length;
        }
        final byte b = _currBuffer[_currBufferPos];
        _currBufferPos++;
        // Converts the byte to 0..255 so a stored 0xFF is not confused with the -1 end marker.
        return Byte.toUnsignedInt(b);
      }
    }
  }
}
