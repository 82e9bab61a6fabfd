package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.scontrol.internal.vss.VSSException;
import com.ellelia.xtest.scontrol.internal.vss.VSSStringUtil;

import org.jawin.COMException;

/**
 * 
 *         Abstract base class for Visual SourceSafe commands
 * 
 */
public abstract class AbstractVSSCommand
{
  /**
   * Null until setRepositoryPath is called; subclasses treat a null path as a reason to return
   * false from runOLECommand.
   */
  private String                  _sRepositoryPath = null;

  private final VSSServerOption   _option;

  /**
   * Holds only the most recent error; a later successful run does not reset it, so it may describe
   * an earlier failure.
   */
  private String                  _sLastErrorMessage = null;

  protected AbstractVSSCommand( VSSServerOption opt )
  {
    // The option is kept as given and later passed to VSSDatabase.getInstance, where a different
    // option closes and reopens the shared database.
    _option = opt;
  }

  /**
   * Returns an user-friendly message from an underlying error
   * 
   * @return a non-internationalized error message
   */
  public final String getLastErrorMessage()
  {
    return _sLastErrorMessage;
  }

  /**
   * Framework method to log debug messages
   * 
   * @param sMessage the message to be written in the log file
   */
  protected final void log( String sMessage )
  {
    Logger.getLogger().debug( sMessage );
  }

  /**
   * Executes the implemented command
   * 
   * @return true if the command terminated successfully
   * @throws VSSException if an underlying failure occurs while calling the command handler
   */
  public abstract boolean runOLECommand() throws VSSException;

  /**
   * Sets the VSS project path to operate on
   * 
   * @param sRepositoryPath a valid VSS path starting with <code>$/</code>
   */
  public final void setRepositoryPath( String sRepositoryPath )
  {
    _sRepositoryPath = sRepositoryPath;
  }

  /**
   * Hook function to access member variable from subclasses
   * 
   * @return a valid VSS repository path
   */
  public final String getProjectPath()
  {
    return _sRepositoryPath;
  }

  /**
   * Returns the server stored options
   * 
   * @return a VSSServerOption non null instance
   */
  public final VSSServerOption getOption()
  {
    return _option;
  }

  /**
   * Sets the user-friendly error message
   * 
   * @param sMessage a non null object error message
   */
  protected final void setLastErrorMessage( String sMessage )
  {
    _sLastErrorMessage = sMessage;
  }

  /**
   * Sets the user-friendly error message from a COM exception, see
   * {@link #setLastErrorMessage(String)}
   * 
   * @param comException a non null COMException instance
   */
  protected final void setLastError( COMException comException )
  {
    // Overwrites any message set earlier through setLastErrorMessage.
    _sLastErrorMessage = VSSStringUtil.getJawinErrorMessage( comException );
  }

}
