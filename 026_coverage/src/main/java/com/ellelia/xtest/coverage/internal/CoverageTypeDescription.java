/*
 * Adapts a coverage type factory to ICoverageTypeDescription. The id and both display names are
 * passed straight through to the factory. The coverable-elements name comes from the factory's
 * message provider, which is obtained for the stored coverage manager.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.internal.markers.ICoverageMessageProvider;

public class CoverageTypeDescription implements ICoverageTypeDescription {

  private final ICoverageTypeFactory _cvgFactory;
  private final ICoverageManager _cvgManager;

  public CoverageTypeDescription( ICoverageTypeFactory factory, ICoverageManager cvgManager ) {
    _cvgFactory = factory;
    _cvgManager = cvgManager;
  }

  public String getId() {
    return _cvgFactory.getId();
  }
  
  public String getDisplayName() {
    return _cvgFactory.getDisplayName();
  }
  
  public String getShortDisplayName() {
    return _cvgFactory.getShortDisplayName();
  }

  public String getCoverableElementsName() {
    // The provider is requested again on every call, using the manager given at construction.
    ICoverageMessageProvider msgProvider = _cvgFactory.getMessageProvider( _cvgManager );
    return msgProvider.getCoverableElementsName();
  }

}
