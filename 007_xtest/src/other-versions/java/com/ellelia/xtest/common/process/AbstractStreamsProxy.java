/*
 * Hands out stream monitors by id, creating each on first request and caching it in a map, so
 * later calls with the same id return that same monitor; each new monitor gets the
 * collect-contents flag passed to the constructor.
 */
package com.ellelia.xtest.common.process;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates common functions of IParasoftStreamsProxy implementations.
 */
abstract class AbstractStreamsProxy implements IParasoftStreamsProxy {
  private Map _monitorsMap = null;

  private boolean _bCollectContents = true;


  AbstractStreamsProxy( boolean bCollectContents ) {
    _monitorsMap = new HashMap();
    _bCollectContents = bCollectContents;
  }


  /**
   * @see com.ellelia.xtest.common.process.IParasoftStreamsProxy#getStreamMonitor(java.lang.String)
   */
  @Override
  public IParasoftStreamMonitor getStreamMonitor( String sStreamMonitorId ) {
    IParasoftStreamMonitor psm = (IParasoftStreamMonitor)_monitorsMap.get( sStreamMonitorId );
    // An id not yet in the map, including a null id since HashMap accepts it, gets a new monitor
    // stored under it.
    if( psm == null ) {
      psm = new ProcessStreamMonitor( _bCollectContents );
      _monitorsMap.put( sStreamMonitorId, psm );
    }
    return psm;
  }
}
