package com.ellelia.xtest.communicator.internal.socket;

import com.ellelia.xtest.communicator.api.IServerIdentifier;
import com.ellelia.xtest.communicator.api.ISocketServer;
import com.ellelia.xtest.communicator.internal.AbstractConnectionServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class should be used for creation of a new server. Creates a new socket server instance and
 * listens on specified port. The server keeps connections alive until its method
 * {@link AbstractConnectionServer#close close()} is called.
 */
public class SocketServer extends AbstractConnectionServer implements ISocketServer {

  /** server socket */
  private final ServerSocket _server;

  /**
   * Started in the constructor, so clients are accepted as soon as the server exists.
   */
  private final SocketListenerThread _socketListener;

  /** accepted connections */
  private final List<SocketConnection> _connections = new ArrayList<SocketConnection>();

  /**
   * accept() gives up every 500 ms with SocketTimeoutException so the loop can see _bStop; without
   * this close() would wait out the join timeout.
   */
  private static final int DEF_TIMEOUT = 500;
  protected final static int DEFAULT_JOIN_TIMEOUT = 500;

  /**
   * inner class. Listens for a client connection.
   */
  private class SocketListenerThread extends Thread {

    private volatile boolean _bStop = false;

    SocketListenerThread() {
      super( "SocketListener [port=" + _server.getLocalPort() + ']' );  //NON-NLS
    }

    @Override
    public void run() {
      try {
        while( !_bStop ) {
          try {
            // The loop ends once the server socket is closed.
            if( (_server == null) || _server.isClosed() ) {
              return;
            }

            Socket clientSocket = _server.accept();
            SocketConnection connection = new SocketConnection( clientSocket );
            // Connections stay in the list until close(); none are removed when a client
            // disconnects.
            _connections.add( connection );
            notifyNewClientConnected( connection );
          }
          catch( SocketTimeoutException ignore ) {
          }
          catch( IOException ioe ) {
            Logger.getLogger().error( ioe );
          }
        }
      }
      catch( Throwable throwable ) {
        Logger.getLogger().error( throwable );
      }
    }

    private void stopWorking() {
      _bStop = true;
    }

    private void startAccepting() {
    }

    private void stopAccepting() {
    }
  }


  /** Opens the server socket and starts the listener thread. */
  SocketServer( int port )
    throws IOException {
    super( new SocketServerAddress( port ) );
    // With port 0 the system picks a free port. getPort() and getIdentifier() report the bound
    // port, while the superclass gets the requested one.
    _server = new ServerSocket( port );
    // The timeout is set before the listener starts, so even the first accept() is bounded.
    _server.setSoTimeout( DEF_TIMEOUT );
    _socketListener = new SocketListenerThread();
    _socketListener.start();
  }

  @Override
  public int getPort() {
    return _server.getLocalPort();
  }

  @Override
  public IServerIdentifier getIdentifier() {
    return new SocketServerAddress( _server.getLocalPort() );
  }

  @Override
  public void startServer() {
    _socketListener.startAccepting();
  }

  @Override
  public void stopServer() {
    _socketListener.stopAccepting();
  }

  /**
   * Stops the listener, closes all accepted connections and closes this server.
   */
  @Override
  public void close() {
    // The listener is stopped and joined first so no connection is added while the accepted ones
    // close. The server socket closes last.
    _socketListener.stopWorking();

    try {
      if( _socketListener.isAlive() ) {
        _socketListener.join( DEFAULT_JOIN_TIMEOUT );
        if( _socketListener.isAlive() ) {
          Logger.getLogger().warnTrace( "Join timeout exceeded - interrupting thread." ); //NON-NLS
          _socketListener.interrupt();
        }
      }
    }
    catch( InterruptedException e ) {
      Logger.getLogger().error( e );
    }

    for(SocketConnection connection : _connections) {
      connection.close();
    }
    try {
      _server.close();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }

  }
}
