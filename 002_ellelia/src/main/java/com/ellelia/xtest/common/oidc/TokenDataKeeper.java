package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves OIDC token informations into oidc file on specified location.
 */
public class TokenDataKeeper
{
  private static final String OIDC_FILE = "oidc";

  /**
   * The file holds exactly two lines, the encrypted refresh token and its encrypted expiry time;
   * writing replaces any earlier content.
   */
  public static void saveTokenData( IParasoftServiceContext context, AccessTokenResponse tokenResponse )
  {
    if( context == null ) {
      return;
    }
    storeTokenData( getTokenDataFile( context ), tokenResponse );
  }

  /**
   * Writes the token data to the given file; a <code>null</code> file keeps nothing.
   */
  public static void storeTokenData( File file, AccessTokenResponse tokenResponse )
  {
    if( file == null ) {
      return;
    }
    List<String> tokenData = new ArrayList<String>();
    getDataFromTokenResponse( tokenResponse, tokenData );

    try {
      Logger.getLogger().debug( "Start saving OIDC token info to file" );
      FileUtil.writeFile( file, tokenData );
      Logger.getLogger().debug( "Saving OIDC token info to file is completed" );
    } catch( IOException e ) {
      Logger.getLogger().warn( "Problem with saving OIDC token info to file" );
    }
  }

  public static void getTokenData( IParasoftServiceContext context, AccessTokenData accessTokenData )
  {
    if( context == null ) {
      return;
    }
    loadTokenData( getTokenDataFile( context ), accessTokenData );
  }

  /**
   * Reads the token data of the given file into the access token data. A file with an expired
   * refresh token is deleted.
   * @return whether a valid refresh token was read
   */
  public static boolean loadTokenData( File file, AccessTokenData accessTokenData )
  {
    if( (file == null) || !file.isFile() ) {
      return false;
    }
    List<String> tokenData = new ArrayList<String>();
    try {
      Logger.getLogger().debug( "Start import OIDC token info from file" );
      FileUtil.readFile( file, tokenData );
      Logger.getLogger().debug( "Import OIDC token info from file is completed" );
    } catch( IOException e ) {
      Logger.getLogger().warn( "Problem with import OIDC token info to file" );
      return false;
    }
    // currently we support only 2 elements: refresh token and refresh token expire date
    if( tokenData.size() == 2 ) {
      // If decryption fails, values stay encrypted and the number parse below fails.
      decryptTokenData( tokenData );
      // check if refresh token is not expired
      boolean refreshTokenValid;
      try {
        refreshTokenValid = isRefreshTokenValid( tokenData.get( 1 ) );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "OIDC token data can not be read from file", e );
        refreshTokenValid = false;
      }
      if( !refreshTokenValid ) {
        // clear old data of expired refresh token
        deleteTokenDataFile( file );
        return false;
      }
      setTokenResponse( accessTokenData, tokenData );
      Logger.getLogger().debug( "Succesfully imported OIDC token data" );
      return true;
    } else {
      Logger.getLogger().warn( "OIDC data can not be imported, because wrong format of data in file" );
      return false;
    }
  }

  public static void clearTokenData( IParasoftServiceContext context )
  {
    if( context == null ) {
      return;
    }
    deleteTokenDataFile( getTokenDataFile( context ) );
  }

  private static void deleteTokenDataFile( File file )
  {
    if( file.exists() ) {
      // The result of delete is ignored; a file that cannot be deleted is tried again on the next
      // restore.
      file.delete();
      Logger.getLogger().debug( "OIDC token data file is deleted, because refresh token expired." );
    }
  }

  private static void decryptTokenData( List<String> tokenData )
  {
    try {
      tokenData.set( 0, CryptUtil.decryptPassword( tokenData.get( 0 ) ) ); // refresh token
      tokenData.set( 1, CryptUtil.decryptPassword( tokenData.get( 1 ) ) ); // refresh token expiry date
    } catch( UnsupportedEncodingException e ) {
      Logger.getLogger().warn( "OIDC token data decrypting failed\nRefresh Token expire date: " + tokenData.get( 1 ), e );
    }
  }

  private static boolean isRefreshTokenValid( String tokenExpireDate )
  {
    return AccessTokenResponse.isRefreshTokenValid( Long.parseLong( tokenExpireDate ) );
  }

  private static void getDataFromTokenResponse( AccessTokenResponse tokenResponse, List<String> tokenData )
  {
    String refreshToken = tokenResponse.getRefreshToken();
    // The expiry is stored as the decimal string of the long value so it can be parsed back with
    // Long.parseLong.
    String refreshTokenExpireDate = Long.toString( tokenResponse.getRefreshTokenExpireDate() );
    try {
      refreshToken = CryptUtil.encryptPassword( refreshToken );
      refreshTokenExpireDate = CryptUtil.encryptPassword( refreshTokenExpireDate );
    } catch( IllegalStateException e ) {
      Logger.getLogger().warn( "OIDC token data encrypting failed\nRefresh Token expire date: " + refreshTokenExpireDate, e );
      return;
    }
    tokenData.add( refreshToken );
    tokenData.add( refreshTokenExpireDate );
  }

  private static void setTokenResponse( AccessTokenData accessTokenData, List<String> tokenData )
  {
    AccessTokenResponse response = new AccessTokenResponse( tokenData.get( 0 ) ); // refresh token
    response.setComputedRefreshTokenExpireDate( Long.parseLong( tokenData.get( 1 ) ) ); // refresh token expiry date
    // The restored response holds only the refresh token; no access token exists until a refresh
    // succeeds.
    accessTokenData.importAccessTokenResponse( response );
  }

  private static File getTokenDataFile( IParasoftServiceContext context )
  {
    return new File( FileUtil.getLocalStorageDir( context ), OIDC_FILE );
  }
}
