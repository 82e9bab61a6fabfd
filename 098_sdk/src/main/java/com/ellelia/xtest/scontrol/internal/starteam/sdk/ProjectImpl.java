/*
 * Adapts an SDK project to IProject by forwarding name, update and remove calls. Its views and
 * server are wrapped in ViewImpl and ServerImpl. Single SDK results that are null come back as
 * null rather than as wrappers around null.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.starbase.starteam.Project;
import com.starbase.starteam.Server;
import com.starbase.starteam.View;

public class ProjectImpl implements IProject {

  private final Project _project;

  public ProjectImpl(Project project_) {
    _project = project_;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return _project.getName();
  }

  /**
   * {@inheritDoc}
   */
  public IView[] getViews() {
    // A null array is returned as null. Otherwise each view is wrapped in order, with new wrappers
    // on every call.
    View[] aViews = _project.getViews();
    if (aViews == null) {
      return null;
    }
    IView[] result = new IView[aViews.length];
    for (int i = 0; i < aViews.length; ++i) {
      result[i] = new ViewImpl(aViews[i]);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public IView getDefaultView() {
    View defaultView = _project.getDefaultView();
    // A missing default view yields null.
    return defaultView != null ? new ViewImpl(defaultView) : null;
  }

  /**
   * {@inheritDoc}
   */
  public void remove() {
    _project.remove();
  }

  /**
   * {@inheritDoc}
   */
  public void update() {
    _project.update();
  }

  /**
   * {@inheritDoc}
   */
  public IServer getServer() {
    Server server = _project.getServer();
    // A ServerImpl is built only when the SDK returns a server; otherwise the result is null.
    return server != null ? new ServerImpl(server) : null;
  }

}
