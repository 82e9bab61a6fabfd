/*
 * Mutable holder for the modification stage's result, filled through setters after construction.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModifiedDTO implements IModifiedDTO
{
    /**
     * Each field starts as an empty collection, so getters return non-null values until a setter
     * replaces them. Setters store the given reference directly, so the caller's later changes
     * stay visible, and a null argument becomes the returned value.
     */
    private List<Resource> _modifiedResources = new ArrayList<Resource>(0);
    /**
     * Because this is a set, a duplicate string is kept only once.
     */
    private Set<String> _modifiedRelatedTests = new HashSet<String>(0);
    private List<Resource> _modifiedTestResources = new ArrayList<Resource>(0);
    private List<Resource> _modifiedSuiteResources = new ArrayList<Resource>(0);


  @Override
  public List<Resource> getModifiedResources()
  {
    return _modifiedResources;
  }

  public void setModifiedResources(final List<Resource> modifiedResources)
  {
    this._modifiedResources = modifiedResources;
  }

  @Override
  public List<Resource> getModifiedTestResources(){
    return _modifiedTestResources;
  }

  public void setModifiedTestResources(final List<Resource> modifiedTestResources){
    this._modifiedTestResources = modifiedTestResources;
  }

  @Override
  public List<Resource> getModifiedSuiteResources(){
    return _modifiedSuiteResources;
  }

  public void setModifiedSuiteResources(final List<Resource> modifiedSuiteResources){
    this._modifiedSuiteResources = modifiedSuiteResources;
  }

  @Override
  public Set<String> getModifiedRelatedTests()
  {
    return _modifiedRelatedTests;
  }


  public void setModifiedRelatedTests(final Set<String> modifiedRelatedTests)
  {
    this._modifiedRelatedTests = modifiedRelatedTests;
  }
}
