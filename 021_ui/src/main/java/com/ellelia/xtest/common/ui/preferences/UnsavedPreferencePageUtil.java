/*
 * Collects the display names of registered preference pages that have unsaved edits and warns
 * about them in one message dialog, with the names quoted and sorted.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UnsavedPreferencePageUtil {

  /**
   * Shows a message box that warns about unsaved changes in the dependent preference pages.
   *
   * @param affectingPrefs the preference page IDs to include in the warning message
   */
  public static void checkUnsavedPrefs( Collection<String> affectingPrefs ) {
    // A null collection shows nothing; an empty one also ends at the isEmpty check.
    if( affectingPrefs == null ) {
      return;
    }
    List<String> prefNames = new ArrayList<>();
    for( String affectingPrefId: affectingPrefs ) {
      // Ids with no registered page, pages without pending edits and pages without preferences are
      // skipped silently.
      PreferencePage page = PreferencePages.getInstance().getRegisteredPage( affectingPrefId );
      if( page != null ) {
        if( page.getChangeEventTrackingState() ) {
          IPreferences prefs = page.getPreferences();
          if( prefs != null ) {
            String prefName = prefs.getDisplayName();
            prefNames.add( prefName );
          }
        }
      }
    }
    if( prefNames.isEmpty() ) {
      return;
    }
    // Sorted so the listed order does not depend on the collection's order.
    Collections.sort( prefNames );
    StringBuilder changedPrefs = new StringBuilder();
    int lastIdx = prefNames.size() - 1;
    int oneBeforeLastIdx = prefNames.size() - 2;
    // Names are joined with the plain separator except the last pair. For A, B, C the text is "A"
    // sep "B" last-sep "C"; for two names the loop is skipped; for one name only "A" is written.
    for( int i = 0; i < oneBeforeLastIdx; i++ ) {
      changedPrefs.append( '"' );
      changedPrefs.append( prefNames.get( i ) );
      changedPrefs.append( '"' );
      changedPrefs.append( Messages.PreferencePage_UnsavedPrefsNamesSeparator );
    }
    if( oneBeforeLastIdx >= 0 ) {
      changedPrefs.append( '"' );
      changedPrefs.append( prefNames.get( oneBeforeLastIdx ) );
      changedPrefs.append( '"' );
      changedPrefs.append( Messages.PreferencePage_UnsavedPrefsLastNamesSeparator );
    }
    changedPrefs.append( '"' );
    changedPrefs.append( prefNames.get( lastIdx ) );
    changedPrefs.append( '"' );
    String message = NLS.getFormatted( Messages.PreferencePage_UnsavedPrefsMessage, changedPrefs );
    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = dialogsFactory.createMessageDialog();
    dialog.setTitle( Messages.PreferencePage_UnsavedPrefsTitle );
    dialog.setMessage( message );
    dialog.open();
  }

}
