package com.ellelia.xtest.lic.client.internal.validator;

import com.ellelia.xtest.common.encoding.EncodingUtil;

/**
* Public key data for a specific tool version.
*/
public class ToolKey
{

  /**
   * Parasoft ID
   */
  private int _toolId = 0;
  /**
   * Tool Major ID
   */
  private int _major = 0;
  /**
   * Tool Minor ID
   */
  private int _minor = 0;
  /**
   * Public Key
   */
  private byte[] _aPublicKey = null;


  /**
   * The key string is stored as bytes in the platform native encoding, and getPublicKey returns
   * that same array.
   */
  public ToolKey( int toolId, int major, int minor, String sPublicKey )
  {
    _toolId = toolId;
    _major = major;
    _minor = minor;
    _aPublicKey = sPublicKey.getBytes( EncodingUtil.getNativeEncoding() );
  }

  /**
   * @return Parasoft ID
   */
  public int getToolId()
  {
    return _toolId;
  }

  /**
   * @return Public Key
   */
  public byte[] getPublicKey()
  {
    // Returns the stored array itself, so changes made by a caller are seen by this object.
    return _aPublicKey;
  }

  /**
   * @return Tool Major ID
   */
  public int getMajor()
  {
    return _major;
  }

  /**
   * @return Tool Minor ID
   */
  public int getMinor()
  {
    return _minor;
  }
}
