/*
 * Wraps another visibility threshold, delegating its identifier and text form while widening the
 * exceeded test.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;

/**
 * Visibility threshold that also treats methods with global visibility
 * as exceeding the allowed threshold.
 */
public class MemberMethodVisibilityThreshold implements IMethodVisibilityThreshold {

   private final IMethodVisibilityThreshold _threshold;

   public MemberMethodVisibilityThreshold( IMethodVisibilityThreshold threshold ) {
      _threshold = threshold;
   }

   @Override
   public String getIdentifier() {
      return _threshold.getIdentifier();
   }

   @Override
   public boolean isAllowedThresholdExceeded( IModelMethod modelMethod ) {
      // Global methods return true without consulting the wrapped threshold; all other methods use
      // its answer.
      return ( UModelMethod.isGlobalMethod( modelMethod ) || _threshold.isAllowedThresholdExceeded( modelMethod ) );
   }

   @Override
   public String toString() {
      return _threshold.toString();
   }

}
