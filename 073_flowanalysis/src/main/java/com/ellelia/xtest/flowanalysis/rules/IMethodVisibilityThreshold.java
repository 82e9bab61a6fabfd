package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Visibility limit of methods whose parameters are considered.
 */
public interface IMethodVisibilityThreshold {

  String getIdentifier();

  /**
   * @return <code>true</code> when the method is more visible than the threshold allows
   */
  boolean isAllowedThresholdExceeded( IModelMethod modelMethod );
}
