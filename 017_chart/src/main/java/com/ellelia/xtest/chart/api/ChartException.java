package com.ellelia.xtest.chart.api;

/**
 * Framework exception.
 */
public class ChartException extends Exception {
  /**
   * Fixed version id, so serialized instances stay compatible only while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new chart exception with the specified cause
   * 
   * @param thr the cause of the exception
   */
  public ChartException(Throwable thr)
  {
    // The cause's toString becomes the message, as Throwable(Throwable) does.
    super(thr);
  }

  /**
   * Constructs a new chart exception with the specified detail message.
   * 
   * @param msg the detail message
   */
  public ChartException(String msg)
  {
    super(msg);
  }
  
  /**
   * Constructs a new chart exception with the specified detail message and cause.
   * 
   * @param  msg the detail message
   * @param  thr the cause
   */
  public ChartException(String msg, Throwable thr)
  {
    super(msg, thr);
  }
  
}
