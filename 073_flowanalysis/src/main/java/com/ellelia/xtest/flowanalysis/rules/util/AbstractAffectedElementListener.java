package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Receives the elements of a method call that a model marks as affected, with their regions (see
 * {@link UAffectedElement}). Subclasses override the variant they need; by default an lvalue
 * element is passed on to {@link #performAction(ILValue, Region)} and other elements are ignored.
 */
public abstract class AbstractAffectedElementListener {

  /**
   * Override this variant to receive non-lvalue elements too; the region passed may be null.
   */
  public void performAction( ISimpleExpression expression, Region region ) {
    if( expression instanceof ILValue ) {
      performAction( (ILValue)expression, region );
    }
  }

  public void performAction( ILValue variable, Region region ) {
  }
}
