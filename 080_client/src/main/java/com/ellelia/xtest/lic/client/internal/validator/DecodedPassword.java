/*
 * Decodes a password byte array into thirteen big-endian int fields followed by a twelve-byte
 * hash. All of them are read once, in the constructor, and are then exposed through getters and a
 * multi-line toString dump. Input of any length is reduced to its last 64 bytes, with zero padding
 * in front when it is shorter, so the fixed layout always fits.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DecodedPassword {

  /**
   * Each int field starts at _UNKNOWN (-1), but the constructor overwrites all of them, so -1 is
   * seen afterwards only if those bytes decode to it.
   */
  private int           _licenseFlag = _UNKNOWN;

  private int           _archId      = _UNKNOWN;

  private int           _machineId   = _UNKNOWN;

  private int           _beginDate   = _UNKNOWN;

  private int           _endDate     = _UNKNOWN;

  private int           _password1   = _UNKNOWN;

  private int           _password2   = _UNKNOWN;

  private int           _maxTokens   = _UNKNOWN;

  private int           _duration    = _UNKNOWN;

  private int           _magic       = _UNKNOWN;

  private int           _customerYP  = _UNKNOWN;

  private int           _genUID      = _UNKNOWN;

  private int           _genDate     = _UNKNOWN;

  private byte[]        _aHashCode   = null;

  /**
   * Thirteen ints of four bytes take 52 bytes, which leaves exactly 12 bytes for the hash read at
   * the end.
   */
  private final static int _SIZE    = 64;
  private final static int _UNKNOWN = -1;

  public DecodedPassword( byte[] aPasswordBytes ) throws IOException {
    // short input is left-padded with zeros up to _SIZE bytes
    if( aPasswordBytes.length < _SIZE ) {
      byte aBuffer[] = new byte[_SIZE];
      System.arraycopy( aPasswordBytes, 0, aBuffer, _SIZE - aPasswordBytes.length, aPasswordBytes.length );
      aPasswordBytes = aBuffer;
    }

    ByteArrayInputStream   byteIn = null;
    final int    iOffset; 

    // only the last _SIZE bytes are decoded
    iOffset = aPasswordBytes.length - _SIZE;

    // The length argument is larger than what remains past the offset, but ByteArrayInputStream
    // caps its end at the array length, so the stream covers exactly the last 64 bytes.
    byteIn = new ByteArrayInputStream( aPasswordBytes, iOffset, aPasswordBytes.length );
    DataInputStream dataIn = new DataInputStream( byteIn );

    // DataInputStream reads each int as four bytes, high byte first, and the order of these reads
    // fixes the field layout.
    _licenseFlag = dataIn.readInt();
    _archId      = dataIn.readInt();
    _machineId   = dataIn.readInt();
    _beginDate   = dataIn.readInt();
    _endDate     = dataIn.readInt();
    _password1   = dataIn.readInt();
    _password2   = dataIn.readInt();
    _maxTokens   = dataIn.readInt();
    _duration    = dataIn.readInt();
    _magic       = dataIn.readInt();
    _customerYP  = dataIn.readInt();
    _genUID      = dataIn.readInt();
    _genDate     = dataIn.readInt();

    // Read after the ints, these are bytes 52..63 of the decoded window.
    _aHashCode = new byte[12];
    dataIn.read( _aHashCode, 0, _aHashCode.length );

  }

  public int getLicenseFlag() {
    return _licenseFlag;
  }

  public int getArchId() {
    return _archId;
  }

  public int getMachineId() {
    return _machineId;
  }

  public int getBeginDate() {
    return _beginDate;
  }

  public int getEndDate() {
    return _endDate;
  }

  public int getPassword() {
    return _password1;
  }

  public int getMaxTokens() {
    return _maxTokens;
  }

  public int getDuration() {
    return _duration;
  }

  /**
   * Returns the second password word; no separate features value is decoded.
   */
  public int getFeatures() {
    return _password2;
  }

  public int getGenDate() {
    return _genDate;
  }

  /**
   * Returns the internal array itself, so changes made by the caller show up in this object.
   */
  public byte[] getHashCode() {
    return _aHashCode;
  }

  /**
   * Zero or negative counts, such as a decoded 0 or -1, mean no token limit.
   */
  public boolean isTokenLimited() {
    if( _maxTokens > 0 ) {
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    // Each entry starts with a line separator, so the text begins with a newline and has no
    // trailing one.
    final String ls = System.getProperty( "line.separator" ); //$NON-NLS-1$
    StringBuffer buffer = new StringBuffer( 512 );
    buffer.append( ls ).append( "License flag: " ).append( _licenseFlag ); //$NON-NLS-1$
    buffer.append( ls ).append( "Arch id:      " ).append( _archId ); //$NON-NLS-1$
    buffer.append( ls ).append( "Machine id:   " ).append( _machineId ); //$NON-NLS-1$
    buffer.append( ls ).append( "Begin date:   " ).append( _beginDate ); //$NON-NLS-1$
    buffer.append( ls ).append( "End date:     " ).append( _endDate ); //$NON-NLS-1$
    buffer.append( ls ).append( "Password 1:   " ).append( _password1 ); //$NON-NLS-1$
    buffer.append( ls ).append( "Password 2:   " ).append( _password2 ); //$NON-NLS-1$
    buffer.append( ls ).append( "Max tokens:   " ).append( _maxTokens ); //$NON-NLS-1$
    buffer.append( ls ).append( "Duration:     " ).append( _duration ); //$NON-NLS-1$
    buffer.append( ls ).append( "Magic number: " ).append( _magic ); //$NON-NLS-1$
    buffer.append( ls ).append( "Customer yp:  " ).append( _customerYP ); //$NON-NLS-1$
    buffer.append( ls ).append( "Gen uid:      " ).append( _genUID ); //$NON-NLS-1$
    buffer.append( ls ).append( "Gen date:     " ).append( _genDate ); //$NON-NLS-1$
    return buffer.toString();
  }

}
