package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.io.IOUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Blocking server that runs on localhost and returns the URI of the first request it receives.
 */
class HttpRequestUriServer implements Closeable
{
  private final int _requestedPort;
  private ServerSocket _serverSocket;

  /**
   * Creates a server that listens on a system-assigned available port.
   */
  HttpRequestUriServer()
  {
    this( 0 );
  }

  /**
   * Creates a server that listens on the specified port.
   * @param port a port number
   */
  HttpRequestUriServer( int port )
  {
    _requestedPort = port;
  }

  /**
   * Starts the server. After this method returns successfully, call {@link #getPort()}
   * to find the port number on which the server is listening.
   * @throws IOException a problem occurred while trying to bind to the port
   */
  void start() throws IOException
  {
    // A closed socket may be replaced, so the server can be started again after close.
    if( _serverSocket != null && !_serverSocket.isClosed() ) {
      throw new IOException( "Server socket is already open." );
    }
    // getByName(null) gives the loopback address, so only local clients can connect; backlog 1
    // suits a single expected request.
    InetAddress loopbackAddr = InetAddress.getByName( null );
    _serverSocket = new ServerSocket( _requestedPort, 1, loopbackAddr );
  }

  /**
   * Blocks until an HTTP request arrives on the server's listening port.
   * @return the complete Request-URI parsed from the HTTP request
   * @throws IOException a problem occurred while waiting for the request
   */
  String listenForHttpRequestUri() throws IOException
  {
    Socket socket = null;
    BufferedReader in = null;
    PrintWriter out = null;
    try {
      // Blocks with no timeout until a connection arrives.
      socket = _serverSocket.accept();
      in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ) );
      out = new PrintWriter( socket.getOutputStream() );
      // ignore the rest of the HTTP request and send HTTP response
      out.print( "HTTP/1.1 200\r\n" );
      out.print( "Content-Type: text/html\r\n" );
      out.print( "Connection: close\r\n" );
      out.print( "\r\n" );
      out.print( buildHTMLinfo() );

      String line = in.readLine();
      if( line == null ) {
        throw new EOFException( "Unexpected end of response" );
      }
      // Parse Request-URI from the HTTP request line
      // by deleting everything up to and including the first space (the request method),
      // then deleting everything from the next space until the end of line (the HTTP version).
      String uri = line.replaceAll( "^\\S+ +| +.*$", "" );
      return uri;
    } finally {
      IOUtils.close( out );
      IOUtils.close( in );
      IOUtils.close( socket );
      // Closes the listening socket as well, so each start serves exactly one request.
      IOUtils.close( this );
    }
  }
  
  /**
   * Builds the HTML message confirming authentication and asking the user to close the browser.
   * @return message formatted as HTML
   */
  String buildHTMLinfo()
  {
    StringBuilder builder = new StringBuilder();
    builder.append( "<html>" );
    builder.append( "<body>" );
    builder.append( "<span style =\"font-size: 18px; font-weight:600;\"> " + Messages.SUCCESSFUL_AUTHENTICATED + "</span>" );
    builder.append( "<br>" );
    builder.append( "<span style =\"font-size: 18px;\"> " + Messages.CLOSE_BROWSER + "</span>" );
    builder.append( "</body>" );
    builder.append( "</html>" );
    return builder.toString();
  }

  @Override
  public void close() throws IOException
  {
    if( _serverSocket != null ) {
      _serverSocket.close();
    }
  }

  /**
   * Returns the port number on which the server is listening. The server must have been started.
   */
  int getPort()
  {
    // Throws NullPointerException if start was never called.
    return _serverSocket.getLocalPort();
  }

}
