package com.ellelia.xtest.common.oidc;

/**
 * Represents Access Token data issued by OIDC Identity Providers.
 */
public final class AccessTokenResponse
{
  private String _accessToken;
  private String _refreshToken;
  private long _refreshTokenExpireDate;
  private long _accessTokenExpireDate;
  /**
   * Lifetime of the refresh token in seconds.
   */
  private long _timeOfLifeRefreshToken;
  private String _idToken;

  AccessTokenResponse( String refreshToken )
  {
    // Only the refresh token is known here; the zero lifetimes make the access token already
    // expired, so a new one must be obtained before use.
    this( "", refreshToken, 0, 0, "" );
  }

  public AccessTokenResponse( String accessToken,
                              String refreshToken,
                              long timeOfLifeAccessToken,
                              long timeOfLifeRefreshToken,
                              String idToken )
  {
    _accessToken = accessToken;
    _refreshToken = refreshToken;
    _idToken = idToken;
    _timeOfLifeRefreshToken = timeOfLifeRefreshToken;
    // Expiry dates are absolute epoch milliseconds taken at construction time, so lifetimes count
    // from when this object is built, not from when the server issued the tokens.
    _accessTokenExpireDate = createExpireDateMillis( timeOfLifeAccessToken );
    _refreshTokenExpireDate = createExpireDateMillis( timeOfLifeRefreshToken );
  }

  /**
   * Returns the access token.
   */
  public String getAccessToken()
  {
    return _accessToken;
  }

  /**
   * Returns the refresh token.
   */
  public String getRefreshToken()
  {
    return _refreshToken;
  }

  /**
   * Returns true when access token can be used.
   * Otherwise false is returned.
   */
  public boolean isAccessTokenValid()
  {
    if( _accessTokenExpireDate > System.currentTimeMillis() ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true when refresh token can be used to obtain new access token.
   * Otherwise false is returned.
   */
  public boolean isRefreshTokenValid()
  {
    return isRefreshTokenValid( _refreshTokenExpireDate );
  }

  static boolean isRefreshTokenValid( long refreshTokenExpireDate )
  {

    if( refreshTokenExpireDate > System.currentTimeMillis() ) {
      return true;
    } else {
      return false;
    }
  }

  private long createExpireDateMillis( long timeOfLife )
  {
    // Lifetime is in seconds; for example 300 seconds gives now plus 300000 milliseconds.
    return System.currentTimeMillis() + timeOfLife * 1000;
  }

  public void setAccessToken( String accessToken )
  {
    _accessToken = accessToken;
  }

  public void setRefreshToken( String refreshToken )
  {
    _refreshToken = refreshToken;
  }

  public void setAccessTokenExpireDate( long accessTokenExpireDate )
  {
    _accessTokenExpireDate = createExpireDateMillis( accessTokenExpireDate );
  }

  public void setRefreshTokenExpireDate( long refreshTokenExpireDate )
  {
    // Keeps the lifetime in step with the expiry date so getTimeWhenUpdateToken uses the new
    // value.
    _timeOfLifeRefreshToken = refreshTokenExpireDate;
    _refreshTokenExpireDate = createExpireDateMillis( refreshTokenExpireDate );
  }

  /**
   * Takes an absolute epoch-millisecond date and leaves the stored lifetime unchanged.
   */
  void setComputedRefreshTokenExpireDate( long refreshTokenExpireDate )
  {
    _refreshTokenExpireDate = refreshTokenExpireDate;
  }

  long getRefreshTokenExpireDate()
  {
    return _refreshTokenExpireDate;
  }

  /**
   * Returns time when updating refresh token should be started.
   */
  public long getTimeWhenUpdateToken()
  {
    // Result is in seconds. For example 120 gives 90, 40 gives 30, and 600 gives 540. A lifetime
    // of 30 or less still gives 30, which is at or after expiry.
    if( _timeOfLifeRefreshToken < 5 * 60 ) {
      //if lifetime is less than 5 minutes start updating token 30 seconds before refresh token expire
      return Math.max( _timeOfLifeRefreshToken - 30, 30 );
    }
    return _timeOfLifeRefreshToken - 60;
  }

  public String getIdToken()
  {
    return _idToken;
  }

  public void setIdToken( String idToken )
  {
    _idToken = idToken;
  }
}
