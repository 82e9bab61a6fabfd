package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.starteam.api.IElementsFactory;

/**
 * Base of the editor of StarTeam repository descriptions. Like the source control and the
 * recognizer, the implementation comes from the SDK bridge and gets the SDK elements factory.
 */
public abstract class STEditorUI {

  protected final IScmPreferences _preferences;

  protected final IElementsFactory _elementsFactory;

  /**
   * Both values are kept as given, and subclasses use them through the protected fields.
   */
  protected STEditorUI( IScmPreferences preferences, IElementsFactory elementsFactory ) {
    _preferences = preferences;
    _elementsFactory = elementsFactory;
  }
}
