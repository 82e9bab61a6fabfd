package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Exception class thrown by path processors, which allows to store path being currently being processed.
 */
public class PathProcessingException extends ParasoftRuntimeException {
  
  /**
   * The serialization id is fixed so that serialized instances stay compatible while the class
   * shape is unchanged.
   */
  private final static long serialVersionUID = -253469481286441970L;
  
  private final FlowPath _path;

  /**
   * See {@link ParasoftRuntimeException#ParasoftRuntimeException(String, Throwable)}.
   * 
   * @param sMessage message describing this exception.
   * @param path the path that was being processed that caused this exception to be thrown.
   * @param cause cause of this exception.
   */
  public PathProcessingException( String sMessage, FlowPath path, Throwable cause ) {
    super( sMessage, cause );
    _path = path;
  }

  @Override
  public String toString() {
    // This replaces the message and cause in the string form with the path only. It fails with a
    // null pointer if the path given was null.
    return "Path: " + _path.toString();
  }
}
