/*
 * Wraps a StarTeam User and exposes only its name through IUser.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IUser;
import com.starbase.starteam.User;

public class UserImpl implements IUser{

  private final User _user;

  public UserImpl(User user){
    _user = user;
  }

  public String getName(){
    return _user.getName();
  }

}
