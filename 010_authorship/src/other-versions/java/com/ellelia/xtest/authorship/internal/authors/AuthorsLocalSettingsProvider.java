/*
 * Declares which author preference keys take part in local settings: a boolean ignore-case flag,
 * plain keys for the mappings location and shared path, and two indexed key families for user
 * records and mappings.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.IndexedKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

public class AuthorsLocalSettingsProvider extends AbstractLocalSettingsProvider {

  public AuthorsLocalSettingsProvider( IParasoftServiceContext context ) {
    super( context );
  }

  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY, IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY, ILocalSettingsTypes.KeyType.BOOLEAN ) );
    // The user and mapping entries are stored under numbered keys, so each is given an
    // IndexedKeyPatcher for its prefix instead of a single key name.
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY, ILocalSettingsTypes.KeyType.NORMAL, new IndexedKeyPatcher( IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY ) ) );
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY, ILocalSettingsTypes.KeyType.NORMAL, new IndexedKeyPatcher( IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY ) ) );
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_LOCATION_KEY, IAuthorsConsts.AUTHORS_MAPPINGS_LOCATION_KEY, ILocalSettingsTypes.KeyType.NORMAL ) );
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_SHARED_PATH_KEY, IAuthorsConsts.AUTHORS_MAPPINGS_SHARED_PATH_KEY, ILocalSettingsTypes.KeyType.NORMAL ) );
    return result;
  }
}
