/*
 * Result of the modification stage: changed resources, split into test and suite kinds, plus a set
 * of strings for related tests.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.util.List;
import java.util.Set;

public interface IModifiedDTO
{
  List<Resource> getModifiedResources();
  List<Resource> getModifiedTestResources();
  List<Resource> getModifiedSuiteResources();

  Set<String> getModifiedRelatedTests();
}
