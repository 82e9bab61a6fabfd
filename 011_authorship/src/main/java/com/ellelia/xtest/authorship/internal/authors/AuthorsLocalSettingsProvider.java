/*
 * Registers the three authors preference keys with the local settings machinery. These are the
 * ignore-case flag, the indexed user-author entries and the indexed author reassignment entries.
 * The base class takes the key list from createLocalSettingsKeys.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.IndexedKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a local settings provider for Authors settings.
 * 
 *
 */
public class AuthorsLocalSettingsProvider extends AbstractLocalSettingsProvider {

  /**
   * Constructor.
   * 
   * @param context
   *          the parasoft context
   */
  public AuthorsLocalSettingsProvider( IParasoftServiceContext context ) {
    super( context );
  }

  /*
   * @see com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider#createLocalSettingsKeys()
   */
  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
    // The ignore-case option is a single key typed as BOOLEAN. The constant is passed for both of
    // the first two arguments.
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY,
                                      IAuthorsConsts.AUTHORS_IGNORE_CASE_KEY,
                                      ILocalSettingsTypes.KeyType.BOOLEAN ) );

    // Author entries are stored under indexed keys, the base key followed by an index, as
    // AuthorsHelper.storeAuthors writes them: authors.user1, authors.user2 and so on. The
    // IndexedKeyPatcher is given that base key.
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY,
                                      ILocalSettingsTypes.KeyType.NORMAL,
                                      new IndexedKeyPatcher( IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY ) ) );

    // Reassignment mappings use the same indexed scheme under their own base key.
    result.add( new LocalSettingsKey( IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY,
                                      ILocalSettingsTypes.KeyType.NORMAL,
                                      new IndexedKeyPatcher( IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY ) ) );
    return result;
  }
}
