/*
 * Binds the source-control base class to the SDK by passing the repository description,
 * preferences and a new ElementsFactoryImpl to its constructor.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.starteam.STSourceControl;

public class STSourceControlImpl extends STSourceControl {

  public STSourceControlImpl(RepositoryDescription repository_, IScmPreferences prefs_) {
    super(repository_, prefs_, new ElementsFactoryImpl());
  }

}
