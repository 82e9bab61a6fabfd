package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;

/**
 * Helpers for building method matchers from models.
 */
public final class UModelsUtil {

  private UModelsUtil() {}

  /**
   * @return matcher of the calls of the methods the models define for the aspect
   */
  public static <T> IMethodCallMatcher<T> createMatcher( IModelersBuilder<T> builder, ModelAspectId aspect ) {
    // A new matcher is built on each call, and nothing is cached here.
    return new MethodCallMatcher<T>( UModels.<T>getModeler( builder, aspect ) );
  }
}
