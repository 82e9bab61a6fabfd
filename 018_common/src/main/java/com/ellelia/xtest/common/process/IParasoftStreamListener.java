package com.ellelia.xtest.common.process;

/**
 * Listener notified when content is appended to a watched stream.
 */
public interface IParasoftStreamListener {
  /**
   * Notification on stream appended.
   *
   * @param sEncod stream encoding.
   * @param monitor stream monitor for watched stream.
   */
  void streamAppended( String sEncod, IParasoftStreamMonitor monitor );

}
