/*
 * Holds one checked-out token: feature, tool, version, user, host, machine, architecture, checkout
 * time and license id. TokenReader and TokenWriter call readObject and writeObject directly. These
 * methods store the fields in one fixed binary order of ints, a long and length-prefixed byte
 * strings in the native encoding. Equality ignores the checkout time, so a stored token with an
 * older timestamp still matches a freshly built request.
 */
package com.ellelia.xtest.lic.client.internal.validator.tokens;

import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents one checked out token. Helper class for storage and comparing object.
 */
public final class TokenInfo implements Serializable {

  /**
   * Constructor.
   */
  public TokenInfo() {}
  
  /**
   * The field order must match writeObject exactly; changing one method without the other makes
   * every existing token file unreadable. An EOFException in the middle of a record reaches
   * TokenReader, which treats it as the end of the file.
   */
  void readObject( ObjectInputStream aStream ) throws IOException {
    _features = aStream.readInt();
    _toolId = aStream.readInt();
    _major = aStream.readInt();
    _minor = aStream.readInt();
    _userId = aStream.readInt();
    _sUserName = readStringFromByteArray( aStream );
    _sHostName = readStringFromByteArray( aStream );
    _machineId = aStream.readInt();
    _archId = aStream.readInt();
    _lTime = aStream.readLong();
    _sLicenseId = readStringFromByteArray( aStream );
  }

  void writeObject( ObjectOutputStream aStream ) throws IOException {
    aStream.writeInt( _features );
    aStream.writeInt( _toolId );
    aStream.writeInt( _major );
    aStream.writeInt( _minor );
    aStream.writeInt( _userId );
    writeStringAsByteArray( aStream, _sUserName );
    writeStringAsByteArray( aStream, _sHostName );
    aStream.writeInt( _machineId );
    aStream.writeInt( _archId );
    aStream.writeLong( _lTime );
    writeStringAsByteArray( aStream, _sLicenseId );
  }
  
  /**
   * A stored length above 2048 is rejected as corruption before any buffer is allocated.
   */
  private static String readStringFromByteArray( ObjectInputStream aStream ) throws IOException {
    final int count = aStream.readInt();

    if( count > _MAX_TOKEN_LOG_STRING_LENGTH ) {
      throw new IOException( "Token log corrupted, requested string length: " + count );
    }

    final byte[] aBuffer = new byte[ count ]; 

    aStream.readFully( aBuffer, 0, count );
    return new String( aBuffer, EncodingUtil.getNativeEncoding() );
  }
  
  /**
   * Strings longer than 2048 encoded bytes are cut to their first 2048 bytes. For example, a
   * 3000-byte name stores length 2048, which keeps the reader's limit from tripping. A cut value
   * no longer equals the original string after it is read back.
   */
  private static void writeStringAsByteArray( ObjectOutputStream aStream, String sData ) throws IOException {
    byte[] aData = sData.getBytes( EncodingUtil.getNativeEncoding() );
    int iLength = aData.length;
    
    if( iLength > _MAX_TOKEN_LOG_STRING_LENGTH ) {
      iLength = _MAX_TOKEN_LOG_STRING_LENGTH;
    }
    
    aStream.writeInt( iLength );
    aStream.write( aData, 0, iLength );
  }
  
  /**
   * Every field except _lTime is compared, so a refreshed or older copy of the same token still
   * counts as equal.
   */
  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof TokenInfo ) ) {
      return false;
    }
    
    TokenInfo info = (TokenInfo) obj;
    
    if( info._features != _features 
        || info._toolId != _toolId
        || info._major != _major
        || info._minor != _minor
        || info._userId != _userId
        || !info._sUserName.equals( _sUserName )
        || !info._sHostName.equals( _sHostName )
        || info._machineId != _machineId
        || info._archId != _archId
        || !info._sLicenseId.equals( _sLicenseId ) ) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Leaves out _toolId and _lTime. It stays consistent with equals, because objects that equals
   * accepts share every field used here.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + _features;
    result = prime * result + _major;
    result = prime * result + _minor;
    result = prime * result + _userId;
    result = prime * result + _sUserName.hashCode();
    result = prime * result + _sHostName.hashCode();
    result = prime * result + _machineId;
    result = prime * result + _archId;
    result = prime * result + _sLicenseId.hashCode();
    return result;
  }

  /**
   * Features for which token was granted.
   */
  public int _features = 0;
  /**
   * Tool id (product Id).
   */
  public int _toolId = 0;
  /**
   * Product release major version.
   */
  public int _major = 0;
  /**
   * Product release minor version.
   */
  public int _minor = 0;

  /**
   * user id
   */
  public int _userId = 0;
  /**
   * login name
   */
  public String _sUserName = null;
  /**
   * hostname
   */
  public String _sHostName = null;
  /**
   * Machine identification number
   */
  public int _machineId = 0;
  /**
   * architecture Id
   */
  public int _archId = 0;

  /**
   * Time when token was checked out, as in java.util.Date.getTime().
   */
  public long _lTime = 0;

  /**
   * Unique license id.
   */
  public String _sLicenseId = null;
  
  private static final long serialVersionUID = 2L;
  
  /**
   * This limit applies to both reading and writing strings, measured in encoded bytes rather than
   * characters.
   */
  private static final int _MAX_TOKEN_LOG_STRING_LENGTH = 0x0800; // 2 kilobytes should be more than enough.
}
