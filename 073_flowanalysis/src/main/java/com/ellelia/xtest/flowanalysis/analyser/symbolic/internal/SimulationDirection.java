/*
 * Holds the direction-specific part of symbolic path simulation: abstract hooks for assignments,
 * value copying, scope entry, rule state and path element execution, plus shared helpers built on
 * them. The main shared routine is createMethodVariables. It picks the method for an element,
 * creates a receiver region if none is passed, creates stack regions for the actual parameters,
 * builds the chain of scope variables and binds formals to actuals through
 * equateFormalAndActualParameter. getMethod and getElementScope both consult isMethodExiting, so
 * an executed initial element that leaves a method is handled apart.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

public abstract class SimulationDirection {

   protected SimulationDirection() {
      // nothing to do
   }

   abstract public boolean isMethodExiting(IPathElement element);

   abstract public boolean isMethodEntering(IPathElement element);

   /**
    * Make a new value assignment to a given region
    */
   abstract public boolean executeNewValueAssignment(ISimulationContext context,
                                                     Value value,
                                                     Region lhsRegion);

   /**
    * Make an assignment of a unknown value to a given region
    */
   abstract public void executeUnknownValueAssignment(ISimulationContext context,
                                                      UnknownTypedValue value,
                                                      Region lhsRegion);

   /**
    * Make an assignment of a value provider to given region
    */
   abstract public void executeValueProviderAssignment(ISimulationContext context,
                                                       IValueProvider valueProvider,
                                                       Region lhsRegion);

   /**
    * Make an assignment of a value provider to given region
    */
   abstract public void executeValueProviderAssignment(ISimulationContext context,
                                                       IValueProvider valueProvider,
                                                       StructureRegion lhsRegion,
                                                       IModelType simpleTyp,
                                                       boolean createRegion);

   /**
    * Copy values from a region to another region
    */
   abstract public void executeValueCopying(ISimulationContext context,
                                            Region sourceRegion,
                                            Region targetRegion);

   /**
    * Make an empty String assignment to a give region
    */
   final public void executeEmptyStringAssignment(ISimulationContext context,
                                                  ArrayRegion arrayRegion) {
      // Only an array whose current value is unknown gets the empty string; a known value is left
      // untouched. The unknown value is read before the assignment and removed from the state
      // afterwards, once the region already holds the new empty-string value.
      SimulationState simulationState = context.getSimulationState();
      Value arrayValue = simulationState.getValue(arrayRegion);
      if (arrayValue instanceof UnknownValue) {
         executeNewValueAssignment(
            context,
            UStringsSimulation.getEmptyString(context.getLanguageDialect()),
            arrayRegion);
         SimulationState.removeValue(arrayValue, context);
      }
   }

   /**
    * Get a path direction concrete Simulation belong to
    */
   abstract public PathDirection getPathDirection();

   /**
    * Get the first element of the violation's path that is significant for this direction.
    */
   abstract public IFlowPathElementPointer getFirstSignificantElement(IViolation violation);

   /**
    * Create a visitor executing path elements for the given simulator.
    */
   abstract public IPathElementVisitor createPathElementExecutor(PathElementSimulator simulator);

   /**
    * A flag for marking if handle first simulation element
    */
   abstract public boolean executeInitialElement();

   /**
    * Get the performance meter of this simulation direction
    */
   abstract public PerformanceMeter getPerformanceMeter();

   /**
    * Update flags of rule enforcer
    */
   abstract public void updateRuleState(SimulationBasedRuleEnforcer.RuleState ruleState,
                                        FlowPath path);

   /**
    * Update simulation context according to the scope
    */
   abstract public void updateSimulationContextForEnteredScope(ISimulationContext context,
                                                               IPathElement element,
                                                               ISimulatorExtension simulatorExtension);

   public void checkPreviousAddedElement(ISimulationContext context,
                                         IPathElement previousAddedPathElement,
                                         IPathElement element) {
      // The old loop flags are read before initalizeLoopFlags recomputes them for the new element.
      // The listener is notified only when old and new differ. For example, old 0 and new 1
      // triggers loopContextChanged, while equal flags do nothing.
      long previousLoopFlags = context.getLoopFlags();
      long loopFlags = context.initalizeLoopFlags(element);
      if (previousLoopFlags != loopFlags) {
         context.getListener().loopContextChanged(
            context,
            previousAddedPathElement,
            element,
            previousLoopFlags,
            loopFlags);
      }
   }

   abstract public boolean shouldntBePreprocessed(IPathElement element);

   abstract public Value[] calculateReplacementOperands(AbstractSimulationState simulationState,
                                                        ArrayRegion arrayRegion,
                                                        Value indexValue);

   /**
    * Builds the variable table for the method owning the element, or for the called method when
    * the executed initial element exits a method. A receiver region is created here only when none
    * is passed in, the method is not static and it has a declaring type. Otherwise the target
    * stays as given, possibly null, and then no this reference is bound.
    */
   public final MethodVariables createMethodVariables(ISimulationContext context,
                                                      IPathElement element,
                                                      boolean bInitialElementIsToBeExecuted,
                                                      Region targetObject) {
      IModelMethod method = getMethod(element, bInitialElementIsToBeExecuted);
      PathSimulationState simulationState = context.getSimulationState();
      IModelType declaringType = method.getDeclaringType();
      if (targetObject == null && !UFlags.isStatic(method.getFlags()) && declaringType != null) {

         IModelGeneralType generalType = null;
         if (UFlags.isLambdaMethod(method.getFlags())) {
            
            // Lambda method doesn't have this parameter
            generalType = declaringType.toGeneralType();
         } else {
            generalType = ThisReference.get(declaringType).getType();
         }

         // Either type feeds createTargetObjectRegion, which yields a scalar region holding a
         // reference to a new structure region.
         targetObject = createTargetObjectRegion(simulationState, generalType);
      }

      // The graph holding the element decides whether parameter types are taken from the method
      // signature or from the graph's own parameter scope.
      IMethodCfg containingGraph = element.getCfgElement().getCfg();
      MethodVariables resultMethodVariables =
         new MethodVariables(
            method,
            targetObject,
            createActualParameterRegions(containingGraph, method, simulationState),
            simulationState);
      // Scope variables and the formal-to-actual binding are set up only when the element has a
      // scope. For an executed method-exiting initial element the scope is null, so the table
      // keeps its parameter regions but gets no scope variables.
      VariableVisibilityScope scope = getElementScope(element, bInitialElementIsToBeExecuted);
      if (scope != null) {
         resultMethodVariables.setTopmostScopeVariables(createScopeVariables(scope));

         // The parameter scope is searched outward from the element's scope, so an element nested
         // inside blocks still binds the method's parameters.
         MethodParameterScope methodParams = getMethodParameterScope(scope);
         if (methodParams != null) {
            equateFormalAndActualParamseters(
               context,
               targetObject,
               resultMethodVariables,
               methodParams);
         }
      }
      return resultMethodVariables;
   }

   /**
    * A field belongs to the type when the type itself declares it or any of its supertypes does.
    * An inherited field therefore counts, but a field declared only in a subtype does not.
    */
   protected final boolean containsField(IModelType elementType,
                                         IModelField field) {
      IModelType fDeclaringType = field.getDeclaringType();
      if (elementType.equals(fDeclaringType)) {
         return true;
      }

      return UArrays.contains(elementType.getAllSupertypes(), fDeclaringType);
   }

   protected final IModelMethod getMethod(IPathElement previousElement,
                                          boolean bExecuteInitialElement) {
      // The cast requires isMethodExiting to be true only for MethodCallPathElement instances. In
      // every other case the method owning the element's graph is returned.
      if (bExecuteInitialElement && isMethodExiting(previousElement)) {
         return ((MethodCallPathElement)previousElement).getMethodCall().getTargetMethod();
      }
      return previousElement.getCfgElement().getCfg().getMethod();
   }

   protected final VariableVisibilityScope getElementScope(IPathElement element,
                                                           boolean bExecuteInitialElement) {
      if (bExecuteInitialElement && isMethodExiting(element)) {
         /* The initial method-exiting element has no scope of its own; a null scope is
            returned, so the created MethodVariables object has no scope. */
         return null;
      }
      // A scope end reports the scope it closes; any other element gets its scope from
      // UPathElement.
      if (element instanceof IScopeEnd) {
         return ((IScopeEnd)element).getScope();
      }
      return UPathElement.getElementScope(element);
   }

   protected abstract void equateFormalAndActualParameter(ISimulationContext context,
                                                          MethodVariables resultMethodVariables,
                                                          ISimpleLValue formalParameter,
                                                          Region actualParameterRegion);

   /**
    * Pairs the actual region at index i with the formal parameter at index i, so the formal array
    * must be at least as long as the actual array. The this reference of the declaring type is
    * bound last. It is skipped when there is no target object or ThisReference yields null.
    */
   private void equateFormalAndActualParamseters(ISimulationContext context,
                                                 Region targetObject,
                                                 MethodVariables resultMethodVariables,
                                                 MethodParameterScope methodParams) {
      Region[] aActualParameterRegions = resultMethodVariables.getActualParameterRegions();
      final IParameter[] aFormalParameters = methodParams.getParameters();
      for (int i = 0; i < aActualParameterRegions.length; ++i) {
         IParameter parameter = aFormalParameters[i];
         equateFormalAndActualParameter(
            context,
            resultMethodVariables,
            parameter,
            aActualParameterRegions[i]);
      }
      if (targetObject != null) {
         ThisReference thisReference = ThisReference.get(methodParams.getMethod().getDeclaringType());
         if (thisReference != null) {
            resultMethodVariables.setRegion(thisReference, targetObject);
         }
      }
   }

   /**
    * When the graph belongs to another method, as for an exited call, parameter types come from
    * that method's signature. Otherwise they come from the graph's parameter scope, and a graph
    * without one returns Region.EMPTY. For example, a signature (int, String) gets two new stack
    * regions of those types in order. Zero parameters return Region.EMPTY instead of a new array.
    */
   private static Region[] createActualParameterRegions(IMethodCfg containingGraph,
                                                        IModelMethod method,
                                                        AbstractSimulationState simulationState) {
      IModelGeneralType[] aParameterGeneralTypes = null;
      IParameter[] aParameters = null;
      boolean bUseParametersFromGraph;
      int parameterLength;
      if (!containingGraph.getMethod().equals(method)) {
         aParameterGeneralTypes = method.getParameterGeneralTypes();
         bUseParametersFromGraph = false;
         parameterLength = aParameterGeneralTypes.length;
      } else {
         MethodParameterScope paramScope = containingGraph.getParameterScope();
         if (paramScope == null) {
            return Region.EMPTY;
         }
         aParameters = paramScope.getParameters();
         bUseParametersFromGraph = true;
         parameterLength = aParameters.length;
      }

      if (parameterLength == 0) {
         return Region.EMPTY;
      }

      Region[] aActualParameterRegions = new Region[parameterLength];
      for (int i = 0; i < parameterLength; ++i) {
         IModelGeneralType parameterType;
         if (bUseParametersFromGraph) {
            parameterType = aParameters[i].getType();
         } else {
            parameterType = aParameterGeneralTypes[i];
         }
         aActualParameterRegions[i] =
            USimulationState.createRegionOnStack(simulationState, parameterType);
      }
      return aActualParameterRegions;
   }

   /**
    * The receiver is modelled as a scalar region holding a reference to a new structure region of
    * the receiver's simple type. If no simple type can be derived, a warning is logged and the
    * scalar region is returned with no value set.
    */
   private static ScalarRegion createTargetObjectRegion(PathSimulationState simulationState,
                                                        IModelGeneralType declaringGeneralType) {
      ScalarRegion result = simulationState.createScalarRegion(declaringGeneralType);
      IModelType simpleType = UModelGeneralType.getTargetSimpleType(declaringGeneralType);
      if (simpleType == null) {
         Logger.INSTANCE.warn("simpleType is null");
         return result;
      }
      StructureRegion structureRegion =
         simulationState.createStructureRegion(declaringGeneralType, simpleType, false);
      Value reference = simulationState.createReference(structureRegion);
      simulationState.setValue(result, reference);
      return result;
   }

   /**
    * Recursively builds the chain from the innermost scope outward, creating enclosing tables
    * first. Recursion stops at a non-lambda parameter scope, which gets Parameters with no
    * enclosing table, or at a scope with no enclosing scope. A lambda's parameter scope continues
    * outward, so its table is chained to the variables around the lambda.
    */
   private static ScopeVariables createScopeVariables(VariableVisibilityScope scope) {
      if (scope instanceof MethodParameterScope) {
         MethodParameterScope methodParameterScope = (MethodParameterScope)scope;
         boolean bLambdaMethod =
            UFlags.isLambdaMethod(methodParameterScope.getMethod().getFlags());
         if (bLambdaMethod) {
            ScopeVariables enclosing = null;
            VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
            if (enclosingScope != null) {
               enclosing = createScopeVariables(enclosingScope);
            }
            return new Parameters(methodParameterScope, enclosing);
         }
         return new Parameters(methodParameterScope);
      } else {
         ScopeVariables enclosing = null;
         VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
         if (enclosingScope != null) {
            enclosing = createScopeVariables(enclosingScope);
         }
         return new LocalVariables(scope, enclosing);
      }
   }

   /**
    * Returns the nearest MethodParameterScope, checking scope itself first and then each enclosing
    * scope. For a lambda this is the lambda's own scope. null means no formals are bound.
    */
   private static MethodParameterScope getMethodParameterScope(VariableVisibilityScope scope) {
      VariableVisibilityScope visibilityScope = scope;
      while (visibilityScope != null) {
         if (visibilityScope instanceof MethodParameterScope) {
            return (MethodParameterScope)visibilityScope;
         }

         visibilityScope = visibilityScope.getEnclosingScope();
      }

      return null;
   }
}
