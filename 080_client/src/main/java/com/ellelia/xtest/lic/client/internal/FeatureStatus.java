/*
 * Holds one feature name with its license status in final fields; the constructor assigns both and
 * then throws IllegalArgumentException if either is null, so an instance that was built never
 * returns null from its getters.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.lic.client.LicenseStatus;

public class FeatureStatus {

  private final String _sFeatureName;
  private final LicenseStatus _status;
  
  public FeatureStatus( String sFeatureName, LicenseStatus status ) {
    _sFeatureName = sFeatureName;
    _status = status;
    if(_sFeatureName == null) {
      throw new IllegalArgumentException( "Feature name cannot be null!" );
    }
    if(_status == null) {
      throw new IllegalArgumentException( "Status cannot be null!" );
    }
  }
  
  public String getFeatureName() {
    return _sFeatureName;
  }
  
  public LicenseStatus getStatus() {
    return _status;
  }
  
}
