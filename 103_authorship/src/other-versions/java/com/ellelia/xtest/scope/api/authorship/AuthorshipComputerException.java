package com.ellelia.xtest.scope.api.authorship;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * Exception reported when an error occurs when computing authorship.
 */
@SuppressWarnings("serial")
public class AuthorshipComputerException
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public AuthorshipComputerException( String msg, ITestableInput testable )
  {
    // Passes a null cause, so getCause() returns null.
    this( msg, null, testable );
  }

  /**
   * <p>Constructs a new authorship computation exception with the specified
   * detail message, cause and testable.</p>
   * 
   * @param msg The detail message.
   * @param cause The throwable that caused this testable authorship exception.
   * @param testable The testable instance that caused this exception or
   * <code>null</code> if it is unavailable.
   */
  public AuthorshipComputerException( String msg, Throwable cause,
                                      ITestableInput testable )
  {
    super( msg, cause );
    _testable = testable;
  }

  /**
   * Returns null when the exception was created without a testable.
   */
  public ITestableInput getTestable()
  {
    return _testable;
  }
  
  // Deserialization is not supported.
  private void readObject( ObjectInputStream in )
    throws IOException
  {
    // Any stream holding an instance, even one nested as the cause of another exception, fails to
    // read at this point.
    throw new NotSerializableException( getClass().getName() );
  }

  private final ITestableInput _testable;
}
