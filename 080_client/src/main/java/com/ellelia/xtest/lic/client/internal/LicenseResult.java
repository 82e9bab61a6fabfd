package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.lic.client.LicenseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an authorization result of a license checking
 */
public class LicenseResult {

    private final LicenseStatus _status;
    private final List<FeatureStatus> _features;
    private final long _duration;

    public LicenseResult( LicenseStatus status ) {
      // Uses 15 as the default duration; isDefaultDuration compares against the same literal, so
      // both must change together.
      this(status, 15);
    }  
    public LicenseResult( LicenseStatus status, long duration ) {
      this(status, duration, null);
    }  
      
    public LicenseResult( LicenseStatus status, FeatureStatus[] featureStatuses ) {
      this(status, 15, featureStatuses);
    }    
    public LicenseResult( LicenseStatus status, long duration, FeatureStatus []featureStatuses  ) {
      _status     = status;
      _duration = duration;
      // Copies the array into a new list, so later changes to the caller's array do not affect
      // this result; a null array yields an empty list.
      _features = new ArrayList<FeatureStatus>();
      if( featureStatuses != null ) {
        for( FeatureStatus fs : featureStatuses ) {
          _features.add( fs );
        }
      }
    }

    /** @return  an overall status */
    public LicenseStatus getStatus() {
      return _status;
    }

    /**
     * @return if there are any features statuses
     */
    public boolean containFeatureStatuses() {
      if( _features.size() > 0 ) {
        return true;
      }
      return false;
    }

    /**
     * @return  the feature statuses
     */
    public FeatureStatus[] getFeatureStatuses() {
      // Returns a fresh array on each call, so callers cannot modify the internal list.
      return _features.toArray( new FeatureStatus[ _features.size() ] );
    }


    /**
     * @return if the duration is the default one
     */
    public boolean isDefaultDuration() {
      // True only for the exact value 15, including when 15 was passed explicitly to a
      // constructor.
      if( getDuration() == 15 ) {
        return true;
      }
      return false;
    }

    /**
     * @return  the duration
     */
    public long getDuration() {
      return _duration;
    }

    @Override
    public String toString() {
      return getStatus().toString();
    }

    /** @return whether a connection to the license server can be established */
    public boolean isServerReachable() {
        return getStatus().isServerReachable();
    }
}
