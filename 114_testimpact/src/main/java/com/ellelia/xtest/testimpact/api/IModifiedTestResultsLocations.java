package com.ellelia.xtest.testimpact.api;

import java.util.List;

/**
 * Adds the test and suite level views, plus test results, to the modified locations.
 */
public interface IModifiedTestResultsLocations<T> extends IModifiedLocations<T>{

   /**
    * Returns a collection of storage locations of tests, for which the coverage data associated with the location have been modified.
    * 
    * @return the collection of tests storage locations, list may be empty but never <code>null</code>.
    */
   public <K extends IResourceData> List<K> getExistingTestResources();
   
   
   /** 
    *  
    * @return the collection of tests storage locations, list may be empty but never <code>null</code>.
    */
   public <K extends IResourceData> List<K> getExistingSuiteResources();
   
   /**
    * Test info read from the target report for the existing tests.
    */
   public List<ITestInfo> getExistingReportTestsInfo();
   
   public List<ITestProjectInfo> getTestData();
   
}
