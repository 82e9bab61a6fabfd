package com.ellelia.xtest.common;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Socket helpers.
 */
public final class USocket {

  private static final int MAX_PORT = 65535;

  private USocket() {
    // static helpers only
  }

  /**
   * @return the first port from the given one up that a server socket can be bound to, or -1 if
   * there is none
   */
  public static int findFreeServerSocketPort(int startPort) {
    // Ports are tried upward one by one; a start above 65535 gives -1 at once.
    for (int port = startPort; port <= MAX_PORT; port++) {
      // The port is only probed: the socket is closed on return, so the caller binds the port
      // anew.
      try (ServerSocket socket = new ServerSocket(port)) {
        socket.setReuseAddress(true);
        return port;
      } catch (IOException e) {
        // port in use, try the next one
      }
    }
    return -1;
  }
}
