package com.ellelia.xtest.common.json;

/**
 * Thrown when a JSON text cannot be parsed or a value is missing or of another type.
 */
public class JSONException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public JSONException(String sMessage) {
    super(sMessage);
  }

  public JSONException(Throwable cause) {
    // cause must not be null; its message becomes this exception's message.
    super(cause.getMessage(), cause);
  }

  public JSONException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }
}
