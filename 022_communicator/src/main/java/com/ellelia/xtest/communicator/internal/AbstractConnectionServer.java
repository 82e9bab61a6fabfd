package com.ellelia.xtest.communicator.internal;

import com.ellelia.xtest.communicator.Logger;
import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IConnectionServer;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.api.IMessageHandler;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.IRequestHandler;
import com.ellelia.xtest.communicator.api.IServerIdentifier;
import com.ellelia.xtest.communicator.api.IServerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Defines the <code>AbstractConnectionServer</code> object, which is able to
 * manage listeners of the {@link IConnectionServer} objects and process client
 * requests.
 */
public abstract class AbstractConnectionServer implements IConnectionServer {

  private final IServerIdentifier _identifier;
  private IRequestHandler _requestHandler;
  private final List<IServerListener> _serverListeners = new CopyOnWriteArrayList<IServerListener>();

  /**
   * Constructs an <code>AbstractConnectionServer</code> object.
   */
  protected AbstractConnectionServer(final IServerIdentifier identifier) {
    _identifier = identifier;
  }

  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#getIdentifier()
   */
  public IServerIdentifier getIdentifier() {
    return _identifier;
  }

  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#addServerListener(com.ellelia.xtest.communicator.api.IServerListener)
   */
  public void addServerListener(final IServerListener listener) {
    _serverListeners.add(listener);
  }

  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#removeServerListener(com.ellelia.xtest.communicator.api.IServerListener)
   */
  public void removeServerListener(final IServerListener listener) {
    _serverListeners.remove(listener);
  }

  /*
   * @see com.ellelia.xtest.communicator.api.IConnectionServer#setRequestHandler(com.ellelia.xtest.communicator.api.IRequestHandler)
   */
  public void setRequestHandler(final IRequestHandler requestHandler) {
    _requestHandler = requestHandler;
  }

  /**
   * Notifies all listeners that a new client is connected.
   * 
   * @param remoteConnection The client connection 
   */
  protected void notifyNewClientConnected(final IRemoteConnection remoteConnection) {
    for (IServerListener listener : _serverListeners) {
      // A failing listener is logged as a warning and the remaining listeners are still notified.
      try {
        listener.newClientConnected(remoteConnection);
      } catch (Throwable thr) {
        Logger.getLogger().warn(thr);
      }
    }

    // Register listener on the remote connection to handle client requests
    remoteConnection.addMessageHandler(new IMessageHandler() {

      public void messageReceived(final IMessage message) {
        // The handler field is read when each message arrives, so a handler set after the client
        // connects still takes effect. Without a handler, incoming messages are dropped.
        if (_requestHandler != null) {
          // Handle the request with the request handler registered on this server
          IMessage response = _requestHandler.handleRequest(message);
          // A null response means nothing is sent back to the client.
          if (response != null) {
            try {
              remoteConnection.sendMessage(response);
            } catch (CommunicatorException ce) {
              // Log the warning but don't interrupt the server thread
              Logger.getLogger().warn(ce);
            }
          }
        }

      }

    });
  }

}
