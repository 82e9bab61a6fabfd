package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.console.IConsole;

/**
 * Console interface to be used by invocation shell implementations.
 */
public interface IShellAwareConsoleProvider
{

  /**
   * Determines whether the console is properly configured. Should be used to answer if queries to
   * UI event loop would succeed.
   * 
   * @return <code>true</code> if console configuration provides access to the UI
   */
  boolean isConfigured();

  /**
   * Obtains the unique reference id of the object providing consoles. Consoles with same ID are
   * provided from the same source.
   * 
   * @return the provider unique id
   */
  String getProviderHash();

  /**
   * Obtains the console with specified name. Will never return <code>null</code>. Will create the
   * console it a console with such name doesn't exist.
   * 
   * @param sName - the console name
   * @return the console
   */
  IConsole getConsole( String sName );

  /**
   * Provides a lazy initialization console instance which initializes the underlying console only
   * if a write is performed on that console. The instance is not thread safe, clients need to take
   * care of external synchronization.
   * 
   * @param sName - the console name
   * @return a lazy console
   */
  IConsole getLazyConsole( String sName );

  /**
   * Properly closes and disposes the console with specified name. If no single console is
   * requested, the method has no influence. If the console is deleted, it will prevent the possible
   * writes to itself and will destroy eventual resources associated with it.
   * 
   * @param sName - the console name
   */
  void disposeConsole( String sName );
}
