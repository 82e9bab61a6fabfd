package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public final class XEditorUtil {

  private XEditorUtil() {}

  /**
   * Loads from a different store temporarily; the finally block always restores the editor's own
   * store, even if load throws. A null store does nothing.
   */
  public static void customLoad(IXEditor editor, IParasoftPreferenceStore store) {
    IParasoftPreferenceStore original = editor.getPreferenceStore();
    try {
      if (store != null) {
        editor.setPreferenceStore(store);
        editor.load();
      }
    } finally {
      editor.setPreferenceStore(original);
    }
  }

  /**
   * Same swap-and-restore as customLoad, for saving.
   */
  public static void customStore(IXEditor editor, IParasoftPreferenceStore store) {
    IParasoftPreferenceStore original = editor.getPreferenceStore();
    try {
      if (store != null) {
        editor.setPreferenceStore(store);
        editor.store();
      }
    } finally {
      editor.setPreferenceStore(original);
    }
  }

  public static String getColumnWidthStorageKey(String sColumnId) {
    // Example: "name" gives "name.width".
    return sColumnId + ".width"; //$NON-NLS-1$
  }

  /**
   * Creates place holder with ability to change default setting for grabbing horizontal space
   * @param factory
   * @param bGrabSpace
   * @return place holder with possible change of grab space setting
   */
  public static IXControl createPlaceHolder(IXEditorsFactory factory, boolean bGrabSpace) {
    IXControl placeholder = factory.createPlaceHolder();
    placeholder.setGrabHorizontalSpace(bGrabSpace);
    return placeholder;
  }

}
