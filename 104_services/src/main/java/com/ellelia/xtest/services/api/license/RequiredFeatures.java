package com.ellelia.xtest.services.api.license;

import java.util.Arrays;

/**
 * Used to describe available features for necessity of existence in the license.
 * If the given features are not present, then a feature is not enabled during tool execution(for tool elements).
 */
public final class RequiredFeatures {
  
  private final int _limitValue;
  private final LicenseFeature[] _features;
  private final CheckStrategy _checkStrategy;

  /**
   * How multiple features are matched in the license.
   */
  public enum CheckStrategy {
    ANY, ALL 
  } 
  
  /**
   * Features array from params
   * CheckStrategy = CheckStrategy.ANY (default)
   * @param features The features that you need (if there are features, otherwise the constants {@link #ALWAYS_ENABLE} or {@link #ALWAYS_DISABLE}).
   */
  public RequiredFeatures( LicenseFeature ... features ) {
    // A no-argument call yields an empty array; ALWAYS_ENABLE and ALWAYS_DISABLE are both built
    // this way and differ only by identity, so compare them with ==.
    this(features, CheckStrategy.ANY);
  }

  public RequiredFeatures( LicenseFeature[] features, CheckStrategy checkStrategy ) {
    // Default limit is -1, the same value as ILicenseService.NO_LIMIT.
    this( features, checkStrategy, -1 );
  }

  /**
   * CheckStrategy = CheckStrategy.ANY
   * @param aFeatures
   * @param limit
   */
  public RequiredFeatures( LicenseFeature[] aFeatures, int limit ) {
    this( aFeatures, CheckStrategy.ANY, limit );
  }

  /**
   * @param features
   * @param checkStrategy
   * @param limit
   */
  public RequiredFeatures( LicenseFeature[] features,
                            CheckStrategy checkStrategy,
                            int limit ) {
    // The array is stored without a copy, so caller changes show through getFeatures.
    _features = features;
    _checkStrategy = checkStrategy;
    _limitValue = limit;
  }
  
  public LicenseFeature[] getFeatures() {
    return _features;
  }

  public int getLimit() {
    return _limitValue;
  }
  
  public CheckStrategy getCheckStrategy() {
    return _checkStrategy;
  }
  
  @Override
  public String toString() {
    // Example: "ANY: [A, B]".
    return _checkStrategy + ": " + Arrays.asList( _features );
  }
  
  
  /**
   * Use in case if you need to disable all elements disregarding of the license.
   */
  public static final RequiredFeatures ALWAYS_DISABLE = new RequiredFeatures();
  /**
   * Use in case if you need to enable all elements disregarding of the license.
   */
  public static final RequiredFeatures ALWAYS_ENABLE = new RequiredFeatures();

}
