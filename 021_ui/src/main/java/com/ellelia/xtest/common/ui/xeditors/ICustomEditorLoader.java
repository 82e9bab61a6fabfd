package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Loads data from the {@link IParasoftPreferenceStore} to the editor and stores the data back. User can use custom
 * methods for saving and loading data instead of default.
 * Attention! User should be aware that using this will eliminate default load/store methods. That means that it is
 * responsibility of the implementor to always save and load the original data together with custom changes.  
 */
public interface ICustomEditorLoader {

  /**
   * Stores data from the editor to the {@link IParasoftPreferenceStore}. This method is invoked by editor class and it
   * should be a single point where user can place his own methods of saving data into the preference store. Note that
   * this is the only place where data should be saved.
   * 
   * @param store the {@link IParasoftPreferenceStore} where data will be stored.
   */
  void store( IParasoftPreferenceStore store );

  /**
   * Loads data from the {@link IParasoftPreferenceStore} to the editor.  This method is invoked by editor class and it
   * should be a single point where user can place his own methods of reading data into the editor. Note that
   * this is the only place where data should be loaded.
   *
   * @param store the {@link IParasoftPreferenceStore} from which data should be taken.
   */
  void load( IParasoftPreferenceStore store );

  /**
   * Loads default for values of editor. This method is invoked by editor class and it
   * should be a single point where user can place his own methods of reading data into the editor. Note that
   * this is the only place where default data should be loaded.
   *
   * @param store data store from which data can be taken.
   * @see com.ellelia.xtest.common.ui.xeditors.IXEditor#loadDefault()
   */
  void loadDefault( IParasoftPreferenceStore store );
}
