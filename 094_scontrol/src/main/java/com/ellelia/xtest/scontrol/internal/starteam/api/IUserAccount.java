/*
 * A user account, exposing its log-on name.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IUserAccount {

  public String getLogOnName();
  
}
