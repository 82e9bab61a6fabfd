/*
 * Flags putenv-style calls whose argument lives in storage tied to a local variable. During path
 * simulation, postSimulation marks regions in the rule state's default tracked set in two cases: a
 * local variable is set from an unknown value or a constant, or a non-local lvalue is set to the
 * address of a local variable. preSimulation checks each call entered along the path against the
 * putenv model. It reports every affected argument whose region was marked earlier on the same
 * path, so the marking assignment must be simulated before the call.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

/**
 * Put environment variable from local or temporary variable. In some cases variable may live
 * after releasing memory.
 */
public class PutenvWithLocalVarEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /** putenv model */
   private final IMethodCallMatcher<ModelMethodDescriptor> putenvMatcher;

   /**
    * Default constructor
    * @param model the model input stream
    */
   public PutenvWithLocalVarEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
      // The model stream is parsed once here, and every detector created later shares the
      // resulting matcher through the enclosing instance.
      super( parameters, descriptor );

      // Only one aspect, PUTENV_MODEL_STRING under the name "string", is interpreted from the
      // model.
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(
            new InputStream[]{model},
            new IModelInterpreter[]{ new SimpleModelAspectInterpreter( ModelAspectId.PUTENV_MODEL_STRING, "string" ) } );
      putenvMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.PUTENV_MODEL_STRING ) );
   }

   @Override
   protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
      // Each run gets its own detector bound to the given rule state, whose default tracked set
      // holds the marked regions.
      return new PutenvWithLocalVarViolationDetector( state );
   }

   @Override
   public IPresentationProvider getPresentationProvider( IViolation violation ) {
      // The violation is shown with its own important points and no extra data.
      return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null );
   }

   private class PutenvWithLocalVarViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      protected PutenvWithLocalVarViolationDetector( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      public void postSimulation( IPathElement element ) {
         // The base handling for this element is done before any region is marked.
         super.postSimulation( element );

         if ( element instanceof ISimpleAssignment ) {
            ISimpleAssignment assignment = (ISimpleAssignment)element;

            ILValue definedVariable = assignment.getDefinedVariable();
            IExpression definingExpression = assignment.getDefiningExpression();
            if ( definedVariable instanceof LocalVariable ) {

               // The region of the local variable itself is tracked, e.g. local = 5 marks the
               // region of local.
               if ( definingExpression instanceof UnknownValueProvider ||
                    definingExpression instanceof Constant ) {
                  Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), definedVariable );
                  getState().getDefaultTrackedSet().add( region );
               }
            }
            else if ( definingExpression instanceof UnaryOperatorExpression ) {
               // otherwise check for address of local variable
               UnaryOperatorExpression expr = (UnaryOperatorExpression)definingExpression;
               // For p = &local where p is not a local variable, the region of p, not of local, is
               // marked, so passing p to putenv later is reported.
               if ( expr.getOperator() == UnaryOperator.ADDRESS ) {
                  // Address-of is unary, so its operand is the first and only value.
                  ISimpleExpression singleExpr = expr.getValues()[0];
                  if ( singleExpr instanceof LocalVariable ) {
                     Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), definedVariable );
                     getState().getDefaultTrackedSet().add( region );
                  }
               }
            }
         }
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         if ( element instanceof MethodEntering ) {
            PathSimulationState simulationState = getPath().getSimulationState();
            MethodEntering methodEntering = (MethodEntering)element;
            IMethodCall methodCall = methodEntering.getMethodCall();

            // The matcher returns the model descriptor when the entered call is a modelled putenv
            // function, and null otherwise.
            IMethodDescriptor methodPutenvDescriptor = (IMethodDescriptor)putenvMatcher.getAssociatedObject( methodCall,
                  methodEntering.getTargetMethod(), simulationState );

            if ( methodPutenvDescriptor != null ) {
               // Only arguments the model marks as affected are checked. Each lvalue among them
               // whose region is tracked yields one violation, and the flow continues so later
               // calls are still checked.
               for ( ISimpleExpression parameter : UAffectedElement.getAffectedElements( methodPutenvDescriptor, methodCall, getState() ) ) {
                  if ( parameter instanceof ILValue ) {
                     Region region = USimulationStateReading.getRegion( simulationState, (ILValue)parameter );
                     if ( getState().getDefaultTrackedSet().contains( region ) ) {
                        // The first error message pattern is used unformatted, with the offending
                        // argument as the reported element.
                        violateAndContinueFlow( PutenvWithLocalVarEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], parameter );
                     }
                  }
               }
            }
         }
         // The base handling runs on every element, and its result decides whether simulation
         // proceeds past it.
         return super.preSimulation( element );
      }
   }
}
