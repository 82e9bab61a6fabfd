/*
 * Reads and writes author and reassigner entries for violation messages in one properties store,
 * loaded on first use from a path in a share. Keys are a fixed prefix, a period and the normalized
 * message. Reads retry with the trailing period added or removed, so both forms of a message find
 * the same entry.
 */
package com.ellelia.xtest.authorship.internal.reassignments;

import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.share.api.IReadPropertiesShare;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;

import java.text.MessageFormat;
import java.util.Properties;

public class SharedAuthorInfo {

  private final IShare _share;
  private final String _sSharePath;
  /**
   * Loaded on first use by getStore and kept for the life of this object.
   */
  private Properties _store = null;

  private static final String MESSAGE_ID = "com.ellelia.eclipse.checker.message";
  private static final String REASSIGNER_ID = "com.ellelia.eclipse.checker.reassigner";

  public SharedAuthorInfo( IShare share, String sSharePath ) {
    _share = share;
    _sSharePath = sSharePath;
  }

  /**
   * @return {@code true} if this info is no longer valid.
   */
  public boolean isClosed() {
    return _share.isClosed();
  }

  public String getAuthor( String sMessage ) {
    // Example: "R1: Bad name." is looked up as it is, and if absent as "R1: Bad name"; a message
    // without a final period is retried with one added.
    String sAuthor = getAuthor0( sMessage );
    if( sAuthor == null ) {
      sAuthor = getAuthor0( togglePeriod( sMessage ) );
    }
    return sAuthor;
  }

  /**
   * Changes only the in-memory store, loading it first if needed; Properties rejects a null
   * author.
   */
  public void setAuthor( String sMessage, String sAuthor ) {
    String sKey = getMessageKey( sMessage );
    getStore().setProperty( sKey, sAuthor );
  }

  public String getReassigner( String sMessage ) {
    String sAuthor = getReassigner0( sMessage );
    if( sAuthor == null ) {
      sAuthor = getReassigner0( togglePeriod( sMessage ) );
    }
    return sAuthor;
  }

  public void setReassigner( String sMessage, String sUser ) {
    String sKey = getReassignerKey( sMessage );
    getStore().setProperty( sKey, sUser );
  }

  public synchronized void save() {
    Logger.getLogger().warn( "Storing reassignments is not supported by this service" );
  }

  @Override
  public String toString() {
    return MessageFormat.format( "SharedAuthorInfo(path={0})", _sSharePath );
  }

  /**
   * Equality and hash use only the share path, so infos for the same path in different shares are
   * equal.
   */
  @Override
  public int hashCode() {
    return _sSharePath.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof SharedAuthorInfo) ) {
      return false;
    }
    SharedAuthorInfo other = (SharedAuthorInfo)obj;
    return _sSharePath.equals( other._sSharePath );
  }

  /**
   * Example: "R1: x" becomes the message prefix, a period, then "R1: x" after its line separators
   * are fixed.
   */
  public static String getMessageKey( String sMessage ) {
    sMessage = normalizeString( sMessage );
    return MESSAGE_ID + '.' + sMessage;
  }

  public static String getReassignerKey( String sMessage ) {
    sMessage = normalizeString( sMessage );
    return REASSIGNER_ID + '.' + sMessage;
  }

  private static String togglePeriod( String sMessage ) {
    if( sMessage.endsWith( "." ) ) { //$NON-NLS-1$
      return UString.chop( sMessage );
    }
    else {
      return sMessage + '.';
    }
  }

  private String getAuthor0( String sMessage ) {
    String sKey = getMessageKey( sMessage );
    return getStore().getProperty( sKey );
  }

  private String getReassigner0( String sMessage ) {
    String sKey = getReassignerKey( sMessage );
    return getStore().getProperty( sKey );
  }

  /**
   * Loaded once. If the share can't read properties, returns none, or fails (logged as an error),
   * an empty store is used, and because that store is non-null the load is not retried.
   */
  private synchronized Properties getStore() {
    if( _store == null ) {
      if( _share instanceof IReadPropertiesShare ) {
        try {
          _store = ((IReadPropertiesShare)_share).getProperties( _sSharePath );
        }
        catch( ShareAccessException exc ) {
          Logger.getLogger().error( exc );
        }
      }
      if( _store == null ) {
        _store = new Properties();
      }
    }
    return _store;
  }

  /**
   * Applied to every key, so reading and writing the same message build the same key.
   */
  private static String normalizeString( String sMessageToNormalize ) {
    return StringUtil.fixLineSeparators( sMessageToNormalize, false );
  }

}
