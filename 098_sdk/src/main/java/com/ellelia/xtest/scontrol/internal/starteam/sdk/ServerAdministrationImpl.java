/*
 * Adapts SDK server administration to IServerAdministration, offering lookup of a user account by
 * integer id.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IServerAdministration;
import com.ellelia.xtest.scontrol.internal.starteam.api.IUserAccount;
import com.starbase.starteam.ServerAdministration;
import com.starbase.starteam.UserAccount;

public class ServerAdministrationImpl implements IServerAdministration {

  private final ServerAdministration _administration;

  public ServerAdministrationImpl(ServerAdministration administration_) {
    _administration = administration_;
  }

  /**
   * {@inheritDoc}
   */
  public IUserAccount findUserAccount(int id_) {
    // A null SDK result is returned as null. Otherwise the account is wrapped in a new
    // UserAccountImpl.
    UserAccount findUserAccount = _administration.findUserAccount(id_);
    return findUserAccount != null ? new UserAccountImpl(findUserAccount) : null;
  }

}
