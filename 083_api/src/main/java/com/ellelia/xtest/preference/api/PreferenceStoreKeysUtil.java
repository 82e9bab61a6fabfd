package com.ellelia.xtest.preference.api;

/**
 * Utility class for {@link IParasoftPreferenceStore} keys manipulation.
 */
public final class PreferenceStoreKeysUtil
{
  
  private PreferenceStoreKeysUtil()
  {
  }

  /**
   * @param sKey
   * @return true if the key starts with the private key prefix '_'
   */
  public static boolean isPrivateKey( String sKey ) {
    // An empty key is never private; a null key throws NullPointerException.
    if( (sKey.length() > 0) && (sKey.charAt(0) == '_') ) {
      return true;
    }
    return false;
  }
  
  /**
   * @param sKey
   * @return the key prefixed with '_' unless it is already private
   */
  public static String toPrivateKey( String sKey ) {
    if( !isPrivateKey(sKey) ) {
      // For example "key" becomes "_key", while "_key" stays as it is, so the prefix is never
      // doubled.
      return '_' + sKey;
    }
    return sKey;
  }
  

  /**
   * @param sKey
   * @return the key without the private prefix
   */
  public static String toPublicKey( String sKey ) {
    if( isPrivateKey(sKey) ) {
      // Strips only one leading underscore; "__key" becomes "_key".
      return sKey.substring( 1 );
    }
    return sKey;
  }
  

  /**
   * Returns whether specific store contains property value on private key but not value on public key .
   * @param store an {@link IParasoftPreferenceStore}
   * @param sKey a public key of property in store
   * @return true if there is private value for public key. False otherwise
   */
  public static boolean hasPrivateValue ( IParasoftPreferenceStore store , String sKey )
  {
    // True only when "_key" is present and "key" holds no value of its own; a value under the
    // public key wins.
    String sPrivateKey = toPrivateKey( sKey );
    if ( store.contains( sPrivateKey ) && !containsNonDefault( store, sKey ) ) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns whether specific store contains not null, nor empty value for given property. 
   * 
   * @param store given store for which we test existing not empty value for given property name
   * @param sKey public key for given property 
   * @return true if property value is not null and not blank
   */
  public static boolean hasPublicValue (IParasoftPreferenceStore store, String sKey ) {
    // Blank after trimming counts as absent, the same as null, which is returned when a private
    // value hides the public one.
    String sValue = getPublicValue( store, sKey );
    if (sValue !=null && sValue.trim().length()>0) {
      return true;
    } 
    return false;
  }
  
  /**
   * Returns real property value for given store and key for which property value is searched. If the store
   * contains a private value, then <code>null</code> is returned. Can return default value.
   * 
   * @param store given store for which value is searched
   * @param sKey searched property key
   * @return <code>null</code> if private value is present, otherwise real value or default value.
   */
  public static String getPublicValue( IParasoftPreferenceStore store, String sKey ) 
  {
    // Order: an explicit value first, then the default only when there is no private key, else
    // null.
    if (containsNonDefault(store, sKey)) {
      return store.getString( sKey );
    } else if ( !store.contains( toPrivateKey( sKey ) ) ){
      return store.getDefaultString( sKey );
    }
    return null;
  }
  

  /**
   * Returns true, if given key is among the preference names of the store, otherwise false.
   * 
   * @param store
   * @param sKey
   * @return true if the store contains a non-default value for the key
   */
  public static boolean containsNonDefault( IParasoftPreferenceStore store, String sKey )
  {
    // Scans preferenceNames linearly, so the cost grows with the store's size; a default-only key
    // does not count.
    String[] keys = store.preferenceNames();
    for(String sPreferenceKey :keys) {
      if( sPreferenceKey.equals( sKey ) ) {
        return true;
      }
    }
    return false;
  }


}
