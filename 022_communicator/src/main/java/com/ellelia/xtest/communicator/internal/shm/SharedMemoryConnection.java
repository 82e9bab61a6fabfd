/*
 * Joins two named shared-memory channels or creates them with a given buffer size, and starts a
 * polling thread at construction. The thread idles until a message handler is registered, then
 * reads with a short timeout and hands each non-empty body, encoded back to bytes, to the
 * handlers. Outgoing messages are read from their stream in chunks and sent as packets, with the
 * final one flagged. close stops and joins the thread before the channels are destroyed.
 */
package com.ellelia.xtest.communicator.internal.shm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.communicator.Logger;
import com.ellelia.xtest.communicator.Message;
import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.internal.AbstractConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a connection to the Shared Memory server.
 */
class SharedMemoryConnection extends AbstractConnection {
  
  /**
   * Packet size: a message longer than this is split into several packets.
   */
  private static final int BUFFER_SIZE = 64000;
  
  /**
   * Two buffers alternate, so a full packet can still point at one buffer while the next chunk is
   * read into the other.
   */
  private byte[] _aBuffer1 = new byte[BUFFER_SIZE];
  private byte[] _aBuffer2 = new byte[BUFFER_SIZE];
  
  private SharedMemoryCommunicator _communicator = null;
  private final MessageListenerThread _messageListenerThread = new MessageListenerThread();
  /**
   * Read timeout passed to waitForMessage on each poll.
   */
  private static final int WAIT_MESSAGE_TIMEOUT = 10;

  SharedMemoryConnection(String sInputChannelName, String sOutputChannelName) {
    // ITS SERVER IS THE CLIENT
    _communicator = new SharedMemoryCommunicator(sInputChannelName, sOutputChannelName);
    
    // The thread runs from here on but reads nothing until a handler is added.
    _messageListenerThread.start();
  }
  
  SharedMemoryConnection(String sInputChannelName, String sOutputChannelName, int channelSize) {
    // ITS SERVER IS THE SERVER
    _communicator = new SharedMemoryCommunicator(channelSize, channelSize, sInputChannelName, sOutputChannelName);
    
    _messageListenerThread.start();
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.IRemoteConnection#close()
   */
  @Override
  public void close() {
    // stop waiting for messages
    _messageListenerThread.stopRunning();
    
    try {
      _messageListenerThread.join();
    } catch(InterruptedException e) {
      // log it and go on
      Logger.getLogger().error(e);
    }
    
    // Channels are destroyed only after the thread has ended, so no read is in progress on them.
    _communicator.cleanUp();
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.IRemoteConnection#sendMessage(com.ellelia.xtest.communicator.api.IMessage)
   */
  @Override
  public synchronized void sendMessage(IMessage message) throws CommunicatorException {
    try {
      InputStream is = message.getInputStream();
      // For a 130000-byte message this yields packets of 64000, 64000 and 2000 bytes, with only
      // the last flagged; exactly 64000 bytes gives one flagged packet.
      int bytesRead = is.read(_aBuffer1, 0, BUFFER_SIZE);
      
      if(bytesRead > 0) {
        while(bytesRead > 0) {
          byte[] aPacket = null;
          
          // A full chunk is sent as the buffer itself, while a shorter chunk is copied to an array
          // of its exact length.
          if(bytesRead == BUFFER_SIZE) {
            aPacket = _aBuffer1;
          } else {
            aPacket = new byte[bytesRead];
            System.arraycopy(_aBuffer1, 0, aPacket, 0, bytesRead);
          }
          
          bytesRead = is.read(_aBuffer2, 0, BUFFER_SIZE);
          
          // After the swap, _aBuffer1 holds the chunk just read for the next pass.
          byte [] aTmp = _aBuffer1;
          _aBuffer1 = _aBuffer2;
          _aBuffer2 = aTmp;
          
          // End of stream on the following read marks this packet as the last.
          boolean bIsLast = bytesRead<=0;
          sendRequest(new ShmMessage(aPacket, bIsLast));
        }
      } else {
        // An empty message still sends one empty packet flagged as last.
        sendRequest(new ShmMessage(new String(), true));
      }
    } catch(IOException e) {
      throw new CommunicatorException("cannot send data because of a failed stream reading operation", e);
    }
  }

  /**
   * Polls the communicator for incoming messages and passes them to the message handlers.
   */
  private final class MessageListenerThread extends Thread { 
    
    // this field is true only when the stream is being destroyed
    private boolean _bStop = false;
    
    public void run() {
      try {
        while(!_bStop) {
          
          try {
            // permit other threads to run
            Thread.sleep(1);
          } catch(InterruptedException ie) {
            // log it and go on
            Logger.getLogger().error(ie);
          }
          
          // _bPause stays true until addMessageHandler runs, so no message is taken off the
          // channel before a handler exists.
          if(_bPause) {
            // no message handler registered yet
            continue;
          }
          
        
          try {
            ShmMessage message = _communicator.waitForMessage(WAIT_MESSAGE_TIMEOUT);
            
            // Missing or empty bodies are dropped rather than delivered.
            if(message != null && message.getBody() != null && message.getBody().length() != 0) {
              Message msg = new Message(message.getBody().getBytes(EncodingUtil.getNativeEncoding()));
              
              notifyMessageHandlers(msg);
            }
          } catch (CommunicatorIOException e) {
            Logger.getLogger().error(e);
          }

        }// end while(!_bStop)
      } catch(Throwable t) {
        // log it and end the thread
        Logger.getLogger().error(t);
      }
    } // end run()
    
    public void stopRunning() {
      // Ends the loop at its next flag check; close then joins the thread.
      _bStop = true;
    }
    
  } // end class MessageListenerThread
  
  protected void sendRequest(ShmMessage message) throws CommunicatorException {
    try {
      // Holds the connection lock so packets of concurrent sends do not interleave; the lock is
      // reentrant when called from sendMessage.
      synchronized (this) {
        _communicator.sendMessage(message);
      }
    } catch (CommunicatorIOException e) {
      throw new CommunicatorException("error while sending a message", e);
    } 
  }
  
}
