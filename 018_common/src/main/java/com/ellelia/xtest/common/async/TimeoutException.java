package com.ellelia.xtest.common.async;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * This exception will be thrown by  methods using timed polling. This means
 * all callers have to handle proper behavior expecting timeout as well as
 * <code>InterruptedException</code>. This does not guarantee us control over
 * problem caused by calling  objects from multiple threads, but at least
 * we do not loose time waiting for the response assuming that it will be
 * available. 
 *  
 */
public class TimeoutException extends InterruptedException {
  
  /** 
   * Duration, in milliseconds, of the timeout 
   * that expired.
   */
  private final long _duration;

  /**
   * readObject always throws, so this value only keeps serialization tooling quiet.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Construct a <code>TimeoutException</code> for the given duration.
   */
  public TimeoutException( long time ) {
    super();
    _duration = time;
  }

  /**
   * Construct a <code>TimeoutException</code> for the given duration
   * and detail message.
   */
  public TimeoutException( long time, String sMessage ) {
    super( sMessage );
    _duration = time;
  }

  /**
   * Get the duration of the timeout that expired.
   * @return The timeout in <code>long</code> milliseconds.
   */
  public long getDuration() {
    return _duration;
  }
  
  /**
   * Throws exception as this class is not serializable. <i>Serializable</i>
   * instances of this class do not make sense. Method signature exists to
   * signal marking class but does not break serialization API.
   */
  private void readObject(ObjectInputStream in) 
    throws IOException {
    // Deserialization always fails, so instances of this exception can never be read back from a
    // stream.
    throw new NotSerializableException( getClass().getName() );
  }
  
}
