/*
 * A project view: its name, root folder, derived views, owning project, root flag, and removal.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IView {

  public String getName();
  
  public IFolder getRootFolder();

  public IView[] getDerivedViews();
  
  public IProject getProject();
  
  public boolean isRoot();
  
  public void remove();
  
}
