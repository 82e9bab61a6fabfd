package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes.ExportImportType;

import java.util.List;
import java.util.Properties;

/**
 * Maps the local settings of a module to its preference store.
 */
public interface ILocalSettingsProvider
{
  /** @return all the local settings keys of the module */
  List<LocalSettingsKey> getKeys();

  /** @return the keys of given set */
  List<LocalSettingsKey> getKeys( ExportImportType importType );

  /** Sets the defaults of the store and applies the local settings of the context to it. */
  void patchStore( IParasoftPreferenceStore store );

  /** Applies the local settings to the store. */
  void importSettings( Properties properties, IParasoftPreferenceStore store );

  /** Applies the local settings of given set to the store. */
  void importSettings( Properties properties, IParasoftPreferenceStore store, ExportImportType importType );

  /** @return the local settings made from the store */
  Properties exportSettings( IParasoftPreferenceStore store );

  /** @return the local settings of given set made from the store */
  Properties exportSettings( IParasoftPreferenceStore store, ExportImportType exportType );
}
