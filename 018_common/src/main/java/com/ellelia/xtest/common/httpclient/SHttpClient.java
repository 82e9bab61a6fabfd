package com.ellelia.xtest.common.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class SHttpClient {

  private SHttpClient(){}

  private static final XHttpClient CLIENT= new XHttpClient();

  /**
   * The timeouts are in milliseconds. The short timeout is used after a network failure, so later
   * calls fail fast and fall back to the cache.
   */
  private static final int UI_LONG_TIMEOUT= 5000;
  private static final int UI_SHORT_TIMEOUT= 100;
  
  private static final int CLI_TIMEOUT= 60000;
  
  private static int _longTimeout= UI_LONG_TIMEOUT;
  private static int _shortTimeout= UI_SHORT_TIMEOUT;

  static {
    // The client starts with the long timeout. CLI mode set later only takes effect on the next
    // success or failure that resets the timeouts.
    CLIENT.setTimeouts( _longTimeout );
  }

  public static InputStream openStream( URL url ) throws IOException {
    return openStream( url, false );
  }
  
  public static InputStream openStream( URL url, boolean useCacheFirst ) throws IOException {
    InputStream in = null;
    boolean bRemoteProtocol = XHttpClient.isRemoteProtocol(url);
    //--------------------------------------------------------------------
    // First attempt is, if requested, to try to load the specified URL.
    //--------------------------------------------------------------------
    if( !useCacheFirst ) {
      try {
        in = CLIENT.getInputStream(url, false);
        // The timeouts are adjusted only for remote protocols. Local URLs say nothing about
        // whether the network is reachable.
        if (bRemoteProtocol) {
          // Success means it is now cached and right now network seems fine.
          CLIENT.setTimeouts(_longTimeout);
        }
      }
      catch( IOException x ) {
        Logger.getLogger().debug( "Could not open (skipping cache) url: " + url ); //$NON-NLS-1$
        // Failure means network has become unreachable.
        if (bRemoteProtocol) {
          CLIENT.setTimeouts(_shortTimeout);
          // We only fail if we couldn't get it from cache.
        }
      }
    }

    //--------------------------------------------------------------------
    // Always try to load from cache if first attempt (if made) failed.
    //--------------------------------------------------------------------
    if( in == null ) {
      try {
        in = CLIENT.getInputStream(url, true);
      } catch (IOException x) {
        if (bRemoteProtocol) {
          CLIENT.setTimeouts(_shortTimeout);
        }
        throw x;  
      }
    }
    // This guards against the client returning null without throwing an exception.
    if (in == null) {
      throw new IOException("Could not open " + url);  
    }
    return in;
  }
  
  /**
   * Sets long and short timeout values for both connect and response to CLI mode
   */
  public static void setCliMode() {
    // Both values become 60000 ms, so a network failure no longer shortens the timeouts.
    _longTimeout = CLI_TIMEOUT;
    _shortTimeout = CLI_TIMEOUT; 
  }
  
  /**
   * Check if long and short timeout values are both set in CLI mode
   * @return TRUE if both timeout values are in CLI mode, FALSE otherwise
   */
  public static boolean isCliMode() {
    if (_longTimeout == CLI_TIMEOUT && _shortTimeout == CLI_TIMEOUT) {
      return true;
    }
    return false;
  }
}
