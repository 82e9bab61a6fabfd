/*
 * Reports calls whose salt argument is an array made up only of constant values. The constructor
 * turns the given exclusion-table stream into a model for the SALT aspect and wraps it in a call
 * matcher. While paths are simulated, the detector puts the regions of all-constant arrays into
 * tracked sets. A set is cleared when a non-constant value is stored into one of its arrays, or
 * when such an array is passed to a call whose exit directly follows its entry. On each call
 * entry, an affected argument is reported if it is a temporary holding a constant array or if its
 * region is still tracked.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public class DotNetRandomSaltRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Built from the SALT modeler only; on each MethodEntering it yields the call's affected
   * arguments together with their regions.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _saltBufferByteMatcher;

  public DotNetRandomSaltRuleEnforcer( ParameterizableMap parametersMap,
                                       IRuleDescriptor descriptor,
                                       InputStream saltExclusionTableStream ) {
    super( parametersMap, descriptor );
    // A single interpreter is used, tied to ModelAspectId.SALT under the key "salt", so the
    // matcher below is built from that aspect's modeler.
    final IModelInterpreter[] aModelInterpreters = new IModelInterpreter[]{
      new SimpleModelAspectInterpreter( ModelAspectId.SALT, "salt" )
    };
    final IModelersBuilder<ModelMethodDescriptor> builder =
      UModels.buildModel( new InputStream[]{saltExclusionTableStream}, aModelInterpreters );

    _saltBufferByteMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.SALT ) );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    // Each call creates a new detector bound to the given rule state, so tracked sets belong to
    // that state and not to the enforcer.
    return new DotNetRandomSaltVD( state );
  }

  private class DotNetRandomSaltVD
    extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected DotNetRandomSaltVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );

      if( element instanceof ISingleDefinition ) {
        final ISingleDefinition singleDefinition = (ISingleDefinition)element;
        // A store into an array element ends tracking of that array if the stored value is not
        // constant, because the array is no longer all-constant; for example salt[0] = 1 keeps it
        // tracked, while salt[0] = x clears its whole set.
        if( singleDefinition.getDefinedVariable() instanceof ArrayElementAccess ) {
          final ArrayElementAccess arrayAccess = (ArrayElementAccess)singleDefinition.getDefinedVariable();
          // when adding a non-constant value to array we have to clear it
          // from tracked set
          if( isConstant( singleDefinition.getDefiningExpression() ) ) {
            return;
          }
          // The region can be null when the simulation has none for the array; in that case
          // nothing is cleared.
          final Region arrayRegion =
            USimulationStateReading.getRegion( getPath().getSimulationState(), arrayAccess.getArray() );
          final TrackedSet trackedSet;
          if( arrayRegion != null ) {
            // getFirstContainsTrackedSet gives the first set holding the region, or null if none
            // does.
            trackedSet = getState().getFirstContainsTrackedSet( arrayRegion );
          } else {
            trackedSet = null;
          }
          if( trackedSet != null ) {
            trackedSet.clear();
          }
        }
        else {
          // Any other definition whose value is a fully constant array, either an array
          // initialiser or an lvalue that refers to one, starts tracking the region of the defined
          // variable.
          if( isConstantArray( singleDefinition.getDefiningExpression() ) ) {
            final Region definedVariableRegion =
              USimulationStateReading.getRegion( getPath().getSimulationState(), singleDefinition.getDefinedVariable() );
            if( definedVariableRegion == null ) {
              return;
            }
            // This variable was not in any tracked set, so we need to add it anyway.
            final TrackedSet trackedSet = getState().getFirstContainsTrackedSet( definedVariableRegion );
            // A region is added only when no set holds it yet, so a second constant definition of
            // the same variable does not put it into another set.
            if( trackedSet == null ) {
              getState().getFirstEmptyTrackedSet().add( definedVariableRegion );
            }
          }
        }
      }

      // The listener is called once for each affected element the matcher finds in this call; each
      // one that passes the test below raises its own violation.
      if( element instanceof MethodEntering ) {
        UAffectedElement.invokeActionOnAffectedElement( _saltBufferByteMatcher,
                                                        ((MethodEntering)element).getMethodCall(),
                                                        getState(),
                                                        new AbstractAffectedElementListener() {

            @Override
            public void performAction( ILValue affectedElement, Region region ) {
              // Because && binds tighter than ||, this reads as (temporary that holds a constant
              // array) or (region already tracked); a tracked region is enough on its own,
              // whatever the kind of lvalue.
              if( affectedElement instanceof TemporaryVariable && isConstantArray( affectedElement )
                || getState().getFirstContainsTrackedSet( region ) != null ) {
                final String sName = UExpressionDumper.getPresentationForExpression( getPath(), affectedElement );
                final String sMessage =
                  UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{sName} );
                violateAndContinueFlow( sMessage );
              }
            }

          } );
      }

      // clear arguments passed to calls that were not simulated
      if( element instanceof MethodExit
        && getPath().getPathElementFromEnd( 1 ) instanceof MethodEntering ) {
        // The element before this exit is the call's own entry, so no callee body was walked;
        // tracking is dropped for each lvalue argument, since what the callee did to it is not
        // known.
        final MethodExit methodExit = (MethodExit)element;
        for( ISimpleExpression param : methodExit.getMethodCall().getParameters() ) {
          if( param instanceof ILValue ) {
            final Region region =
              USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)param );
            final TrackedSet trackedSet;
            if( region != null ) {
              trackedSet = getState().getFirstContainsTrackedSet( region );
            } else {
              trackedSet = null;
            }
            if( trackedSet != null ) {
              trackedSet.clear();
            }
          }
        }
      }
    }

    /**
     * Returns the provider only when it is an ArrayInitValueProvider, in one of two cases: an
     * ArrayInitExpression given directly, or an array-typed lvalue whose region, or the target
     * that region refers to, is an ArrayRegion. Every other case gives null.
     */
    private ArrayInitValueProvider getArrayInitValueProvider( IExpression expression ) {
      if( expression instanceof ArrayInitExpression ) {
        final IValueProvider valueProvider = ((ArrayInitExpression)expression).getValueProvider();
        return valueProvider instanceof ArrayInitValueProvider ? (ArrayInitValueProvider)valueProvider : null;
      } else if( expression instanceof ILValue ) {
        final ILValue lvalue = (ILValue)expression;
        // Non-array lvalues are rejected before any region lookup.
        if( !lvalue.getType().isArray() ) {
          return null;
        }
        final ArrayRegion region = getArrayRegion( lvalue );
        if( region == null ) {
          return null;
        }
        final IValueProvider valueProvider = region.getValueProvider();
        return valueProvider instanceof ArrayInitValueProvider ? (ArrayInitValueProvider)valueProvider : null;
      }
      return null;
    }

    /**
     * True only when a provider exists and every accessed value resolves to a Constant. An
     * initialiser with no accessed values also gives true, because the loop never runs.
     */
    private boolean isConstantArray( IExpression expression ) {
      final ArrayInitValueProvider provider = getArrayInitValueProvider( expression );
      if( provider == null ) {
        return false;
      }
      for( ISimpleExpression entry : provider.getAccessedValues() ) {
        if( !isConstant( entry ) ) {
          return false;
        }
      }
      return true;
    }

    /**
     * Uses the variable's own region if it is an array region; otherwise it follows a reference,
     * such as a variable pointing at an array, to that region's target.
     */
    private ArrayRegion getArrayRegion( ILValue arrayExpr ) {
      final Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), arrayExpr );
      if( region instanceof ArrayRegion ) {
        return (ArrayRegion)region;
      }
      final Region refRegion =
        region != null ? USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region ) : null;
      return refRegion instanceof ArrayRegion ? (ArrayRegion)refRegion : null;
    }

    /**
     * Simple expressions are first resolved through the current simulation state, so a variable
     * that now holds a known constant counts as constant; other expressions are tested as they
     * stand.
     */
    private boolean isConstant( IExpression expression ) {
      final IExpression value =
        (expression instanceof ISimpleExpression
          ? USimulationStateReading.getValue( getPath().getSimulationState(),
                                              (ISimpleExpression)expression )
            : expression);
      return value instanceof Constant;
    }
  }

}
