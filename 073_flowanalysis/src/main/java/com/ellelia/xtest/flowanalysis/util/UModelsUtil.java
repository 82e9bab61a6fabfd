package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;

/**
 * Helpers for building method matchers from models.
 */
public final class UModelsUtil {

  private UModelsUtil() {}

  /**
   * @return matcher of the methods the models define for the aspect
   */
  public static <T> AbstractMethodMatcher<T> createMatcher( IModelersBuilder<T> builder, ModelAspectId aspect ) {
    return UModels.getModeler( builder, aspect );
  }
}
