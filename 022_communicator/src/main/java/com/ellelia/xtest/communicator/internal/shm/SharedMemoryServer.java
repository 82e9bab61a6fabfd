/*
 * Creates the shared-memory channels when started and wraps them in one connection, which it
 * announces to the registered server listeners. The base class then routes incoming messages to
 * the request handler and sends back any reply.
 */
package com.ellelia.xtest.communicator.internal.shm;

import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.internal.AbstractConnectionServer;
import com.ellelia.xtest.communicator.internal.ServerIdentifier;

/**
 * Defines the Shared Memory server.
 */
class SharedMemoryServer extends AbstractConnectionServer {

  /**
   * Buffer size used for both channels the server creates.
   */
  private static final int CHANNEL_SIZE = 64000;
  
  private SharedMemoryConnection _connection = null;
  private final String _sInputChannelName;
  private final String _sOutputChannelName;

  SharedMemoryServer(String sInputChannelName, String sOutputChannelName) {
    // Each server gets a fresh number from the shared counter.
    super(new ServerIdentifier());
    _sInputChannelName = sInputChannelName;
    _sOutputChannelName = sOutputChannelName;
  }
  
  
  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#startServer()
   */
  public void startServer() throws CommunicatorException {
    _connection = new SharedMemoryConnection(_sInputChannelName, _sOutputChannelName, CHANNEL_SIZE);
    // Listeners hear of the connection first, and the routing handler added afterwards also
    // unpauses the connection's listener thread.
    notifyNewClientConnected(_connection);
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#stopServer()
   */
  public void stopServer() {
    // allow the communicator's GC to finalize it
    _connection = null;
  }
  
  /*
   * @see java.io.Closeable#close()
   */
  public void close() {
  }

}
