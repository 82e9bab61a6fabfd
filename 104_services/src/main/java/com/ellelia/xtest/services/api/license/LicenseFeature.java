package com.ellelia.xtest.services.api.license;

import java.util.List;

/**
 * License feature used by the products to obtain the required licenses.
 */
public class LicenseFeature {

  private final String _sFeatureName;
  private final String _sFeatureDisplayName;
  private final List<String> _featureAliases;

  /**
   * @param sFeatureName - name of feature
   * @throws IllegalArgumentException - if feature name is null or empty
   */
  public LicenseFeature( String sFeatureName ) {
    // Name doubles as display name, so both checks apply to the same string.
    this( sFeatureName, sFeatureName, null );
  }

  /**
   * @param sFeatureName         - name of feature
   * @param sFeatureDisplayName  - display name of feature
   * @throws IllegalArgumentException - if feature name is null or empty
   */
  public LicenseFeature( String sFeatureName, String sFeatureDisplayName ) {
    this( sFeatureName, sFeatureDisplayName, null );
  }
  
  /**
   * @param sFeatureName        - name of feature
   * @param sFeatureDisplayName - display name of feature
   * @param featureAliases      - list of aliases of feature (represents name of feature in previous versions of product)
   * @throws IllegalArgumentException - if feature name is null or empty
   */
  public LicenseFeature( String sFeatureName, String sFeatureDisplayName, List<String> featureAliases ) {
    // Blank names are rejected via trim, but the name is stored untrimmed, so " A" and "A" are
    // different features.
    if( sFeatureName == null || sFeatureName.trim().length() <= 0 ) {
      throw new IllegalArgumentException( "LicenseFeature can't be null or empty" );
    }
    if( sFeatureDisplayName == null || sFeatureDisplayName.trim().length() == 0 ) {
      throw new IllegalArgumentException( "LicenseFeature display name can't be null or empty" );      
    }
    _sFeatureName = sFeatureName;
    _sFeatureDisplayName = sFeatureDisplayName;
    // Aliases may be null and are stored without a copy.
    _featureAliases = featureAliases;
  }

  /**
   * @return feature name
   */
  public String getName() {
    return _sFeatureName;
  }
  
  /**
   * @return feature display name
   */
  public String getDisplayName(){
    return _sFeatureDisplayName;
  }  
  
  /**
   * Aliases of feature (represents name of feature in earlier versions of product)
   * 
   * @return list of aliases of feature
   */
  public List<String> getFeatureAliases() {
    return _featureAliases;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _sFeatureName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object object ) {
    // Equality is by case-sensitive name only; display name and aliases are ignored. A subclass
    // instance with the same name counts as equal.
    if( !( object instanceof LicenseFeature ) ) {
      return false;
    }

    LicenseFeature licenseFeature = (LicenseFeature)object;
    return _sFeatureName.equals( licenseFeature.getName() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
     return _sFeatureName.hashCode();
  }
}
