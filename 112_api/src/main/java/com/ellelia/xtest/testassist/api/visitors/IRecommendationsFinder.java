package com.ellelia.xtest.testassist.api.visitors;

/**
 * Visitor implemented by extensions in flow tree that should return some results.
 */
public interface IRecommendationsFinder extends IFlowTreeVisitor {
}
