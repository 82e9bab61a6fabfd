package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holder for the change status of resources and tests. Every collection starts empty, so the
 * getters never return null until a setter is given null.
 */
public class ModifiedDTO implements IModifiedDTO {

  // resources removed and modified by user
  private List<Resource> _modifiedResources = new ArrayList<Resource>( 0 );
  // tests with removed impact, but present in xml report
  private Set<String> _modifiedRelatedTests = new HashSet<String>( 0 );
  // tests that are impacted by some valid resource (existing + modified)
  private List<Resource> _modifiedTestResources = new ArrayList<Resource>( 0 );
  // suites that are impacted by some valid resource (existing + modified)
  private List<Resource> _modifiedSuiteResources = new ArrayList<Resource>( 0 );
  // tests passed from coverage file
  private List<Resource> _affectedTestResources = new ArrayList<Resource>( 0 );


  @Override
  public List<Resource> getModifiedResources() {
    return _modifiedResources;
  }

  /**
   * Stores the caller's list as is without copying, so later changes by the caller show through
   * the getter.
   */
  public void setModifiedResources( List<Resource> modifiedResources ) {
    _modifiedResources = modifiedResources;
  }

  @Override
  public List<Resource> getModifiedTestResources() {
    return _modifiedTestResources;
  }

  public void setModifiedTestResources( List<Resource> modifiedTestResources ) {
    _modifiedTestResources = modifiedTestResources;
  }

  @Override
  public List<Resource> getModifiedSuiteResources() {
    return _modifiedSuiteResources;
  }

  public void setModifiedSuiteResources( List<Resource> modifiedSuiteResources ) {
    _modifiedSuiteResources = modifiedSuiteResources;
  }

  @Override
  public Set<String> getModifiedRelatedTests() {
    return _modifiedRelatedTests;
  }

  /**
   * Replaces the whole set. The set is kept by reference, so duplicates are removed only if the
   * given set does that itself.
   */
  public void setModifiedRelatedTests( Set<String> modifiedRelatedTests ) {
    _modifiedRelatedTests = modifiedRelatedTests;
  }

  @Override
  public List<Resource> getAffectedTestResources() {
    return _affectedTestResources;
  }

  public void setAffectedTestResources( List<Resource> affectedTestResources ) {
    _affectedTestResources = affectedTestResources;
  }

}
