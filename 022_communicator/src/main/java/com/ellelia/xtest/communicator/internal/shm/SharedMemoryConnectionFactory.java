/*
 * Keeps a pair of channel names and uses it either to build a server, which creates the channels
 * when started, or to open a connection that joins them through the client-side constructor.
 */
package com.ellelia.xtest.communicator.internal.shm;

import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.ICommunicatorFactory;
import com.ellelia.xtest.communicator.api.IConnectionServer;
import com.ellelia.xtest.communicator.api.IRemoteConnection;

/**
 * Builds connections through Shared Memory with the server.
 */
public final class SharedMemoryConnectionFactory implements ICommunicatorFactory {
  
  private String _sInputChannelName = null;
  private String _sOutputChannelName = null;

  
  public SharedMemoryConnectionFactory(String sInputChannelName, String sOutputChannelName) {
    _sInputChannelName   = sInputChannelName;
    _sOutputChannelName   = sOutputChannelName;
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.ICommunicatorFactory#createServer()
   */
  public IConnectionServer createServer() {
    // The server does not touch the channels until startServer is called.
    return new SharedMemoryServer(_sInputChannelName, _sOutputChannelName);
  }

  /*
   * @see com.ellelia.xtest.communicator.api.ICommunicatorFactory#connect()
   */
  public IRemoteConnection connect() throws CommunicatorException {
    // Each call builds a new connection whose listener thread is already running.
    return new SharedMemoryConnection(_sInputChannelName, _sOutputChannelName);
  }
  
}
