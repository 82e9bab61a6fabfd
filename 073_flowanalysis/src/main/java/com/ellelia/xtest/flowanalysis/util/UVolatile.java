package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

/**
 * Handling of volatile variables: their value may change at any time, so the simulation does not
 * rely on it.
 */
public final class UVolatile {

  /**
   * errno is recognized only by this name.
   */
  private static final String _ERRNO = "errno"; //$NON-NLS-1$

  private UVolatile() {}

  /**
   * @return <code>true</code> when the control value of the conditional is a volatile variable
   *         other than errno
   */
  public static boolean isVolatileAndNotErrno( IConditional conditional, ISimpleExpression controlValue,
                                               ISimulationContext context ) {
    // Only lvalues can be volatile, so constants and other expressions give false.
    if( !(controlValue instanceof ILValue) ) {
      return false;
    }
    // errno is excluded only when the expression is a named variable with that name.
    if( controlValue instanceof INamedVariable && _ERRNO.equals( ((INamedVariable)controlValue).getName() ) ) {
      return false;
    }
    return isVolatile( (ILValue)controlValue );
  }

  /**
   * After a call of a method that was not simulated, the volatile globals get new unknown values.
   */
  public static void setVolatileToUnknown( final ISimulationContext context ) {
    final PathSimulationState state = context.getSimulationState();
    // Regions are collected first and set after the visit ends, so the globals are not changed
    // while they are being visited.
    final List<Region> volatileRegions = new ArrayList<Region>();
    state.getEnvironment().globals().visitSimpleLValueRegionPairs( new ISimpleLValueRegionVisitor() {
      @Override
      public void visit( ISimpleLValue variable, Region region ) {
        // Only scalar regions of global variables get new values, and errno keeps its value.
        if( variable instanceof GlobalVariable && region instanceof ScalarRegion && isVolatile( variable )
            && !_ERRNO.equals( ((GlobalVariable)variable).getName() ) ) {
          volatileRegions.add( region );
        }
      }
    } );
    for( Region region : volatileRegions ) {
      state.setValue( region, state.createUnknownValue(), context );
    }
  }

  /**
   * Nothing is cached between analyses.
   */
  public static void cleanUp() {
    // no cached data
  }

  private static boolean isVolatile( ILValue lValue ) {
    IModelGeneralType type = lValue.getType();
    // A variable is volatile by its type's qualifier or, for a field access, by the field's flag.
    if( type != null && UModelGeneralType.isVolatile( type ) ) {
      return true;
    }
    if( lValue instanceof FieldAccess ) {
      return UFlags.isVolatile( ((FieldAccess)lValue).getField().getFlags() );
    }
    return false;
  }
}
