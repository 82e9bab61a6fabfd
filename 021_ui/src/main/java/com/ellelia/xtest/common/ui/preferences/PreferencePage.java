package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.continuous.IPreferencesUIListener;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page of the preferences dialog: its editors show the values of a preferences service (its
 * store), the dialog frame is the {@link IPreferencePageUI} of the application.
 */
public abstract class PreferencePage extends XControlsPage {

  private final IPreferences _preferences;

  /**
   * Copy-on-write, so dispose loops over a snapshot. A listener registered during dialogClosed
   * does not break the loop and is not called in that round.
   */
  private final List<IPreferencesUIListener> _preferencesUIListeners = new CopyOnWriteArrayList<IPreferencesUIListener>();

  /**
   * @param preferences the preferences shown by the page
   * @param preferencePageUI the page frame, may be <code>null</code> (set later)
   * @param xEditorsFactory factory of the controls
   */
  protected PreferencePage( IPreferences preferences, IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsFactory ) {
    // A null preferences service gives the base page a null store. getPreferences then returns
    // null, as it does for a page over a plain store.
    super( preferences != null ? preferences.getStore() : null, preferencePageUI, xEditorsFactory );
    _preferences = preferences;
  }

  /**
   * Controls are made by the editors factory of the application.
   */
  protected PreferencePage( IPreferences preferences, IPreferencePageUI preferencePageUI ) {
    this( preferences, preferencePageUI, UUIApplication.get().getXEditorsFactory() );
  }

  /**
   * A page over a store without a preferences service.
   */
  protected PreferencePage( IParasoftPreferenceStore store, IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsFactory ) {
    super( store, preferencePageUI, xEditorsFactory );
    _preferences = null;
  }

  /**
   * @return id of the page in the preferences dialog of the application, <code>null</code> if the
   *         page has none
   */
  public String getPageId() {
    // Subclasses return an id to be registered in PreferencePages, so other pages can find this
    // page's unsaved changes.
    return null;
  }

  /**
   * @return ids of the pages whose unsaved changes affect this page, <code>null</code> if none
   */
  protected Collection<String> getAffectingPreferences() {
    return null;
  }

  /**
   * Called once the controls are added: loads the values of the editors from the store and
   * registers the page (under its id) so that other pages can find its unsaved changes.
   */
  @Override
  public void initialize() {
    // Editors are loaded before validity is checked, and change tracking is reset after loading,
    // so tracking starts from the loaded values.
    super.initialize();
    loadEditors();
    checkIfIsValid();
    resetChangeEventTracking();
    // The page is registered last, once its values are loaded. A page whose getPageId returns null
    // is never registered.
    PreferencePages.getInstance().registerPage( this );
  }

  /**
   * When the page is shown, the user is told about unsaved changes of the pages affecting it.
   */
  @Override
  public void visibilityChanged( boolean bVisible ) {
    super.visibilityChanged( bVisible );
    if( bVisible ) {
      // A null collection, which is the default, is passed on as it is.
      UnsavedPreferencePageUtil.checkUnsavedPrefs( getAffectingPreferences() );
    }
  }

  /**
   * @return the preferences shown, <code>null</code> for a page over a plain store
   */
  public IPreferences getPreferences() {
    return _preferences;
  }

  @Override
  public IPreferencePageUI getPreferencePageUI() {
    return (IPreferencePageUI)super.getPreferencePageUI();
  }

  /**
   * Registers a listener told when the preferences dialog closes (the page is disposed).
   */
  protected void registerPreferencesUIListener( IPreferencesUIListener listener ) {
    if( listener != null ) {
      _preferencesUIListeners.add( listener );
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    // Only removes the registration if this page is still the one under its id, so a newer page
    // with the same id stays registered.
    PreferencePages.getInstance().unregisterPage( this );
    // Listeners are told after unregistering and are never removed, so a second dispose tells them
    // again.
    for( IPreferencesUIListener listener : _preferencesUIListeners ) {
      listener.dialogClosed();
    }
  }
}
