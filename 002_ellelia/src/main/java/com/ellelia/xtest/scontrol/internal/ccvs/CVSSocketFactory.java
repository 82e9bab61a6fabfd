package com.ellelia.xtest.scontrol.internal.ccvs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Creates the sockets of pserver connections with the given read timeout, so that a server that
 * stops answering does not block a CVS command for ever.
 */
public class CVSSocketFactory extends SocketFactory {

  private final int _soTimeout;

  /**
   * @param soTimeout read timeout of the created sockets in milliseconds
   */
  public CVSSocketFactory( int soTimeout ) {
    // 0 means reads never time out. A negative value throws IllegalArgumentException when a socket
    // is created.
    _soTimeout = soTimeout;
  }

  @Override
  public Socket createSocket() throws IOException {
    // The socket is unconnected, and the timeout applies to reads after the caller connects it.
    Socket socket = new Socket();
    socket.setSoTimeout( _soTimeout );
    return socket;
  }

  @Override
  public Socket createSocket( String sHost, int port ) throws IOException {
    // These constructors connect at once. The read timeout only bounds reads made after the
    // connection is open.
    return configure( new Socket( sHost, port ) );
  }

  @Override
  public Socket createSocket( String sHost, int port, InetAddress localHost, int localPort ) throws IOException {
    return configure( new Socket( sHost, port, localHost, localPort ) );
  }

  @Override
  public Socket createSocket( InetAddress host, int port ) throws IOException {
    return configure( new Socket( host, port ) );
  }

  @Override
  public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {
    return configure( new Socket( address, port, localAddress, localPort ) );
  }

  private Socket configure( Socket socket ) throws IOException {
    socket.setSoTimeout( _soTimeout );
    return socket;
  }
}
