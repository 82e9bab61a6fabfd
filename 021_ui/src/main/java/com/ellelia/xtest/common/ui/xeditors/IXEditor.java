package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;

/**
 * Implementation should store the parent <code>IParasoftPreferenceStore</code> instance from which it was created. This
 * preference store reference should be used whenever load, default load or store of data is needed.
 *
 */
public interface IXEditor extends IXControl {

  /** Empty array of editors. */
  final IXEditor[] EMPTY = {};

  /**
   * Returns the data which this editor handles.
   *
   * @return Data of this editor, or <code>null</code>.
   */
  public Object getData();

  /**
   * Sets the identifying name of this editor.
   *
   * @param sId the descriptive name which identifies this editor in the UI.
   */
  public void setId( String sId );

  /**
   * Checks if the contents of this control are equal to it's default value.
   *
   * @return <code>true</code> if the contents are equal to default value.
   */
  public boolean isDefaultValue();

  /**
   * Returns the preference store instance from which this editor gets data.
   *
   * @return Preference store or <code>null</code> if store wasn't set.
   */
  public IParasoftPreferenceStore getPreferenceStore();

  /**
   * Sets preference store cache which this editor can use to take data from.
   *
   * @param store The store cache.
   */
  public void setPreferenceStore( IParasoftPreferenceStore store );

  /**
   * Adds listener for property changes.
   *
   * @param listener The new listener.
   */
  public void addPropertyChangeListener( IParasoftPropertyChangeListener listener );

  /**
   * Removes listener for property changes.
   *
   * @param listener Listener to remove.
   */
  public void removePropertyChangeListener( IParasoftPropertyChangeListener listener );

  /**
   * Removes all listeners from this editor.
   */
  public void removePropertyChangeListeners();

  /**
   * Fills fields of this editor with data taken from corresponding key in the cache.
   */
  public void load();

  /**
   * Resets data of this editor to default. This data is taken from the cache using a specific preference key.
   */
  public void loadDefault();

  /**
   * Checks whether the content of this editor has been loaded. Used to load data only when needed.
   *
   * @return <code>true</code> if data has been loaded, <code>false</code> otherwise.
   */
  public boolean isDataLoaded();

  /**
   * Sets data from editor to the cache.
   */
  public void store();

  /**
   * Validates the data in this editor's control. Validator for this purpose is set by
   * {@link IXEditor#setValidator(IXEditorValidator)}.
   *
   * @return Valid state for this control.
   * @see IXEditor#setValidator(IXEditorValidator)
   */
  public XEditorValidatorResult isValid();

  /**
   * Sets the validator for data in this control.
   *
   * @param validator Validator.
   */
  public void setValidator( IXEditorValidator validator );

  /**
   * Returns the validator of the data in this control. Returned value can be <code>null</code> if nothing was set.
   *
   * @return Validator.
   */
  public IXEditorValidator getValidator();

  /**
   * Triggers the editor validator and refreshes the decorations caused by validation state.
   * 
   */
  public void refreshValidState();

  /**
   * Sets the custom loader for the editor used to load and store data for editor.
   *
   * @param customLoader The object taking care for loading and storing data for this editor.
   */
  public void setCustomLoader( ICustomEditorLoader customLoader );

}
