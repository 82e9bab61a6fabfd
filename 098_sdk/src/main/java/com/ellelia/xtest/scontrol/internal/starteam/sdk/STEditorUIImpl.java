/*
 * Binds the editor UI base class to the SDK by passing the given preferences and a new
 * ElementsFactoryImpl to its constructor.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.starteam.STEditorUI;

public class STEditorUIImpl extends STEditorUI {

  public STEditorUIImpl(IScmPreferences preferences_) {
    super(preferences_, new ElementsFactoryImpl());
  }
}
