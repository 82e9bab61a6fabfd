package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.IOException;

/**
 * Class that stores information about a perforce user.
 * 
 */
final class User extends SourceControlObject
{

  /**
   * Holds the bare user id; any "<...>" part is removed by getUser.
   */
  private String _id = ""; // NON-NLS-1

  /**
   * User object Constructor. The object is created without Env information, it has to be set with setEnv().
   * 
   * @param sId
   *          Sets the userId of the object
   */
  private User(String sId, IScmPreferences prefs)
  {
    super(null, prefs);
    _id = sId;
  }

  /**
   * This is the factory method for a user object.
   * 
   * @param env
   *          Env to be set for the new user object.
   * @param uid
   *          User object id.
   * @return a user with fields initialized to uid (some fields may be populated by calling user.sync()).
   */
  static synchronized User getUser(Env env, IScmPreferences prefs, String uid)
  {
    // Null or blank ids give null. Example: "bob <bob@host>" gives id "bob".
    String tid = null;
    int left = 0;
    if (uid == null) {
      return null;
    }
    if ("".equals(uid.trim())) { // NON-NLS-1
      return null;
    }

    uid = uid.trim();
    left = uid.indexOf("<");// NON-NLS-1
    if (left == -1) {
      tid = uid;
    }
    else {
      tid = uid.substring(0, left).trim();
    }

    User u = new User(tid, prefs);
    // The private constructor passes a null Env, so it is set here before any sync.
    u.setEnv(env);
    return u;
  }

  /**
   * Gets the user id String.
   * 
   * @return The user id.
   */
  String getId()
  {
    return _id;
  }

  /**
   * NOP.
   */
  @Override
  public void commit()
  {
  }

  /**
   * Reload the user object from the repository.
   */
  @Override
  public void sync()
  {
    // check if the user is out of sync.
    if (!outOfSync(1000 * 60 * 5)) { // 5 minutes timeout
      return;
    }

    String l = null;
    String[] cmd = {"user", "-o", _id}; // NON-NLS-1
    try {
      P4Command p = new P4Command(getEnv(), getPreferences(), null);
      p.exec(cmd);

      while ((l = p.readLine()) != null) {
        if (l.startsWith("#")) { // Ignore comment lines. // NON-NLS-1
          continue;
        }
        if (l.startsWith("User:")) { // NON-NLS-1
          // substring(6) skips "User:" and one more character; readLine with label stripping
          // normally removes "User:" before this check.
          _id = l.substring(6).trim();
        }
      }
      // The sync time is only set on success, so after an IOException the next call retries.
      inSync();
    }
    catch (IOException e) {

    }
  }

  @Override
  public String toString()
  {
    return _id;
  }
}
