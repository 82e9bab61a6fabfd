package com.ellelia.xtest.services.api.license;

import java.util.List;

/**
 * Represent edition of the license.
 */
public class LicenseEdition {

  /**
   * These fields are static but not final, so they can be reassigned at run time.
   */
  public static String DESKTOP_EDITION = "desktop_edition";
  
  /**
   * @deprecated - Don't use this anymore.
   */
  public static String DESKTOP_COMPLIANCE_EDITION = DESKTOP_EDITION;
  
  public static String SERVER_EDITION = "server_edition";
  
  /**
   * @deprecated - Don't use this anymore.
   */
  public static String SERVER_COMPLIANCE_EDITION = "server_compliance_edition";
  
  public static String CUSTOM_EDITION = "custom_edition";
  
  private final String _sKey, _sDisplayName;
  private final LicenseFeature[] _aEditionFeatures;
  private final List<String> _editionAliases;
  
  public LicenseEdition( String sKey, String sDisplayName, LicenseFeature[] aEditionFeatures ) {
  	// Aliases are left null here, so getAliases can return null.
  	this( sKey, sDisplayName, aEditionFeatures, null );
  }

  public LicenseEdition( String sKey, String sDisplayName, LicenseFeature[] aEditionFeatures, List<String> editionAliases ) {
    _sKey = sKey;
    _sDisplayName = sDisplayName;
    _aEditionFeatures = aEditionFeatures;
    _editionAliases = editionAliases;
  }

  /**
   * @return string key for edition
   */
  public String getKey() {
    return _sKey;
  }

  /**
   * @return string name for edition
   */
  public String getDisplayName() {
    return _sDisplayName;
  }

  /**
   * @return List of aliases for this edition
   */
  public List<String> getAliases() {
    return _editionAliases;
  }

  /**
   * @return features for edition (low-level). Different editions refer to the same license features. 
   */
  public LicenseFeature[] getEditionFeatures() {
    return _aEditionFeatures;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean equals( Object objEdition ) {
    // Equality and hash use only the key; display name, features and aliases are ignored. A null
    // key throws NullPointerException here and in hashCode.
    if( !( objEdition instanceof LicenseEdition ) ) {
      return false;
    }
    LicenseEdition edition = (LicenseEdition)objEdition;
    return this.getKey().equals( edition.getKey() );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final int hashCode() {
    return getKey().hashCode();
  }
}
