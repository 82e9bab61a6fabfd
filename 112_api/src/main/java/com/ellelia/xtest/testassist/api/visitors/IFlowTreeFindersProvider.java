package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Collection;

/**
 * Service that supplies recommendation finder descriptors; each descriptor creates its own finder
 * instance.
 */
public interface IFlowTreeFindersProvider extends IParasoftService {

  /**
   * Creates descriptors of the recommendation finders provided by this service.
   */
  Collection<IRecommendationsFinderDescriptor> createFinders();

}
