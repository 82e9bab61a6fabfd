package com.ellelia.xtest.reports.internal;

/**
 * This class is an extension of Exception class and it is throwed when invalid format of chart data.
 */
public class ChartException extends Exception
{
  /**
   * @param cause - the error message
   */
  public ChartException( String cause )
  {
    // The text passed here is the exception message.
    super( cause );
  }
  
  /**
   * This fixes the serialized form of the exception.
   */
  private static final long serialVersionUID = 1128318089384456910L;
}
