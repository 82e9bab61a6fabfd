/*
 * Grants and releases tokens for token-limited licenses by reading all stored tokens, changing the
 * list in memory and writing back the current user's file, all while holding the storage lock. A
 * request is granted when a live token equal to it exists, when the user already holds any live
 * token, or when fewer distinct users than the license maximum hold tokens for the same license
 * id. If the read fails, the current user's file is deleted and the request is granted. Licenses
 * that are not token-limited are granted without touching storage.
 */
package com.ellelia.xtest.lic.client.internal.validator.tokens;

import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides register / unregister tokens in storage.
 */
public class TokenManager {

  public TokenManager( TokenFilesStorage storage ) {
    _storage = storage;
  }
  
  /**
   * The lock covers the whole read-modify-write, so two processes cannot both read the old list
   * and overwrite each other's changes.
   */
  public boolean getToken( int machineId, Feature feature, DecodedPassword license ) {
    _storage.lock();
    try {
      return getTokenImpl( machineId, feature, license );
    } finally {
      _storage.releaseLock();
    }
  }
  
  private boolean getTokenImpl( int machineId, Feature feature, DecodedPassword license ) {
    if( !license.isTokenLimited() ) {
      return true;
    }
    
   int curUserId = ArchInfo.getUserId();
   String curUserName = getUserName();
   
   /*
    * 0. Remove expired tokens.
    * 1. Re-validate current request token
    * 2. Validate for floating - counting different users
    */
   boolean bTokensModified = false;
   boolean bTokenGranted = false;
   boolean bUserHasTokens = false;
 
   List<TokenInfo> outputTokens = new ArrayList<TokenInfo>( 10 );   
   TokenInfo curTokenInfo = createTokenInfo( machineId, feature, license );
   
   boolean bReadSuccess = false;
   try {
      Collection<TokenInfo> tokenInfos = _storage.getTokenInfos();
      for( TokenInfo tokenInfo : tokenInfos ) {
        // Dropping an expired token marks the list as changed. writeTokens keeps only the current
        // user's tokens, so expired tokens of other users stay on disk until one of their own
        // calls.
        if( expired( tokenInfo, license.getDuration() ) ) {
          bTokensModified = true;
          continue;
        }
        
        // An equal token, which ignores the timestamp, is refreshed to now and granted without
        // counting users.
        if( curTokenInfo.equals( tokenInfo ) ) {
          bTokensModified = true;
          bTokenGranted = true;
          tokenInfo._lTime = new Date().getTime();
        }
        
        // Any live token of this user counts, even one for another license id.
        if( curUserId == tokenInfo._userId && curUserName.equals( tokenInfo._sUserName ) ) {
          bUserHasTokens = true;
        }
        
        outputTokens.add( tokenInfo );
      }
      
      bReadSuccess = true;
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
   
   // A failed read removes only the current user's file and grants the request.
   if( !bReadSuccess ) {
     _storage.deleteTokens( curUserName );
     return true;
   }
  
   // For example, with a maximum of 3 and users A, B and C holding live tokens for this license
   // id, a new user D counts 3, which is not below 3, so D is denied. A, asking for another
   // feature, is granted because A already holds tokens.
   if( !bTokenGranted ) {
      if( bUserHasTokens ||  countTokenOwners( outputTokens, curTokenInfo._sLicenseId )
          < license.getMaxTokens() ) {
        outputTokens.add( curTokenInfo );
        bTokensModified = true;
        bTokenGranted = true;
      } 
    }
   
   // Storage is written only when a token expired, was refreshed or was added.
   if( bTokensModified ) {
      _storage.writeTokens( outputTokens, curUserName );
    }
   
   return bTokenGranted;
  }
  
  public boolean releaseToken( int machineId, Feature feature, DecodedPassword license ) {
    _storage.lock();
    try {
      return releaseTokenImpl( machineId, feature, license );
    } finally {
      _storage.releaseLock();
    }
  }
  
  /**
   * Removes the equal token and any expired ones, and always returns true, even when nothing
   * matched or the read failed.
   */
  private boolean releaseTokenImpl( int machineId, Feature feature, DecodedPassword license ) {
    if( !license.isTokenLimited() ) {
      return true;
    }
    
    boolean bReadSuccess = false;
    boolean bTokensModified = false;
    
    List<TokenInfo> outputTokens = new ArrayList<TokenInfo>( 10 );   
    TokenInfo curTokenInfo = createTokenInfo( machineId, feature, license );
    
    try {
      Collection<TokenInfo> tokenInfos = _storage.getTokenInfos();
      for( TokenInfo tokenInfo : tokenInfos ) {
        if( expired( tokenInfo, license.getDuration() ) ) {
          bTokensModified = true;
          continue;
        }
        
        if( curTokenInfo.equals( tokenInfo ) ) {
          bTokensModified = true;
          continue;
        }
        
        outputTokens.add( tokenInfo );
      }
      
      bReadSuccess = true;
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    
    String curUserName = getUserName();
    if( !bReadSuccess ) {
      _storage.deleteTokens( curUserName );
      return true;
    }
    
    if( bTokensModified ) {
      _storage.writeTokens( outputTokens, curUserName );
    }
    
    return true;
  }
  
  private static TokenInfo createTokenInfo( int machineId, Feature feature, DecodedPassword license ) {
    TokenInfo tokenInfo = new TokenInfo();
    
    tokenInfo._features = feature.getEncodedFeautre();
    tokenInfo._toolId = feature.getToolId();
    tokenInfo._major = feature.getMajor();
    tokenInfo._minor = feature.getMinor();
    tokenInfo._userId = ArchInfo.getUserId();
    tokenInfo._sUserName = getUserName();
    tokenInfo._sHostName = ArchInfo.getHostName();
    tokenInfo._machineId = machineId;
    tokenInfo._archId = ArchInfo.getArchId();
    tokenInfo._lTime = new Date().getTime();
    
    // The license id joins the maximum token count, the features and the generation date, so
    // tokens are counted together only under the same license.
    tokenInfo._sLicenseId = license.getMaxTokens() + "," + license.getFeatures() + "," + license.getGenDate();  
    return tokenInfo;
  }
  
  /**
   * duration is in seconds; for example, 600 expires a token whose time is more than 600,000 ms
   * old. A token exactly at the limit still counts as live.
   */
  private static boolean expired( TokenInfo tokenInfo, int duration ) {
    long current = new Date().getTime();
    
    if( tokenInfo._lTime + ( duration * 1000 ) < current ) {
      return true;
    }
    
    return false;
  }
  
  /**
   * The map serves as a set of user keys, so several tokens of one user count once.
   */
  private static int countTokenOwners( List<TokenInfo> tokenList, String sLicenseId ) {
    Map<String, Object> counter = new HashMap<String, Object>();
    String dummy = "";
    
    for( TokenInfo tokenInfo : tokenList ) {
      if( !tokenInfo._sLicenseId.equals( sLicenseId ) ) {
        continue;
      }
      
      String sUserKey = createUniqueUserKey( tokenInfo );
      
      counter.put( sUserKey, dummy );
    }
    
    return counter.size();
  }
  
  /**
   * The user id and name are joined without a separator; for example, id 12 and name "ab" give
   * "12ab".
   */
  private static String createUniqueUserKey( TokenInfo tokenInfo ) {
    return tokenInfo._userId + tokenInfo._sUserName;
  }
  
  private static String getUserName() {
    return ArchInfo.getUserName();
  }
  
  private TokenFilesStorage _storage = null;
}
