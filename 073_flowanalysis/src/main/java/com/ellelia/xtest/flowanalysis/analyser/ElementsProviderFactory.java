/*
 * Hands out one cached elements provider per path building environment and direction, keeping
 * separate maps for forward and backward providers so the same environment can have one of each.
 * Lookups rely on PathBuildingEnvironment equality.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import java.util.HashMap;
import java.util.Map;

public final class ElementsProviderFactory {
  
  /**
   * Synchronized so the two unsynchronized HashMaps are only touched under the factory's lock.
   * FORWARD selects the next-element provider; any other type, including null, gives the
   * previous-element provider.
   */
  public synchronized AbstractElementsProvider getElementsProvider( PathBuildingEnvironment env, PathGrowthEvent.Type type )
  {
    if ( PathGrowthEvent.Type.FORWARD.equals( type ) ) {
      return getNextFlowElementsProvider( env );
    }
    return getPrevFlowElementsProvider( env );
  }
  
  private NextFlowElementsProvider getNextFlowElementsProvider( PathBuildingEnvironment env )
  {
    NextFlowElementsProvider result = _nextFlowElementsProvidersMap.get( env );
    if( result == null ) {
      result = new NextFlowElementsProvider( env );
      _nextFlowElementsProvidersMap.put( env, result );
    }
      
    return result;
  }
  
  private PreviousFlowElementsProvider getPrevFlowElementsProvider( PathBuildingEnvironment env )
  {
    PreviousFlowElementsProvider result = _prevFlowElementsProvidersMap.get( env );
    if( result == null ) {
      result = new PreviousFlowElementsProvider( env );
      _prevFlowElementsProvidersMap.put( env, result );
    }
    return result;
  }

  public ElementsProviderFactory() {
    _prevFlowElementsProvidersMap = new HashMap<PathBuildingEnvironment,PreviousFlowElementsProvider>();
    _nextFlowElementsProvidersMap = new HashMap<PathBuildingEnvironment,NextFlowElementsProvider>();
  }
  
  private final Map<PathBuildingEnvironment,PreviousFlowElementsProvider> _prevFlowElementsProvidersMap;
  private final Map<PathBuildingEnvironment,NextFlowElementsProvider> _nextFlowElementsProvidersMap;
}
