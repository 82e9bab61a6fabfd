/*
 * Holds a message body as bytes, taken directly or encoded from a string with the native encoding,
 * and exposes it as that array or as a stream.
 */
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.communicator.api.IMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Provides default IMessage implementation.
 */
public class Message implements IMessage {
  
  private byte[] _aData = null;
  
  public Message(byte[] aData) {
    _aData = aData;
  }
  
  public Message(String data) {
    _aData = data.getBytes(EncodingUtil.getNativeEncoding());
  }
    
  /*
   * @see com.ellelia.xtest.communicator.api.IMessage#getData()
   */
  public byte[] getData() {
    return _aData;
  }

  /*
   * @see com.ellelia.xtest.communicator.api.IMessage#getInputStream()
   */
  public InputStream getInputStream() {
    // Each call yields a new stream that starts at the first byte.
    return new ByteArrayInputStream(_aData);
  }
}
