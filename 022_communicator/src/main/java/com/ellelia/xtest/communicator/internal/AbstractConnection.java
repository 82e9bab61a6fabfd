package com.ellelia.xtest.communicator.internal;

import com.ellelia.xtest.communicator.Logger;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.api.IMessageHandler;
import com.ellelia.xtest.communicator.api.IRemoteConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main responsibility of <code>AbstractConnection</code> is to define
 * generic implementation of some <code>IRemoteConnection</code> methods.
 */
public abstract class AbstractConnection implements IRemoteConnection {
  
  private final List<IMessageHandler> _listener = new CopyOnWriteArrayList<IMessageHandler>();
  /**
   * The flag starts true so the listener thread skips polling until the first handler is
   * registered.
   */
  protected volatile boolean          _bPause   = true;

  /**
   * Constructs an empty <code>AbstractConnection</code> object.
   */
  protected AbstractConnection() {
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.IRemoteConnection#addMessageHandler()
   */
  public void addMessageHandler(final IMessageHandler listener) {
    _listener.add(listener);
    // Adding any handler unpauses reading, and nothing here sets the flag back to true.
    _bPause = false;
  }
  
  /**
   * Notifies all the message handlers about the message.
   * @param message
   */
  protected void notifyMessageHandlers(final IMessage message) {
    // The copy-on-write list lets handlers be added while a notification is in progress.
    for (IMessageHandler handler : _listener) {
      try {
        handler.messageReceived(message);
      } catch (Throwable thr) {
        Logger.getLogger().error(thr);
      }
    }
  }
}
