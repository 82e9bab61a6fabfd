package com.ellelia.xtest.services.api.license.rest;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * Thrown by ILicenseService.createAPIClient when no REST client can be made; the error type and
 * API version let callers tell an old server from a missing or borrowed license.
 */
public final class ClientNotAvailableException extends IOException
{
  private final ErrorType _errorType;
  private final int _apiVersion;

  /**
   * Types of errors that might happen when a client cannot be created at the given time.
   */
  public enum ErrorType
  {
    /**
     * The License Server available under the current URL is too old to support the requested client type.
     */
    OUTDATED_SERVER_VERSION,

    /**
     * Client cannot be created when there is no License configured in License Server.
     */
    LICENSE_NOT_CONFIGURED,

    /**
     * Client cannot be created when the License has been borrowed to any system (either another user, or the current PC).
     */
    LICENSE_BORROWED,

    /**
     * The requested client type is not supported by the License Server available under the current URL.
     * The reason might be unknown issue that was thrown when calling URL for version verification.
     */
    CLIENT_NOT_SUPPORTED,

    /**
     * Other unknown issue occurred during the version verification. It might be a communication error or parsing exception.
     * It can indicate that License Server is down for client requests or License Server version changed and does not support REST API,
     * or any other unspecified error.
     */
    OTHER,
  }

  /**
   * Create exception with unspecified error type.
   * @param sMessage error message
   * @see #ClientNotAvailableException(String, ErrorType)
   */
  public ClientNotAvailableException( String sMessage )
  {
    // A plain message gives OTHER, so getErrorType never returns null on this path.
    this(sMessage, ErrorType.OTHER);
  }

  /**
   * Creates this exception with specified type and message.
   * @param sMessage error message
   * @param errorType error details
   */
  public ClientNotAvailableException( String sMessage, ErrorType errorType )
  {
    // -1 marks the server API version as unknown; getApiVersion documents any negative value that
    // way.
    this(sMessage, errorType, -1);
  }

  /**
   * Creates this exception with specified type and message.
   * @param sMessage error message
   * @param errorType error details
   * @param apiVersion the version of the REST API exposed on License Server
   */
  public ClientNotAvailableException( String sMessage, ErrorType errorType, int apiVersion )
  {
    super( sMessage );
    _errorType = errorType;
    _apiVersion = apiVersion;
  }

  /**
   * @return the type of the error that prevented client creation.
   */
  public ErrorType getErrorType()
  {
    return _errorType;
  }

  /**
   * @return the version of the REST API exposed on License Server, or negative value when it couldn't be obtained.
   */
  public int getApiVersion()
  {
    return _apiVersion;
  }

  /**
   * Deserializing always throws, so an instance cannot be rebuilt from a stream even though
   * IOException is Serializable.
   */
  private void readObject( ObjectInputStream in ) throws IOException
  {
    // deserialization is not supported
    throw new NotSerializableException( getClass().getName() );
  }

  private static final long serialVersionUID = 1L;
}
