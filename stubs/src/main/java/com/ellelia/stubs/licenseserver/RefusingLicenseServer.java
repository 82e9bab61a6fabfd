/*
 * Stand-in for the license server that the licence client (lic.client, LicenseServerClient /
 * LicenseServerClientV2) talks to over HTTPS. It answers the version and status queries of the
 * protocol and refuses every license request (status code 14, "request denied"). It never grants
 * a license.
 */
package com.ellelia.stubs.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server refusing all license requests.
 * <p>
 * Usage: <code>RefusingLicenseServer &lt;port&gt; &lt;PKCS12 keystore&gt; &lt;keystore password&gt;</code>
 * (port 0 picks a free port). The client is pointed at it with its own settings
 * (<code>license.network.use.specified.server=true</code>,
 * <code>license.network.url=https://localhost:&lt;port&gt;</code>) and trusts its certificate through
 * <code>javax.net.ssl.trustStore</code>.
 */
public final class RefusingLicenseServer implements AutoCloseable {

  /** Version reported to the client. */
  public static final int SERVER_VERSION = 4;

  /** License server status code "request denied". */
  public static final int REQUEST_DENIED = 14;

  private final HttpsServer _server;
  private int _requests = 0;

  public RefusingLicenseServer( int port, String sKeyStore, char[] password ) throws IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
    try( InputStream in = new FileInputStream( sKeyStore ) ) {
      keyStore.load( in, password );
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    kmf.init( keyStore, password );
    SSLContext sslContext = SSLContext.getInstance( "TLS" );
    sslContext.init( kmf.getKeyManagers(), null, null );

    _server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
    _server.setHttpsConfigurator( new HttpsConfigurator( sslContext ) );
    _server.createContext( "/", this::handle );
  }

  public void start() {
    _server.start();
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  /**
   * @return number of the license requests refused so far
   */
  public synchronized int getRefusedRequests() {
    return _requests;
  }

  @Override
  public void close() {
    _server.stop( 0 );
  }

  private void handle( HttpExchange exchange ) throws IOException {
    String sPath = exchange.getRequestURI().getPath();
    try( InputStream in = exchange.getRequestBody() ) {
      in.readAllBytes();
    }
    if( sPath.endsWith( "/info/version" ) ) {
      reply( exchange, 200, "info_version=" + SERVER_VERSION + "\n" );
    } else if( sPath.endsWith( "/info/deactivationStatus" ) ) {
      reply( exchange, 200, "startDeactivated=false\n" );
    } else if( sPath.contains( "/license/" ) ) {
      synchronized( this ) {
        _requests++;
      }
      System.out.println( "License request refused: " + sPath );
      reply( exchange, 200, "ErrorCode=" + REQUEST_DENIED );
    } else {
      reply( exchange, 404, "Not found" );
    }
  }

  private static void reply( HttpExchange exchange, int code, String sBody ) throws IOException {
    byte[] body = sBody.getBytes( StandardCharsets.UTF_8 );
    exchange.getResponseHeaders().set( "Content-Type", "text/plain; charset=UTF-8" );
    exchange.sendResponseHeaders( code, body.length );
    try( OutputStream out = exchange.getResponseBody() ) {
      out.write( body );
    }
  }

  public static void main( String[] args ) throws Exception {
    if( args.length < 3 ) {
      System.out.println( "Usage: RefusingLicenseServer <port> <PKCS12 keystore> <keystore password>" );
      System.exit( 1 );
    }
    RefusingLicenseServer server = new RefusingLicenseServer( Integer.parseInt( args[0] ), args[1], args[2].toCharArray() );
    server.start();
    System.out.println( "License server stand-in listening on https://localhost:" + server.getPort() );
  }
}
