package com.ellelia.xtest.preference.api;

/**
 * {@code NoPersistentPreferenceStore} is a preference store wrapper which is never 
 * stored into persistent storage. 
 * This can be used for temporary preferences and preferences loaded from another store/parameters.
 */
public class NoPersistentPreferenceStore extends ParasoftPreferenceStoreWrapper
{
  
  /**
   * Every call except store passes straight through, so values set here are still visible in the
   * wrapped store; they are just never written out by this wrapper.
   */
  public NoPersistentPreferenceStore(IParasoftPreferenceStore wrappedStore)
  {
    super(wrappedStore);
  }

  /**
   * Deliberately empty, so a caller's store() never persists anything and never throws
   * PreferenceException.
   */
  @Override
  public void store() {
    // do nothing, temporary store
  }
}
