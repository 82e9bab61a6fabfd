/*
 * Sets up the callee's frame during backward simulation, when a method exit is reached and the
 * walk moves from the caller into the called method. enter builds a MethodVariables record holding
 * the target object region, one region per actual argument and the region for the returned value,
 * and pushes it onto the environment's call stack. bindParameters and applyAliasesInformation must
 * run after enter, because they read that record from the top of the stack. bindParameters links
 * formal parameters to the stored argument regions. applyAliasesInformation equates regions that
 * alias definitions of the call's parameters declare equal.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.rules.AliasDefinitionsFinder;
import com.ellelia.xtest.flowanalysis.util.UMethodInfo;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Models the logic common for entering scope of called method and entering scope of method for which position (position determined
 * by <code>MethodEnterings</code> or successor of <code>MethodsAndFieldsDefinition</code>) of execution was detected during backward
 * simulation.
 */
public final class BackwardMethodEnteringSimulator extends MethodEnteringSimulator
{
  /**
   * Gathers the return and target object regions first, then the argument regions, and pushes them
   * all as one MethodVariables frame that later calls read with peekCallStackVariables.
   */
  public void enter( MethodExit methodExit, ISimulationContext context )
  {
    IMethodCall methodCall = methodExit.getMethodCall();
    // The returned region must exist before the frame is pushed, because it is passed into the
    // MethodVariables constructor below.
    Region returnedRegion = getReturnedRegion( context, methodExit );
    ScalarRegion targetObjectRegion = getTargetObjectRegion( context, methodCall.getTargetObject() );

    // A null region means there is no target object to set up, so reference initialization is
    // skipped.
    if( targetObjectRegion != null ) {
      initializeTargetObjectReference( context, methodExit, targetObjectRegion );
    }

    // The returned array has exactly one region per actual argument expression of the call, in
    // call order.
    Region[] aActualParameterRegions = propagateParametersRegions( context, methodExit );

    IModelMethod targetMethod = methodCall.getTargetMethod();
    MethodVariables methodVariables = new MethodVariables(
      targetMethod, targetObjectRegion, aActualParameterRegions, returnedRegion );

    PathSimulationState simulationState = context.getSimulationState();
    simulationState.getEnvironment().pushCallStackVariables( methodVariables );
  }

  /**
   * Binds actual and formal parameters.
   *
   * @param context        The context of simulation.
   * @param methodExit     The <code>MethodExit</code> being simulated.
   * @param methodParameterScopes Scopes which binds method parameters.
   * @param uninitializedParameterValueProvider Called method values provider.
   */
  public static void bindParameters( ISimulationContext context, MethodExit methodExit,
    MethodParameterScope methodParameterScopes, ISimulatorExtension uninitializedParameterValueProvider )
  {
    // Peeks rather than pops, so the frame pushed by enter stays on the stack for the rest of the
    // callee's simulation.
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables currentMethodVariables =
      (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();
    Region targetObjectRegion = currentMethodVariables.getTargetObjectRegion();

    // The callee's this reference is bound to the caller's target object region, so fields read
    // through this share the caller's state.
    if( targetObjectRegion != null ) {
      currentMethodVariables.setRegion(
        ThisReference.get( methodParameterScopes.getMethod().getDeclaringType() ), targetObjectRegion );
    }

    Region[] aActualParameterRegions = currentMethodVariables.getActualParameterRegions();
    IModelMethod targetMethod = methodExit.getTargetMethod();
    // Stays null when the target method or its method info is unknown; useActualParameterRegion
    // then shares the region of every non-primitive parameter.
    boolean[] abParametersReassigningInformation = null;

    if( targetMethod != null ) {
      IMethodInfo methodInfo = context.getGuide().getMethodInfoProvider().getMethodInfo( targetMethod );

      if( methodInfo != null ) {
        abParametersReassigningInformation = methodInfo.getParametersReassigningInformation();
      }
    }

    IParameter[] aFormalParameters = methodParameterScopes.getParameters();
    ISimpleExpression[] aActualParameters = methodExit.getMethodCall().getParameters();
    // Only indexes present in both the formal and the actual arrays are bound, so extra entries on
    // either side are ignored.
    int length = Math.min( aFormalParameters.length, aActualParameters.length );
    IModelGeneralType[] parameterGeneralTypes = methodParameterScopes.getMethod().getParameterGeneralTypes();
    // The offset aligns formals with declared types; for example, 3 formals and 2 declared types
    // give offset 1, so formal 1 uses type 0 and formal 2 uses type 1.
    int offset = aFormalParameters.length - parameterGeneralTypes.length;

    for( int i = 0; i < length; i++ ) {
      IParameter parameter = aFormalParameters[i];
      // A shared region makes changes through the formal visible through the caller's argument;
      // otherwise the formal keeps its own region and only tracking data is copied over.
      if( useActualParameterRegion( abParametersReassigningInformation, i, parameter ) ) {
        currentMethodVariables.setRegion( parameter, aActualParameterRegions[i] );
      }
      else {
        Region formalParameterRegion = USimulationState.getRegion( context, parameter );
        context.getListener().copyTracking( aActualParameterRegions[i], formalParameterRegion );
      }
    }

    // Runs after binding, so the value read for each formal is the one it just received from the
    // caller's argument.
    for( int i = offset; i < length; i++ ) {
      IParameter lvalue = aFormalParameters[i];
      Value regionValue = USimulationStateReading.getValue( simulationState, lvalue );

      if( regionValue != null ) {
        RefineableGeneralType valueType = simulationState.getValueType( regionValue );
        IModelType parameterType = UModelGeneralType.getTargetSimpleType( parameterGeneralTypes[i - offset] );
        // The extension can narrow the value's type toward the declared parameter type only when
        // the simulation state already knows a type for the value.
        if( valueType != null ) {
          uninitializedParameterValueProvider.updateType( valueType, parameterType );
        }
      }
    }
  }

  /**
   * Returns true for non-simple or reference-typed parameters unless the method info marks
   * parameter i as reassigned inside the callee; for simple non-reference types it always returns
   * false.
   */
  private static boolean useActualParameterRegion(
    boolean[] abParametersReassigningInformation, int i, IParameter parameter )
  {
    IModelGeneralType parameterType = parameter.getType();
    if( !parameterType.isSimple() || parameterType.isReference() ) {
      if( abParametersReassigningInformation == null ) {
        return true;
      }

      return !abParametersReassigningInformation[i];
    }

    return false;
  }

  /**
   * Builds one region per actual argument, reusing the caller's region for lvalue arguments and
   * creating a fresh scalar region holding the current value for any other expression.
   */
  private static Region[] propagateParametersRegions( ISimulationContext context, MethodExit methodExit )
  {
    ISimpleExpression[] aParameters = methodExit.getMethodCall().getParameters();
    IMethodCall methodCall = methodExit.getMethodCall();
    int shift = (methodCall.getParameters().length == aParameters.length + 1) ? 1 : 0;
    IModelGeneralType[] aParameterGeneralTypes = methodCall.getTargetMethod().getParameterGeneralTypes();
    int length = aParameters.length;
    PathSimulationState simulationState = context.getSimulationState();
    Region[] aActualParameterRegions = new Region[length];

    for( int i = 0; i < length; i++ ) {
      ISimpleExpression parameterExpression = aParameters[i];
      Region actualParameterRegion;

      // An lvalue argument keeps its existing region, so the caller's variable and the callee's
      // parameter can refer to the same storage.
      if( parameterExpression instanceof ILValue ) {
        actualParameterRegion = USimulationState.getRegion( context, (ILValue)parameterExpression );
      }
      else {
        // The declared parameter type is used when one exists at that index; past the declared
        // list, for example a fourth argument to a method declaring three types, the expression's
        // own type is used.
        IModelGeneralType actualParameterType = ((i + shift) < aParameterGeneralTypes.length)?
          aParameterGeneralTypes[i + shift]: ((ITyped)aParameters[i]).getType();

        actualParameterRegion = simulationState.createScalarRegion( actualParameterType );
        // The temporary region is given the expression's current value, so constants and computed
        // arguments carry their values into the callee.
        simulationState.setValue( actualParameterRegion, USimulationState.getValue( context, parameterExpression ) );
      }

      aActualParameterRegions[i] = actualParameterRegion;
    }

    return aActualParameterRegions;
  }

  /**
   * Copies information from actual parameters to formal parameters or applies aliases defined by aliases definers.
   *
   * @param context The context of simulation.
   * @param methodCall       Called method (the method aliases information are applied for).
   */
  public static void applyAliasesInformation( ISimulationContext context, IMethodCall methodCall )
  {
    // Each alias definition found for the call's parameters is applied in turn; an empty array
    // leaves the state unchanged.
    IDefinition[] aDefinitions = AliasDefinitionsFinder.INSTANCE.getParameterAliasDefinitions( methodCall );
    for( IDefinition aDefinition : aDefinitions ) {
      applyAliasesInformation( context, aDefinition );
    }
  }

  private static void applyAliasesInformation( ISimulationContext context, IDefinition definition )
  {
    IExpression definingExpression = definition.getDefiningExpression();
    ILValue[] definedVariables = definition.getDefinedVariables();

    for( ILValue definedVariable : definedVariables ) {
      Region lhsRegion = USimulationState.getRegion( context, definedVariable );
      // A unary operator definition equates the defined variable's value with the address of its
      // operand.
      if( definingExpression instanceof UnaryOperatorExpression ) {
        // A non-lvalue operand has no address, so processing stops at once, and any remaining
        // defined variables of this definition are left unequated.
        if( !(definingExpression.getValues()[0] instanceof ILValue) ) {
          return;
        }

        Value rhsValue = USimulationState.getAddressOf( context, definingExpression.getValues()[0] );
        Value lhsValue = USimulationState.getRegionValue( context, lhsRegion );

        USimulationStateMerging.setEquals( lhsValue, rhsValue, context );
      }
      else if( definingExpression instanceof ILValue ) {
        Region rhsRegion = USimulationState.getRegion( context, (ILValue)definingExpression );
        USimulationStateMerging.setEquals( context, lhsRegion, rhsRegion, true );
      }
    }
  }

  private static Region getReturnedRegion( ISimulationContext context, MethodExit methodExit )
  {
    // Without a variable receiving the call's result, no returned region is created and the frame
    // stores null.
    ILValue definedVariable = methodExit.getDefinedVariable();
    if( definedVariable == null ) {
      return null;
    }

    PathSimulationState simulationState = context.getSimulationState();
    IModelGeneralType returnType = methodExit.getMethodCall().getTargetMethod().getReturnGeneralType();
    Region definedRegion = USimulationState.getRegion( context, definedVariable );
    // The fresh region typed by the callee's return type stands for the value the callee returns.
    Region returnedRegion = USimulationState.createRegion( simulationState, returnType, true );

    // The not-null result contract is applied before the copy, so the returned region already
    // carries that constraint when the variable's value is copied into it.
    UMethodInfo.applyResultNotNullContract( context, methodExit, returnedRegion );

    // In the backward direction, what is known about the receiving variable after the call becomes
    // a constraint on the callee's returned value.
    USimulationState.copyValue( context, returnedRegion, definedRegion, BackwardSimulationDirection.INSTANCE );
    // The variable is reported as a processed definition left-hand side only after its value has
    // been copied out.
    UDefinitionSimulator.processedDefinitionLhs( context, definedVariable, definedRegion );

    return returnedRegion;
  }

  /**
   * Unique instance of <code>BackwardMethodEnteringSimulator</code>.
   */
  public static final BackwardMethodEnteringSimulator INSTANCE = new BackwardMethodEnteringSimulator();

  /**
   * No instances of this class should be created.
   */
  private BackwardMethodEnteringSimulator()
  {
  }
}
