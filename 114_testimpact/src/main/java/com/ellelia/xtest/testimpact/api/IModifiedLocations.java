package com.ellelia.xtest.testimpact.api;

import java.util.List;
import java.util.Map;

/**
 * Changed locations, where T is the form of the old location, a report id string or a file path.
 */
public interface IModifiedLocations<T> {

   /**
    * Returns a collection of storage locations of tests, for which the coverage data associated with the location have been modified.
    * 
    * @return the collection of tests storage locations, list may be empty but never <code>null</code>.
    */
   public <K extends IResourceData> List<K> getExistingResources();
   
   
   
   /**
    * Returns a mapping collection of keys representing location of tests, for which the coverage data associated with the location have been modified to a value representing the same location in the older state:
    * mapping ( modifiedTestLocation -> the old location ) .
    * The mapping is retrieved using a TIA locationId, which is common in the modified locations in new state and the older state. 
    * Mapping may contain entries, for which the old location is <code>null</code>.
    * 
    * @return the locations mapping collection, the collection may be empty but never <code>null</code>.
    */   
   public Map<String, T> getModifiedResourcesMapping();
}
