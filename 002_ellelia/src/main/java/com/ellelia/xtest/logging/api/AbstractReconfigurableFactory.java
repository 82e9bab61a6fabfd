package com.ellelia.xtest.logging.api;

/**
 * Base of the reconfigurable factories: keeps the verbose mode and applies the matching
 * configuration.
 */
public abstract class AbstractReconfigurableFactory implements IReconfigurableFactory
{
  private boolean _bEnabled = false;

  public synchronized boolean isEnabled()
  {
    return _bEnabled;
  }

  public synchronized void setEnabled( boolean bEnabled, boolean bForce )
  {
    // Without force, asking for the mode already set does nothing.
    if( !bForce && ( bEnabled == _bEnabled ) ) {
      return;
    }
    boolean bConfigured = bEnabled ? initVerboseMode() : initNonVerboseMode();
    // On failure the recorded mode is kept, so isEnabled reports the last configuration that
    // succeeded. The init methods run while holding this object's lock.
    if( bConfigured ) {
      _bEnabled = bEnabled;
    }
  }

  /** Configures the verbose logging. @return <code>true</code> on success */
  protected abstract boolean initVerboseMode();

  /** Configures the non-verbose logging. @return <code>true</code> on success */
  protected abstract boolean initNonVerboseMode();
}
