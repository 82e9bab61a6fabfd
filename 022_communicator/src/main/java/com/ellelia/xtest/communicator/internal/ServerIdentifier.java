package com.ellelia.xtest.communicator.internal;

import com.ellelia.xtest.communicator.api.IServerIdentifier;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a server identifier implementation to be used in server listeners.
 */
public class ServerIdentifier implements IServerIdentifier {

  private final int _serverId;
  /**
   * The counter is shared by all instances, so each identifier in this class loader gets a
   * distinct id starting at 1.
   */
  private static final AtomicInteger _ID_GENERATOR = new AtomicInteger(0);
  
  /**
   * Constructs the <code>ServerIdentifier</code> with an auto-generated unique serverId.
   */
  public ServerIdentifier() {
    _serverId = _ID_GENERATOR.incrementAndGet();
  }
  
  /*
   * @see com.ellelia.xtest.communicator.api.IServerIdentifier#getServerId()
   */
  public int getServerId() {
    return _serverId;
  }

}
