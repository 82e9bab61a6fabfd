package com.ellelia.xtest.common.process;

public interface IParasoftStreamsProxy {

  /**
   * Return the stream monitor of the specified ID.
   *
   * @param sStreamMonitorId <code>IProcess.ATTR_STDOUT_ENCODING</code> or <code>IProcess.ATTR_STDERR_ENCODING</code>
   */
  IParasoftStreamMonitor getStreamMonitor( String sStreamMonitorId );

  /**
   * Returns an array of stream IDs. e.g. <code>IProcess.ATTR_STDOUT_ENCODING</code> or
   * <code>IProcess.ATTR_STDERR_ENCODING</code>.
   *
   * @return the IDs of the known streams used by this proxy. The array may be empty.
   */
  String[] getStreamIds();

}
