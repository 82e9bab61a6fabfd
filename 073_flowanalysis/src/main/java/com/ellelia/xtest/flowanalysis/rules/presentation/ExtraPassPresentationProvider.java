package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks the important elements of an already built violation path in an extra pass: walking the
 * path backwards from its end, the last assignment of the highlighted expression is important,
 * then the last assignments of the values it was computed from, and so on.
 */
public class ExtraPassPresentationProvider {

  /**
   * Walks the path from its end toward the start and stops early once no expression is left to
   * track, so elements before the origin of every tracked value are never visited. With a null
   * expression nothing is marked.
   */
  public void analyzePath( PathBuildingEnvironment environment, FlowPath path, ISimpleExpression importantExpression,
                           SimulationBasedRuleEnforcer ruleEnforcer, Set<Integer> importantElements,
                           ViolationPathComments comments ) {
    if( importantExpression == null ) {
      return;
    }
    Set<ISimpleExpression> tracked = new HashSet<ISimpleExpression>();
    tracked.add( importantExpression );
    // Going backwards, the first definition met for a tracked value is its last assignment on the
    // path; earlier assignments of that value are then no longer tracked.
    for( int i = path.getSize() - 1; i >= 0 && !tracked.isEmpty(); i-- ) {
      IPathElement element = path.getElementPointer( i ).getPathElement();
      if( !( element instanceof IDefinition ) ) {
        continue;
      }
      IDefinition definition = (IDefinition)element;
      ILValue[] aDefined = definition.getDefinedVariables();
      boolean bDefinesTracked = false;
      for( ILValue defined : aDefined ) {
        // Remove, not contains: once its defining element is found, the value stops being tracked,
        // so it is marked only once.
        if( tracked.remove( defined ) ) {
          bDefinesTracked = true;
        }
      }
      if( bDefinesTracked ) {
        // Indices are counted from the start of the path, as getElementPointer takes them.
        importantElements.add( Integer.valueOf( i ) );
        // Only the l-values among the defining values are followed; constants and other
        // expressions end the chain.
        tracked.addAll( getUsedLValues( definition ) );
      }
    }
  }

  private static Collection<ISimpleExpression> getUsedLValues( IDefinition definition ) {
    List<ISimpleExpression> result = new ArrayList<ISimpleExpression>();
    ISimpleExpression[] aValues = definition.getDefiningValues();
    // A definition without defining values adds nothing to track.
    if( aValues != null ) {
      for( ISimpleExpression value : aValues ) {
        if( value instanceof ILValue ) {
          result.add( value );
        }
      }
    }
    return result;
  }
}
