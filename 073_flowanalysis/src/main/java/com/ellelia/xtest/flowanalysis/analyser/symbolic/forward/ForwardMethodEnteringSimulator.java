/*
 * Simulates entering a called method during forward symbolic simulation. enter evaluates the
 * call's target object and arguments into regions of the current path state and pushes a
 * MethodVariables frame holding them onto the environment's call stack. bindParameters later peeks
 * that frame and binds the this reference and each formal parameter of the callee's scope, copying
 * argument values into fresh stack regions. bindParameters therefore relies on enter having pushed
 * the frame first, with no other frame pushed in between, because it reads only the top of the
 * call stack.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

public final class ForwardMethodEnteringSimulator extends MethodEnteringSimulator {

   /**
    * Instances are not created outside the class; the one shared instance is INSTANCE.
    */
   private ForwardMethodEnteringSimulator() {
   }

   public void enter( MethodEntering methodEntering, ISimulationContext context ) {
      IMethodCall methodCall = methodEntering.getMethodCall();

      // A null region means the call has no target object, so no this reference is initialized and
      // MethodVariables receives null, which later makes bindParameters skip the this binding.
      ScalarRegion targetObjectRegion = getTargetObjectRegion( context, methodCall.getTargetObject() );
      if( targetObjectRegion != null ) {
         initializeTargetObjectReference( context, methodEntering, targetObjectRegion );
      }

      Region[] aActualParameterRegions = getActualParameterRegions( methodEntering, context );
      PathSimulationState simulationState = context.getSimulationState();
      // The method resolved on the entering element is preferred; the call's own target method is
      // used only when the entering element has none.
      IModelMethod targetMethod = methodEntering.getTargetMethod() == null ? methodCall.getTargetMethod()
         : methodEntering.getTargetMethod();
      MethodVariables methodVariables = new MethodVariables( targetMethod, targetObjectRegion, aActualParameterRegions,
         simulationState );
      // Pushing the frame makes it the top of the call stack, which is what bindParameters reads
      // with peek.
      simulationState.getEnvironment().pushCallStackVariables( methodVariables );
   }

   public static void bindParameters( ISimulationContext context, MethodParameterScope scope ) {
      PathSimulationState simulationState = context.getSimulationState();
      // The cast assumes the top frame is the MethodVariables pushed by enter.
      MethodVariables methodVariables = (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();

      Region targetObjectRegion = methodVariables.getTargetObjectRegion();
      Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();

      if( targetObjectRegion != null ) {
         methodVariables.setRegion( ThisReference.get( scope.getMethod().getDeclaringType() ), targetObjectRegion );
      }

      if( aActualParameterRegions != null ) {
         IParameter[] aFormalParameters = scope.getParameters();
         // Formals and actuals are paired by position up to the shorter array; for example, with
         // two formals and three arguments only the first two arguments are bound, and the third
         // is ignored.
         int length = Math.min( aFormalParameters.length, aActualParameterRegions.length );
         for( int i = 0; i < length; i++ ) {
            IParameter formalParameter = aFormalParameters[i];
            IModelGeneralType formalParameterType = formalParameter.getType();

            // Each formal gets its own new stack region, and the argument value is copied into it
            // instead of the argument's region being bound directly.
            Region formalParameterRegion = USimulationState.createRegionOnStack( simulationState, formalParameterType );

            USimulationState.copyValue( context, aActualParameterRegions[i], formalParameterRegion,
               ForwardSimulationDirection.INSTANCE );
            methodVariables.setRegion( formalParameter, formalParameterRegion );
         }
      }
   }

   
   private static Region[] getActualParameterRegions( MethodEntering methodEntering, ISimulationContext context ) {

      IModelGeneralType[] aParameterGeneralTypes = null;

      ISimpleExpression[] aParameters = methodEntering.getMethodCall().getParameters();
      Region[] aActualParameterRegions = new Region[aParameters.length];
      PathSimulationState simulationState = context.getSimulationState();
      for( int i = 0; i < aParameters.length; i++ ) {
         // simple expression
         ISimpleExpression parameterValue = aParameters[i];
         if( parameterValue instanceof ILValue ) {
            // An lvalue argument reuses the region that already holds that variable; its value is
            // copied into the formal only later, in bindParameters.
            aActualParameterRegions[i] = USimulationState.getRegion( context, (ILValue)parameterValue );
         }
         else {
            IModelGeneralType type;
            if( parameterValue instanceof ITyped ) {
               type = ( (ITyped)parameterValue ).getType();
            }
            else {
               // Declared parameter types are loaded lazily, only when an argument is not typed,
               // and indexed by argument position; extra varargs arguments take the last declared type.
               if( aParameterGeneralTypes == null ) {
                  aParameterGeneralTypes = methodEntering.getMethodCall()
                     .getTargetMethod()
                     .getParameterGeneralTypes();
               }
               // For example, with two declared types, the argument at index 3 takes the type at
               // min(3, 1) = 1, which is the last declared type.
               type = aParameterGeneralTypes[Math.min( i, aParameterGeneralTypes.length - 1 )];
            }
            // A non-lvalue argument gets a temporary scalar region of the chosen type, which the
            // right-hand-side simulator then fills in the forward direction.
            aActualParameterRegions[i] = simulationState.createScalarRegion( type );
            IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression( context,
               parameterValue );
            assignSimulator.simulate( context, aActualParameterRegions[i], ForwardSimulationDirection.INSTANCE );
         }
      }

      return aActualParameterRegions;
   }

   /**
    * Singleton used by callers; it holds no state, since every method works only through its
    * arguments and the simulation context.
    */
   public static final ForwardMethodEnteringSimulator INSTANCE = new ForwardMethodEnteringSimulator();
}
