/*
 * A server user, exposing only its name.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IUser {

  public String getName();
  
}
