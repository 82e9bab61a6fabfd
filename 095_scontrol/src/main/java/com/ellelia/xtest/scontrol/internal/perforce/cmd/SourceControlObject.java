package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.Date;

/**
 * Base class for objects mirrored from the Perforce server. Subclasses implement sync and commit
 * and may rate-limit sync with outOfSync and inSync.
 */
abstract class SourceControlObject
{
  private long _syncTime = 0;
  private final IScmPreferences _prefs;
  private Env _environ;

  SourceControlObject(Env env, IScmPreferences prefs)
  {
    _environ = env;
    _prefs = prefs;
  }

  /**
   * Returns the Env for this scontrol object instance.
   * 
   * @return Env information.
   */
  public Env getEnv()
  {
    return _environ;
  }

  /**
   * Sets the Env for the object, e.g. for objects like {@link User} which are created without one.
   * 
   * @param env
   *          New environment information
   */
  public void setEnv(Env env)
  {
    _environ = env;
  }

  /**
   * Returns preferences for this scontrol object.
   * 
   * @return SCM preferences
   */
  public IScmPreferences getPreferences()
  {
    return _prefs;
  }

  /**
   * Utility method to decide if an object is out of sync. It should be called by the concrete subclasses before calling {@link #sync()}.
   * 
   * @param threshold
   *          how long to stay in sync
   * @return true if it is out of sync
   */
  synchronized boolean outOfSync(long threshold)
  {
    // A new object has _syncTime 0, so it is always out of sync until inSync is called.
    if (threshold < (new Date().getTime() - _syncTime)) {
      return true;
    }
    return false;
  }

  /**
   * Utility method which sets the sync time.
   */
  synchronized void inSync()
  {
    _syncTime = new Date().getTime();
  }

  /**
   * Commit the information in the internal data structures to the repository.
   * 
   * @throws SourceControlException If there is a problem accessing the repository or corrupted data is in the object's data structures.
   */
  public abstract void commit() throws SourceControlException;

  /**
   * Reload the internal data structures from the repository.
   * 
   * @throws SourceControlException If there is a problem accessing the repository.
   */
  public abstract void sync() throws SourceControlException;
}
