package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * "Do not show this question again" checkbox.
 */
public class DialogToggle {

  /**
   * Label shown next to the checkbox.
   */
  private final String                   _sLabel;
  /**
   * Holds the toggle state under the key _sId, so it persists between dialogs.
   */
  private final IParasoftPreferenceStore _store;
  private final String                   _sId;

  public DialogToggle( String sLabel, IParasoftPreferenceStore store, String sId ) {
    _sLabel = sLabel;
    _store = store;
    _sId = sId;
  }

  /**
   * Returns the id associated with this object. It is the key of the persistent property
   * holding the toggle state.
   *
   * @return The id associated with the question.
   */
  public String getId() {
    return _sId;
  }

  /**
   * Gets the message (question) attached to the dialog.
   *
   * @return The message (question) associated with this toggle
   */
  public String getMessage() {
    return _sLabel;
  }

  /**
   * Gets this toggle state
   *
   * @return The state of this dialog toggle
   */
  public boolean getState() {
    // The value comes from the store each time, with no cached copy.
    return _store.getBoolean( _sId );
  }

  /**
   * Sets this toggle state.
   *
   * @param bState The state of the toggle
   */
  public void setState( boolean bState ) {
    _store.setValue( _sId, bState );
  }

}
