package com.ellelia.xtest.common.oidc;

/**
 * Keeps a token alive: a background thread refreshes it shortly before the refresh token expires
 * (see {@link AccessTokenResponse#getTimeWhenUpdateToken()}). When a refresh fails the thread
 * ends and {@link #onTokenExpired()} is called.
 */
public class TokenRefresher {

  private final AbstractAccessTokenProducer _producer;
  private final AccessTokenResponse _response;
  private Thread _thread = null;
  private volatile boolean _bStopped = false;

  public TokenRefresher( AbstractAccessTokenProducer producer, AccessTokenResponse response ) {
    _producer = producer;
    _response = response;
  }

  /**
   * Starts refreshing in the background.
   */
  public synchronized void start() {
    // A second start while a thread exists does nothing.
    if( _thread != null ) {
      return;
    }
    _bStopped = false;
    _thread = new Thread( this::run, "OIDC token refresher" );
    // Daemon, so the refresher never keeps the JVM alive.
    _thread.setDaemon( true );
    _thread.start();
  }

  /**
   * Stops refreshing.
   */
  public synchronized void stop() {
    // The flag is set before the interrupt, so the loop sees it whether it is sleeping or
    // refreshing.
    _bStopped = true;
    if( _thread != null ) {
      _thread.interrupt();
      _thread = null;
    }
  }

  /**
   * Called when the token can no longer be refreshed.
   */
  protected void onTokenExpired() {
    Logger.getLogger().info( "OIDC token cannot be refreshed any more." );
  }

  private void run() {
    while( !_bStopped ) {
      try {
        // The delay is read again on every round and is at least 1 s; 0 or a negative value waits
        // 1 s.
        Thread.sleep( Math.max( _response.getTimeWhenUpdateToken(), 1 ) * 1000 );
      } catch( InterruptedException e ) {
        return;
      }
      // Checked again in case stop() came just as the sleep ended.
      if( _bStopped ) {
        return;
      }
      try {
        _producer.refreshToken( _response );
      } catch( OidcException e ) {
        Logger.getLogger().debug( "Unable to refresh token: " + e.getMessage() );
        // A failure caused by stopping does not count as expiry.
        if( !_bStopped ) {
          onTokenExpired();
        }
        return;
      }
    }
  }
}
