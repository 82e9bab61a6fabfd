package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ULanguage;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Negative value detector ('reverse' version).
 * </p>
 * <p>
 * Searches for possibly negative values passed to parameters of methods
 * modeled as taking only non-negative values, and reports violations
 * where such a value can be negative.
 * </p>
 *
 */
public class ReverseNegativeParamRuleEnforcer extends ForwardRuleEnforcer {

  private final AbstractMethodMatcher<ModelMethodDescriptor> _nonNegativeParamMatcher;

  /**
   * Matcher for methods with correct value constraints.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher;

  /**
   * These fields are shared between the matcher, the detector and the presentation provider. They
   * hold the state of the most recent tracking call.
   */
  private IPathElement _causeElement = null;
  private IModelMethod _calledMethod = null;

  public ReverseNegativeParamRuleEnforcer( //
      ParameterizableMap parameters, InputStream[] modelStreams, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );

    // parameters taking only non negative values
    IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter( ModelAspectId.NONNEGATIVE_PARAMS, "non-negative" );
    // Only the non-negative-params aspect is interpreted, so the builder yields just that modeler.
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( modelStreams, new IModelInterpreter[]{ paramInterpreter } );
    _nonNegativeParamMatcher = builder.getModeler( ModelAspectId.NONNEGATIVE_PARAMS );

    // models to check whether correct value was passed
    IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder( modelStreams );
    // Built from the same model streams as the non-negative matcher, but through the
    // correct-values resolver.
    _correctValueMatcher = new MethodCallMatcher<ModelMethodDescriptor>( modelBuilder.getModeler( ModelAspectId.CORRECT_VALUE_MODEL ) );
  }

  @Override
  public void finalizeEnforce() {
    // Restore analysis of all methods after the rule is finished.
    super.finalizeEnforce();
    // The guide installed while matching calls stays active until this point. It is reset even if
    // no call was tracked.
    getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
  }

  @Override
  public boolean usesSlices() {
    // This rule works on slices.
    return true;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new NegativeParamPassMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new NegativeValueDetector( state );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new NegativePresentationProvider( violation.getPath() );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // this is called to optimize calculations
    // we can return here true only in places, where we know exactly that certain method will be called
    // otherwise it is better to give more general check for all calls

    if( element instanceof MethodEntering ) {
      MethodEntering entering = (MethodEntering)element;
      IMethodCall methodCall = entering.getMethodCall();
      // check if this call is among methods searched
      if( methodCall.getParameters() == null ) {
        // A call without a parameter array cannot pass a negative argument, so no suspicious point
        // is reported.
        return false;
      }
      IModelMethod calledMethod = methodCall.getTargetMethod();
      if( _nonNegativeParamMatcher.match( calledMethod ) ) {
        // A method that matches but has no associated descriptor is not a suspicious point. The
        // same descriptor is dereferenced later in `preInitialization`.
        return _nonNegativeParamMatcher.getAssociatedObject( calledMethod ) != null;
      }
    }
    return false;
  }

  // -----------------------------------------------------------------------
  // Finds all possible points where suspicious parameters have to be
  // backtracked
  // -----------------------------------------------------------------------
  private class NegativeParamPassMatcher extends ForwardSuspiciousPointMatcher {

    public NegativeParamPassMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void preInitialization( IPathElement element ) {
      super.preInitialization( element );

      // `_calledMethod` keeps the method of the most recent tracking call. The detector reads it in
      // its message text.

      if( !(element instanceof MethodEntering) ) {
        return;
      }
      MethodEntering entering = (MethodEntering)element;
      IMethodCall methodCall = entering.getMethodCall();
      IModelMethod calledMethod = methodCall.getTargetMethod();
      // Only calls for which no correct value constraint can be broken are tracked.
      if( _nonNegativeParamMatcher.match( calledMethod ) &&
          !ULValueConstraint.canAnyConstraintBeBroken( _correctValueMatcher, getState(), entering ) ) {

        // Track values passed to the non-negative parameters.
        ISimpleExpression[] exprs = methodCall.getParameters();
        if( exprs == null ) {
          return;
        }
        ModelMethodDescriptor descriptor = _nonNegativeParamMatcher.getAssociatedObject( calledMethod );
        for( int i = 0; i < exprs.length; i++ ) {
          // The descriptor is assumed non-null here, because `match` succeeded above. Only
          // parameters marked as affected by the model are examined.
          if( descriptor.getParameterDescriptor( i ).isAffected() ) {
            ISimpleExpression expr = exprs[i];
            // A temporary variable is traced back to the lvalue operand of the cast defining it.
            ILValue trackedExpr = null;
            if( expr instanceof TemporaryVariable ) {
              // Walks the path backward to the nearest assignment defining this temporary. Only a
              // cast whose first operand is an lvalue gives a tracked expression. Any other
              // temporary stays untracked.
              for( final IPathElement prevElement : getPath().backward() ) {
                IControlFlowElement prev = prevElement.getCfgElement();
                if( prev instanceof ISimpleAssignment ) {
                  ISimpleAssignment definitionCfe = (ISimpleAssignment)prev;
                  IExpression definingExpression = definitionCfe.getDefiningExpression();
                  if( definitionCfe.getDefinedVariable() == expr ) {
                    if( definingExpression instanceof CastOperatorExpression && definingExpression.getValues()[0] instanceof ILValue ) {
                      trackedExpr = (ILValue)definingExpression.getValues()[0];
                      break;
                    }
                  }
                }
              }
            }
            else if( expr instanceof ILValue ) {
              trackedExpr = (ILValue)expr;
            }
            // Unsigned operands are skipped because they can never hold a negative value. Only
            // signed lvalues become tracked regions.
            if( trackedExpr != null && !UModelGeneralType.isUnsigned( trackedExpr.getType() ) ) {
              // Adding region for the given path alerts enforcer, that path reaching here
              // should be suspicious, and further search for violation can be performed.
              // The region is added without a listener.
              addTracked( USimulationState.getRegionNoListening( getSimulationContext(), trackedExpr ) );
              _calledMethod = calledMethod;
              // Remembered so the presentation provider can mark this element with "C".
              _causeElement = element;

              // Method calls get the highest penalty and paths without entering
              // the called methods are allowed.
              getPathBuildingEnvironment().setMethodAnalysisGuide( new IMethodAnalysisGuide() {

                @Override
                public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path ) {
                  // Virtual calls are analysed with unknown targets treated exclusively.
                  return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
                }

                @Override
                public boolean allowPathWithoutMethodEntering( FlowPath path, MethodCallPathElement methodCallPathElement ) {
                  return true;
                }

                @Override
                public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement ) {
                  return true;
                }

                @Override
                public int getPenalty( FlowPath path, MethodCallPathElement methodCallPathElement ) {
                  // The highest penalty makes paths that enter called methods the least preferred.
                  // `allowPathWithoutMethodEntering` keeps paths that step over the call
                  // available.
                  return Integer.MAX_VALUE;
                }
              } );
            }
          }
        }
      }
    }
  }

  // -----------------------------------------------------------------------
  // Detects possible violation of forcing not-negative values 
  // to a certain command before this command is called
  // -----------------------------------------------------------------------
  private class NegativeValueDetector extends ForwardViolationDetector {

    protected NegativeValueDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {

      RuleState state = getState();
      PathSimulationState pathSimulationState = state.getSimulationState();
      TrackedSet set = state.getDefaultTrackedSet();
      Set<Region> regionsToRemove = new HashSet<Region>();

      for( Region region : set.getSnapshotSet() ) {
        Value value = pathSimulationState.getValue( region );
        if( value == null ) {
          continue;
        }
        // When the value folds to a numeric constant, its sign decides directly: a negative constant
        // is reported and a non-negative one stops being tracked.
        BigInteger intValue = getConstantValue( value, getSimulationContext() );
        if( intValue != null ) {
          if( intValue.signum() < 0 ) {
            violate( ReverseNegativeParamRuleEnforcer.this, UFormat.format( ReverseNegativeParamRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], _calledMethod.getName() ) );
          }
          else {
            regionsToRemove.add( region );
          }
        }
        else {
          IModelGeneralType intType = ULanguage.getInt( getSimulationContext().getLanguageDialect() );
          NumericConstant zero = UConstant.getZero( intType );
          // Zero is built in the dialect's `int` type, so the inequalities graph compares like
          // with like.
          InequalityOperator operator = state.getSimulationState().getInequalitiesGraph().compare( value, zero );
          // Only a strict `LESS_THAN` proves the value negative. `LESS_THAN_OR_EQUAL` or an
          // unknown result keeps the region tracked for later elements.
          if( operator == InequalityOperator.LESS_THAN ) {
            violate( ReverseNegativeParamRuleEnforcer.this, UFormat.format( ReverseNegativeParamRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], _calledMethod.getName() ) );
          }
          else if( operator == InequalityOperator.GREATER_THAN || operator == InequalityOperator.GREATER_THAN_OR_EQUAL ) {
            // Value is non-negative, stop tracking it in this path.
            regionsToRemove.add( region );
          }
        }
      }
      // Removal happens after the loop because iteration runs over a snapshot. This keeps the
      // tracked set unchanged while it is being read.
      set.removeAll( regionsToRemove );

      return true;
    }
  }

  // -----------------------------------------------------------------------
  // Display information to the user
  // -----------------------------------------------------------------------
  private final class NegativePresentationProvider extends AbstractPresentationProvider {

    NegativePresentationProvider( FinishedFlowPath path ) {
      super( path );
    }

    @Override
    public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
      // The last element of the path gets no presentation.
      if( !pathElement.hasNext() ) {
        return null;
      }

      // Every other element with a successor is marked "N".
      String sPresentation = "N";
      // The element just before the last one is marked "P". This takes priority over "C", even
      // when it is also the cause element.
      if( pathElement.hasNext() && !pathElement.getNext().hasNext() ) {
        sPresentation = "P";
      }
      else if( pathElement.getPathElement().equals( _causeElement ) ) {
        sPresentation = "C";
      }
      return new ElementPresentation( sPresentation, "" );
    }

    @Override
    protected void calculatePresentations0() throws PresentationException {}
  }

  // ----------------------------------------------------------------------
  // utils
  // ----------------------------------------------------------------------

  /**
   * Gets the constant value or <code>null</code> if
   * either expression isn't constant or its value is non-numeric.
   */
  private static BigInteger getConstantValue( ISimpleExpression expression, ISimulationContext context ) {
    if( expression instanceof NumericConstant ) {
      // Assumes the numeric constant stores its number as a `BigInteger`. A different number type
      // would throw `ClassCastException`.
      return (BigInteger)((NumericConstant)expression).getNumber();
    }
    else if( expression instanceof ILValue ) {
      // An lvalue is resolved through the simulation state. It yields a value only when it is
      // currently bound to a numeric constant.
      Value expressionValue = USimulationState.getValue( context, expression );
      if( expressionValue instanceof NumericConstant ) {
        return (BigInteger)((NumericConstant)expressionValue).getNumber();
      }
    }
    return null;
  }
}
