package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Console instance that does nothing. Instance of this object is returned when no other console is defined.
 * <p>
 * @see IConsole
 */
public final class EmptyConsole implements IConsole
{

  /**
   * One shared stateless instance, so callers may compare against it by identity.
   */
  private static final IConsole INSTANCE = new EmptyConsole();

  private EmptyConsole()
  {
  }

  /**
   * Returns the instance of the empty console.
   */
  public static IConsole getInstance()
  {
    return INSTANCE;
  }

  /**
   * Every output method discards its input, so callers need no null checks on the console.
   */
  @Override
  public void write( String message, MessageSeverity severity )
  {
  }

  @Override
  public void writeln( String message, MessageSeverity severity )
  {
  }

  @Override
  public void writeln( String message )
  {
  }

  @Override
  public void clear()
  {
  }

  @Override
  public void done()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void separator( MessageSeverity severity )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void separator()
  {
  }

}
