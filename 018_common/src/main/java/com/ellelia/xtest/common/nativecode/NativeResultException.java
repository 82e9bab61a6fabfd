package com.ellelia.xtest.common.nativecode;

/**
 * Exception wrapping an error result reported by native code.
 */
public class NativeResultException extends NativeCodeException
{
  /**
   * Creates a new NativeResultException object and sets it message.
   *  
   * @param message
   *         The message to set
   */
  public NativeResultException(String message) {
    // Only a message is passed; the cause is always null, since the error comes from a native
    // result code and not from a Java exception.
    super(message, null);
  }
  
  private static final long serialVersionUID = -7177448437295022331L;

}
