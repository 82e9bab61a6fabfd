/*
 * Administrative server access, used here to look up user accounts by id.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IServerAdministration {

  public IUserAccount findUserAccount(int id);
  
}
