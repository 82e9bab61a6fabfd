/*
 * Lazily creates one ProcessStreamMonitor per stream id and returns the same instance on later
 * calls. Every monitor shares the collect-contents flag given at construction. Synchronization
 * keeps concurrent first calls for one id from creating two monitors.
 */
package com.ellelia.xtest.common.process;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractStreamsProxy implements IParasoftStreamsProxy {

  private final Map<String, IParasoftStreamMonitor> _monitorsMap = new HashMap<String, IParasoftStreamMonitor>();
  private final boolean _bCollectContents;

  AbstractStreamsProxy( boolean bCollectContents ) {
    _bCollectContents = bCollectContents;
  }
  /**
   * @see com.ellelia.xtest.common.process.IParasoftStreamsProxy#getStreamMonitor(java.lang.String)
   */
  @Override
  public synchronized IParasoftStreamMonitor getStreamMonitor( String sStreamMonitorId ) {
    return _monitorsMap.computeIfAbsent( sStreamMonitorId, key -> new ProcessStreamMonitor( _bCollectContents ) );
  }

}
