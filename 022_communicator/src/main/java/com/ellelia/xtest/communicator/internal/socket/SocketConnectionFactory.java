package com.ellelia.xtest.communicator.internal.socket;

import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.ISocketConnectionFactory;
import com.ellelia.xtest.communicator.api.ISocketServer;

import java.io.IOException;

/**
 * Each connect() opens a new socket to the same host and port. createServer() binds only the port
 * and ignores the host name.
 */
public final class SocketConnectionFactory implements ISocketConnectionFactory {

  private final String _sHostName;
  private final int _port;

  /**
   * Creates a new socket connection factory to handle connections to {@code localhost} and the specified description {@code port}.
   *
   * @param port destination port
   */
  public SocketConnectionFactory( int port ) {
    // The host defaults to localhost.
    this( "localhost", port ); //NON-NLS
  }

  /**
   * Creates a new socket connection factory to handle connections to the specified description {@code sHostName} and {@code port}.
   *
   * @param sHostName host to connect to
   * @param port destination port
   */
  public SocketConnectionFactory( String sHostName, int port ) {
    _sHostName = sHostName;
    _port = port;
  }

  @Override
  public ISocketServer createServer() throws CommunicatorException {
    try {
      return new SocketServer( _port );
    }
    catch( IOException e ) {
      // The IOException is kept as the cause.
      throw new CommunicatorException( "error creating socket server", e ); //NON-NLS
    }
  }

  @Override
  public IRemoteConnection connect() throws CommunicatorException {
    try {
      return new SocketConnection( _sHostName, _port );
    }
    catch( IOException e ) {
      throw new CommunicatorException( "creating socket connection failed", e ); //NON-NLS
    }
  }

}
