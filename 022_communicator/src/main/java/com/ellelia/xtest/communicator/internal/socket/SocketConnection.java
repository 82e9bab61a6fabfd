/*
 * Sends and receives messages over a TCP socket, either one handed over by a server or one opened
 * to a host and port. Construction takes the socket's output stream for sending and starts a
 * receiver thread on its input stream. Each outgoing message is written as a small XML header
 * document followed by the message bytes, under one lock. The receiver parses and discards a
 * header, gathers data packets until an empty one, wraps them in a Message and notifies the
 * handlers. close() stops the receiver, shuts down and closes the stream and socket, and clears
 * the fields so later sends fail.
 */
package com.ellelia.xtest.communicator.internal.socket;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.communicator.Message;
import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.internal.AbstractConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket connection. Messages are passed to the message handlers when received.
 */
class SocketConnection extends AbstractConnection {

  /** socket */
  private Socket _socket = null;

  /** output stream used for sending messages */
  private OutputStream _outStream = null;

  /** listens for messages comming */
  private StreamReceiverThread _streamReceiver = null;

  /**
   * Chunk size for copying message data in sendStream; a 2500-byte message goes out as writes of
   * 1024, 1024 and 452 bytes.
   */
  private final static int BUFFER_SIZE = 1024;

  /** inner class. Reads the messages from a stream */
  protected class StreamReceiverThread
    extends Thread {

    /**
     * Volatile because stopWorking is called from close() on another thread and the loop must see
     * the change.
     */
    private volatile boolean _bStop = false;
    private final InputStream _in;

    StreamReceiverThread( InputStream in, String sNameSuffix ) {
      super( "StreamReceiver " + sNameSuffix );

      _in = in;
    }

    @Override
    public void run() {
      try {
        while( !_bStop ) {

          try {
            // The short sleep keeps the polling loop from spinning at full CPU; an interrupt is
            // only logged, so the loop ends only once _bStop is set.
            Thread.sleep( 1 );
          }
          catch( InterruptedException ie ) {
            Logger.getLogger().error( ie );
          }

          // While paused, waiting bytes stay unread in the stream and are picked up after the
          // pause ends.
          if( _bPause ) {
            continue;
          }

          try {
            // Polling available() instead of blocking in a read lets the loop recheck _bStop and
            // _bPause; a message is started only when bytes are waiting.
            if( _in.available() <= 0 ) {
              continue;
            }
          }
          catch( IOException ioe ) {
            Logger.getLogger().error( ioe );
            continue;
          }

          try {
            // The header must be consumed first because sendMessage writes the header before the
            // data on the same stream; the parsed document itself is not used.
            readHeader();
            byte[] data = readData();
            Message message = new Message( data );
            notifyMessageHandlers( message );
          }
          catch( XMLException xmle ) {
            Logger.getLogger().error( xmle );
            // After a failed read the connection is closed only if isConnected reports it gone;
            // otherwise the loop goes on with the next waiting bytes.
            closeIfNeccessary();
          }
          catch( IOException ioe ) {
            Logger.getLogger().error( ioe );
            closeIfNeccessary();
          }
        }
      }
      catch( Throwable throwable ) {
        Logger.getLogger().error( throwable );
      }
    }

    public void startWorking() {
      _bStop = false;
    }

    public void stopWorking() {
      _bStop = true;
    }

    private void closeIfNeccessary() {
      // close() joins this receiver thread, so it runs on a separate thread; calling it here would
      // make the receiver wait on itself until the join timeout.
      if( !isConnected() ) {
        // Close connection in separate thread to not interfere current connection closing.
        Thread closeThread = new Thread( new Runnable() {
          @Override
          public void run() {
            try {
              stopWorking();
              close();
            } catch( Throwable thr ) {
              // log and ignore all exceptions
              Logger.getLogger().warn( thr );
            }
          }
        } );
        closeThread.start();
      }
    }

    /**
     * Read message header
     */
    private void readHeader() throws XMLException {
      WrappedInStream wrappedInStream = new WrappedInStream( _in );
      try {
        XMLUtil.getXmlDocument( wrappedInStream );
      }
      finally {
        IOUtils.close( wrappedInStream );
      }
    }

    /**
     * Packets are appended until readPacket returns an empty array, which ends the message;
     * packets of 1024 and 476 bytes followed by an empty one give a 1500-byte array.
     */
    private byte[] readData() throws IOException {
      WrappedInStream wrappedInStream = new WrappedInStream( _in );
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while( true ) {
          byte[] packet = wrappedInStream.readPacket();
          if( packet.length == 0 ) {
            return baos.toByteArray();
          }
          baos.write( packet );
        }
      }
      finally {
        IOUtils.close( wrappedInStream );
      }
    }

  }

  /**
   * Constructor. Sets listener for the given socket.
   *
   * @param socket Socket instance receiving and sending messages.
   */
  SocketConnection( Socket socket ) throws IOException {
    _socket = socket;
    // The receiver starts inside the constructor, so the connection reads from the socket as soon
    // as it exists.
    startReceiver( _socket );
  }

  /**
   * Constructor. Establishes the connection.
   */
  SocketConnection( String sHostName, int port ) throws IOException {
    // Connecting happens here; a failure to connect propagates as IOException.
    _socket = new Socket( sHostName, port );
    startReceiver( _socket );
  }

  /**
   * @see com.ellelia.xtest.communicator.api.IRemoteConnection#sendMessage(com.ellelia.xtest.communicator.api.IMessage)
   */
  @Override
  public void sendMessage( IMessage message )
    throws CommunicatorException {

    String sHeader = constructMessageXMLHeader();
    InputStream in = message.getInputStream();
    try {
      // Header and body go through one synchronized send so concurrent senders cannot interleave
      // their bytes.
      send( sHeader.getBytes( EncodingUtil.getNativeEncoding() ), in );
    }
    catch( IOException e ) {
      throw new CommunicatorException( e.getMessage(), e );
    } finally {
      // The message's stream is closed whether or not sending succeeded.
      IOUtils.close( in );
    }
  }

  protected void startReceiver( Socket socket ) throws IOException {
    _outStream = socket.getOutputStream();
    _streamReceiver = new StreamReceiverThread( socket.getInputStream(),
                                                socket.toString() );
    _streamReceiver.start();
  }

  private static String getXMLMagic() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + IStringConstants.LINE_SEPARATOR;
  }

  /**
   * The result is the XML declaration, a line separator, then an empty msgdesc element.
   */
  private static String constructMessageXMLHeader() {
    final StringBuilder sb = new StringBuilder();
    sb.append( getXMLMagic() );
    sb.append( startTag( ROOT_ELEMENT ) );
    sb.append( endTag( ROOT_ELEMENT ) );

    return sb.toString();
  }

  private synchronized void send( byte[] header, InputStream data ) throws IOException {
    send( header );
    sendStream( data );
  }

  private void send( byte[] aBytes ) throws IOException {
    // After close() clears the fields, this throws, and sendMessage turns it into a
    // CommunicatorException.
    if( !isConnected() ) {
      throw new IOException( "Error sending data because connection has been closed." ); //NON-NLS
    }
    WrappedOutStream wos = null;
    try {
      wos = new WrappedOutStream( _outStream );
      // An empty array skips the write, but the wrapper is still created and closed.
      if( aBytes.length > 0 ) {
        wos.write( aBytes, 0, aBytes.length );
      }
    } finally {
      IOUtils.close( wos );
    }
  }

  private void sendStream( InputStream is ) throws IOException {
    final byte[] buffer = new byte[ BUFFER_SIZE ];
    final WrappedOutStream wos = new WrappedOutStream( _outStream );
    int count = -1;
    final int length = buffer.length;
    try {
      while( true ) {
        count = is.read( buffer, 0, length );
        // read returns -1 at end of stream; any other count, even zero, is written as is.
        if( count == -1 ) {
          break;
        }
        // send packet
        wos.write( buffer, 0, count );
      }
    } finally {
      IOUtils.close( wos );
    }
  }

  private boolean isConnected() {
    // close() nulls _socket and _outStream, which makes this false afterwards.
    if( ( _socket == null ) || !_socket.isConnected() || ( _outStream == null ) ) {
      return false;
    }
    return true;
  }

  /**
   * Closes streams, sockets etc.
   *
   */
  @Override
  public void close() {
    // The receiver is stopped before the streams are shut down so it stops polling a stream that
    // is going away.
    if( _streamReceiver != null ) {
      _streamReceiver.stopWorking();
      if( _streamReceiver.isAlive() ) {
        try {
          // Waits at most DEFAULT_JOIN_TIMEOUT milliseconds, then interrupts the receiver if it is
          // still running.
          _streamReceiver.join( DEFAULT_JOIN_TIMEOUT );
          if( _streamReceiver.isAlive() ) {
            Logger.getLogger().warnTrace( "Join timeout exceeded, interrupting Thread." );
            // interrupt stream receiver
            _streamReceiver.interrupt();
          }

        }
        catch( InterruptedException ie ) {
          Logger.getLogger().error( ie );
        }
      }
    }

    if( _socket != null ) {
      try {
        // Output and input are shut down before closing; each failure is logged and closing
        // continues.
        _socket.shutdownOutput();
        _socket.shutdownInput();
      }
      catch( IOException ioe ) {
        Logger.getLogger().error( ioe );
      }
    }

    if( _outStream != null ) {
      try {
        _outStream.flush();
        _outStream.close();
      }
      catch( IOException ioe ) {
        Logger.getLogger().error( ioe );
      }
    }

    if( _socket != null ) {
      try {
        _socket.close();
      }
      catch( IOException ioe ) {
        Logger.getLogger().error( ioe );
      }
    }

    // Clearing the fields makes isConnected false and makes a repeated close skip the socket and
    // stream steps.
    _outStream = null;
    _socket = null;
  }

  /**
   * startTag("msgdesc") returns "<msgdesc>"; endTag gives the matching "</msgdesc>".
   */
  private static String startTag( String sTagName ) {
    final StringBuilder sb = new StringBuilder();
    sb.append( '<' );
    sb.append( sTagName );
    sb.append( '>' );
    return sb.toString();
  }

  private static String endTag( String sTagName ) {
    final StringBuilder sb = new StringBuilder();
    sb.append( "</" ); //NON-NLS
    sb.append( sTagName );
    sb.append( '>' );
    return sb.toString();
  }

  private static final String XML_MAGIC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private static final String ROOT_ELEMENT = "msgdesc"; //NON-NLS

  /**
   * Milliseconds that close() waits for the receiver thread to finish.
   */
  protected final static int DEFAULT_JOIN_TIMEOUT = 500;

}
