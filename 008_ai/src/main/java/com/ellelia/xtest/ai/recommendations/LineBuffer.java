package com.ellelia.xtest.ai.recommendations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to buffer text, extract complete lines, and track a running buffer.
 */
class LineBuffer {

  private StringBuilder _buffer = new StringBuilder();
  private final LinkedList<String> _lineQueue = new LinkedList<String>();
  /**
   * The lock is static, so all LineBuffer instances serialize on one monitor.
   */
  private final static Object _LOCK = new Object();

  /** Matches \r\n (Windows), \n (Unix/Mac), and \r (older Mac format) */
  private static final Pattern LINE_ENDING_PATTERN = Pattern.compile("\r\n|\n|\r");

  /**
   * Appends a chunk of text to the internal buffer and removes completed lines.
   * Complete lines are stored internally and can be fetched using {@link #isLineAvailable()}
   * and {@link #fetchLine()} or {@link #fetchLines()}.
   *
   * @param text the chunk of text to append
   */
  public void appendText(String text) {
    synchronized (_LOCK) {
      _buffer.append(text);

      // Find all line endings (\r\n, \n, or \r) in the buffer
      Matcher matcher = LINE_ENDING_PATTERN.matcher(_buffer);
      int lastEnd = 0;
      // Each line break ends a line without its terminator; \r\n counts once because it is tried
      // before \r alone.
      while (matcher.find()) {
        String line = _buffer.substring(lastEnd, matcher.start());
        _lineQueue.add(line);
        lastEnd = matcher.end();
      }

      // Remove processed lines from buffer
      if (lastEnd > 0) {
        _buffer.delete(0, lastEnd);
      }
    }
  }

  /**
   * Checks whether a complete line is available.
   *
   * @return true if a line is available, false otherwise
   */
  public boolean isLineAvailable() {
    synchronized (_LOCK) {
      return !_lineQueue.isEmpty();
    }
  }

  /**
   * Fetches the next complete line from the buffer (FIFO order).
   *
   * @return the next complete line, or null if no lines are available
   */
  public String fetchLine() {
    synchronized (_LOCK) {
      return _lineQueue.isEmpty() ? null : _lineQueue.poll();
    }
  }

  /**
   * Fetches all available complete lines from the buffer.
   *
   * @return a list of all complete lines in FIFO order, empty list if no lines are available
   */
  public List<String> fetchLines() {
    synchronized (_LOCK) {
      if (_lineQueue.isEmpty()) {
        return Collections.<String>emptyList();
      }
      List<String> lines = new ArrayList<String>(_lineQueue);
      _lineQueue.clear();
      return lines;
    }
  }

  /**
   * Returns the current content of the buffer.
   *
   * @return the buffer content as a String
   */
  public String getBuffer() {
    synchronized (_LOCK) {
    return _buffer.toString();
    }
  }

  /**
   * Clears both the buffer and any stored complete lines.
   */
  public void clear() {
    synchronized (_LOCK) {
    // A fresh builder replaces the old one, dropping any partial line.
    _buffer = new StringBuilder();
      _lineQueue.clear();
    }
  }
}
