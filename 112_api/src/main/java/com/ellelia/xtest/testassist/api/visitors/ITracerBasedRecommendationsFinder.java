package com.ellelia.xtest.testassist.api.visitors;

/**
 * Model visitor used to find Construction methods associated with model classes. Information about
 * these associations is stored in parameters of <code>visit</code> methods. visit methods store
 * collected data during model tree traversal.
 */
public interface ITracerBasedRecommendationsFinder extends IRecommendationsFinder {

}
