/*
 * A server project: its name, views, default view and owning server.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IProject {

  public String getName();
  
  public IView[] getViews();
  
  public IView getDefaultView();
  
  public void remove();
  
  public void update();
  
  public IServer getServer();
  
}
