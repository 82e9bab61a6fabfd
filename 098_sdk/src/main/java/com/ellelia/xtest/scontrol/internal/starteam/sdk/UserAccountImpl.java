/*
 * Wraps a StarTeam UserAccount so callers can read its logon name through IUserAccount without
 * using the SDK type.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IUserAccount;
import com.starbase.starteam.UserAccount;

public class UserAccountImpl implements IUserAccount{

  private final UserAccount _userAccount;

  public UserAccountImpl(UserAccount userAccount){
    _userAccount = userAccount;
  }

  public String getLogOnName(){
    return _userAccount.getLogOnName();
  }
  
}
