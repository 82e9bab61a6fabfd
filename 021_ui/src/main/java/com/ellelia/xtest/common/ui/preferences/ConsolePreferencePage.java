/*
 * Builds the console preference page. The constructors bind the base page to the console
 * preferences object taken from a service context. addAllControls lays out a group of three
 * verbosity radio buttons (high, normal, low), followed by one checkbox. Each editor is created by
 * the inherited _xEditorsFactory under its own string id.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.console.IConsolePreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Console preference page.
 *  
 */
public class ConsolePreferencePage extends PreferencePage {

  private static final String _VERBOSITY_LEVEL_GROUP = "verbosity.level.group";

  public ConsolePreferencePage( IPreferencePageUI preferencePageUI ) {
    // Without an explicit context, the shared UI service context from UIServiceContext.get() is
    // used.
    this(UIServiceContext.get(), preferencePageUI);
  }
  
  public ConsolePreferencePage(IParasoftServiceContext context, IPreferencePageUI preferencePageUI) {
    // The preferences object for IConsolePreferences is looked up in the given context and handed
    // to the base page together with the UI.
    super(PreferencesServiceUtil.getPreferences(IConsolePreferences.class, context), preferencePageUI);
  }
  
  /**
   * @see com.ellelia.xtest.common.ui.preferences.PreferencePage#getPageId()
   */
  @Override
  public String getPageId() {
    
    return "com.ellelia.xtest.common.ConsolePreferencePage";
  }

  /**
   * @see PreferencePage#addAllControls()
   */
  @Override
  public void addAllControls() {

    // Verbosity group
    IXContainer verbLevelContainer = _xEditorsFactory.createContainer(_VERBOSITY_LEVEL_GROUP, Messages.OUTPUT_VERBOSITY_LEVEL_GROUP);
    // Only the buttons of the radio group are kept. Each one goes into the verbosity container,
    // which is added to the page once it is filled.
    IXRadioButton[] aVerbLevelRadioButtons = _xEditorsFactory.createRadioGroup(
        "console.verbosity.level",
        new EditorItem[] { 
        new EditorItem("high", Messages.VERBOSITY_LEVEL_HIGH),
        new EditorItem("normal", Messages.VERBOSITY_LEVEL_NORMAL),
        new EditorItem("low", Messages.VERBOSITY_LEVEL_LOW)
        }).getRadioButtons();
    for (IXRadioButton aVerbLevelRadioButton : aVerbLevelRadioButtons) {
      verbLevelContainer.add(aVerbLevelRadioButton);
    }
    addControl(verbLevelContainer);
    
    // Activate checkbox
    addControl(_xEditorsFactory.createCheckBox("console.activate.on.text", Messages.ACTIVATE_CONSOLE_TXT));
  }

}
