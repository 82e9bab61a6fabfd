/*
 * Forward-direction strategy for symbolic path simulation: it writes assigned values into regions
 * of the context's simulation state, copies values between regions, opens visibility scopes and
 * binds method or catch parameters as elements are reached, and saves or restores loop data around
 * method bodies. Structure regions are handled by recursing over their fields through region
 * visitors until scalar leaves are reached, and several of these leaf writes are reported to the
 * context's listener with assignment info created for 0L. Array regions reached directly by these
 * visitors are rejected with an exception. All mutable state lives in the simulation context
 * passed to each call, and callers use the single INSTANCE.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ForwardMethodEnteringSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.CompositePathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelLambdaMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelField;

import java.util.Collection;

public final class ForwardSimulationDirection extends SimulationDirection {

  private ForwardSimulationDirection() {}

  @Override
  public boolean isMethodExiting(IPathElement element) {
    return element instanceof MethodExit;
  }

  @Override
  public boolean isMethodEntering(IPathElement element) {
    return element instanceof MethodEntering;
  }

  @Override
  public PathDirection getPathDirection() {
    return PathDirection.FORWARD;
  }

  @Override
  public PerformanceMeter getPerformanceMeter() {
    return UProfiler.getMeter("Forward simulation");
  }

  /**
   * Forward simulation starts from where the violation begins, so that pointer is the first
   * significant element.
   */
  @Override
  public IFlowPathElementPointer getFirstSignificantElement(IViolation violation) {
    return violation.getBeginning();
  }

  /**
   * Writes the value straight into the target region through the state's context-aware setter; it
   * returns false in every case and, unlike the other assignment paths here, sends no listener
   * notification.
   */
  @Override
  public boolean executeNewValueAssignment(
    ISimulationContext context,
    Value rhsValue,
    final Region targetRegion) {

    context.getSimulationState().setValue(targetRegion, rhsValue, context);

    return false;
  }

  /**
   * Replaces the region's value with an unknown of the given type. A scalar gets a fresh unknown
   * value and a listener notification; a structure is routed through the value-provider path with
   * the unknown provider; array regions are not supported.
   */
  @Override
  public void executeUnknownValueAssignment(
    final ISimulationContext context,
    final UnknownTypedValue unknownTypedValue,
    final Region targetRegion) {

    final IModelGeneralType type = unknownTypedValue.getType();
    targetRegion.accept(new IRegionVisitor() {

      @Override
      public void visitScalarRegion(ScalarRegion region) {
        UnknownValue rhsValue = USimulationState.createValueWithType(context, type);
        context.getSimulationState().setValue(targetRegion, rhsValue, context);
        context.getListener().regionAssignment(
          targetRegion,
          rhsValue,
          RegionAssignmentInfo.getOrCreate(0L));

      }

      @Override
      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void visitStructureRegion(StructureRegion region) {
        executeValueProviderAssignment(context, UnknownValueProvider.getInstance(), targetRegion);
      }
    });
  }

  /**
   * Assigns values from a provider to a region. A structure region is expanded field by field
   * through the five-argument overload with no field filter and no forced initialization; a scalar
   * region receives the provider's value, except in the array-reference case handled below.
   */
  @Override
  public void executeValueProviderAssignment(
    final ISimulationContext context,
    final IValueProvider valueProvider,
    final Region targetRegion) {

    targetRegion.accept(new IRegionVisitor() {

      @Override
      public void visitStructureRegion(StructureRegion region) {
        executeValueProviderAssignment(context, valueProvider, region, null, false);
      }

      @Override
      public void visitScalarRegion(ScalarRegion region) {
        IModelGeneralType regionType = region.getType();
        // An array-typed scalar that is itself the assignment target holds a reference, so the
        // provider is attached to the referenced array region, unless the reference currently
        // holds a null reference.
        if (targetRegion == region && regionType.isArray()) {
          IModelGeneralType componentType = regionType.getComponentType();

          Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), region);
          if (!(value instanceof NullReference)) {
            ArrayRegion arrayRegion = context.getSimulationState().getArrayReferenceTarget(
              context,
              componentType,
              regionType,
              region);

            // Only arrays whose component type is not itself an array get the provider attached.
            if (!componentType.isArray()) {
              arrayRegion.setValueProvider(valueProvider);
            }
          }

          // Scans every region's sub-region bindings for a field binding that points at this
          // region, which tells whether the array reference is a structure field; once the flag is
          // set it stays true, and the outer loop running on does not change the result.
          Collection<Region> regions = context.getSimulationState().getRegions();
          boolean initializeValue = false;

          for (Region r : regions) {
            for (SubRegionBinding binding : context.getSimulationState().getSubRegionBindings(r)) {
              if (binding instanceof FieldBinding && binding.getRegion().equals(region)) {
                initializeValue = true;
                break;
              }
              if (initializeValue) {
                break;
              }
            }
          }

          // For the dialect with id cpp the array reference never receives a value here.
          if ("cpp".equals(context.getLanguageDialect().getId())) {
            return;
          }

          // Otherwise the reference gets a value only when it is a structure field and the
          // provider is not an array initializer; for example a field binding with an unknown
          // provider passes this check but the helper then assigns nothing.
          if (!initializeValue || valueProvider instanceof ArrayInitValueProvider) {
            return;
          }
        }
        // Non-array scalars, and array-reference fields that passed the checks above, get the
        // provider's value.
        assignValueAssociatedWithRegion(context, valueProvider, region, regionType);
      }

      @Override
      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException();
      }
    });

  }

  /**
   * Writes the provider's value, obtained for the region's type, and reports it to the listener;
   * an unknown provider leaves the region untouched and sends no notification.
   */
  private void assignValueAssociatedWithRegion(
    ISimulationContext context,
    IValueProvider valueProvider,
    Region region,
    IModelGeneralType regionType) {

    if (!USimulationState.isUnknown(valueProvider)) {
      Value value = USimulationState.getValue(valueProvider, regionType);
      executeNewValueAssignment(context, value, region);
      context.getListener().regionAssignment(region, value, RegionAssignmentInfo.getOrCreate(0L));
    }

  }

  /**
   * Expands a structure region field by field. All instance fields of its type are visited when
   * unused fields must be initialized or the provider is known; otherwise only fields that already
   * have sub-regions are visited, so an unknown provider on a structure with fields a, b and c
   * where only a has a sub-region touches just a. A non-null assignedFieldsProvider further limits
   * the fields to those containsField accepts for that type.
   */
  @Override
  public void executeValueProviderAssignment(
    final ISimulationContext context,
    final IValueProvider valueProvider,
    final StructureRegion region,
    final IModelType assignedFieldsProvider,
    final boolean bInitializedNotUsedFields) {

    IModelType type = USimulationState.getStructureType(region);
    Collection<IModelField> fields;
    if (bInitializedNotUsedFields || !USimulationState.isUnknown(valueProvider)) {
      fields = UModelField.getAllInstanceFields(type);
    }
    else {
      fields = region.getSubRegionKeys();
    }

    boolean assignedFieldsProviderExists = assignedFieldsProvider != null;
    for (IModelField field : fields) {
      if (assignedFieldsProviderExists && !containsField(assignedFieldsProvider, field)) {
        continue;
      }

      Region fieldRegion = context.getSimulationState().getFieldRegion(region, field);
      // A nested structure recurses with its own stored provider and no field filter while the
      // initialization flag is passed down; any other field takes the outer provider through the
      // region overload.
      if (fieldRegion instanceof StructureRegion) {
        StructureRegion structRegion = (StructureRegion)fieldRegion;
        executeValueProviderAssignment(
          context,
          structRegion.getValueProvider(),
          structRegion,
          null,
          bInitializedNotUsedFields);
      }
      else {
        executeValueProviderAssignment(context, valueProvider, fieldRegion);
      }
    }
  }

  /**
   * Copies the value held in the source region into the target region, recursing through structure
   * fields down to scalars.
   */
  @Override
  public void executeValueCopying(
    final ISimulationContext context,
    final Region sourceRegion,
    final Region targetRegion) {

    sourceRegion.accept(new IRegionVisitor() {

      @Override
      public void visitStructureRegion(StructureRegion sourceStructureRegion) {
        // A structure is only copied into a structure; any other target is left unchanged.
        if (!(targetRegion instanceof StructureRegion)) {
          return;
        }

        StructureRegion targetStructureRegion = (StructureRegion)targetRegion;
        IModelType targetRegionType = USimulationState.getStructureType(targetStructureRegion);
        boolean targetRegionTypeExists = targetRegionType != null;
        // Only fields that getExistingFields returns for this pair are considered; when the
        // target's structure type is known each field must also belong to it, and a null type
        // accepts every field.
        for (IModelField field : USimulationState.getExistingFields(
          sourceStructureRegion,
          targetStructureRegion)) {

          if (!targetRegionTypeExists || containsField(targetRegionType, field)) {
            SimulationState simulationState = context.getSimulationState();
            Region sourceFieldRegion = simulationState.getFieldRegion(sourceStructureRegion, field);
            Region targetFieldRegion = simulationState.getFieldRegion(targetStructureRegion, field);
            executeValueCopying(context, sourceFieldRegion, targetFieldRegion);

            // The listener hears of each field copy after that field's recursive copy has
            // finished, so nested fields are reported before the field that contains them.
            context.getListener().regionCopy(sourceFieldRegion, targetFieldRegion);
          }
        }
      }

      @Override
      public void visitScalarRegion(ScalarRegion region) {
        SimulationState simulationState = context.getSimulationState();
        // A scalar copy reads the source value through the context and writes it to the target
        // with the context-aware setter.
        Value value = USimulationState.getRegionValue(context, sourceRegion);
        simulationState.setValue(targetRegion, value, context);
      }

      @Override
      public void visitArrayRegion(ArrayRegion region) {
        throw new UnsupportedOperationException("Arrays copying is not supported");
      }
    });

  }

  /**
   * Builds a composite of the forward executor and the temporary-variables collector, both bound
   * to the given simulator, in that order.
   */
  @Override
  public IPathElementVisitor createPathElementExecutor(PathElementSimulator pathElementSimulator) {
    return new CompositePathElementVisitor(new IPathElementVisitor[] {
      pathElementSimulator.new ForwardPathElementExecutor(),
      pathElementSimulator.new TemporaryVariablesCollector()});
  }

  @Override
  public void updateRuleState(SimulationBasedRuleEnforcer.RuleState state, FlowPath path) {
    // An inactive rule state becomes active once the path's forward context has no check points
    // left; an active state is never deactivated here.
    if (!state.isActive() && !path.getForwardContext().getCheckPoints().hasNext()) {
      state.activate();
    }
  }

  @Override
  public boolean shouldntBePreprocessed(IPathElement element) {
    return false;
  }

  /**
   * Runs when an element is appended after another. After a conditional, that conditional's
   * executor is applied with the new element. Entering a method whose next element is not its exit
   * saves loop data, and an exit not directly after an entering restores it, so an empty
   * enter-exit pair neither saves nor restores and the two calls stay paired.
   */
  @Override
  public void checkPreviousAddedElement(
    ISimulationContext context,
    IPathElement previousAddedPathElement,
    IPathElement element) {

    super.checkPreviousAddedElement(context, previousAddedPathElement, element);
    if (previousAddedPathElement instanceof IConditional) {
      PathElementSimulator.createExecutor((IConditional)previousAddedPathElement).execute(
        context,
        element);
    }
    else if (previousAddedPathElement instanceof MethodEntering
      && !(element instanceof MethodExit)) {
      context.storeLoopData();
    }
    else if (element instanceof MethodExit
      && !(previousAddedPathElement instanceof MethodEntering)) {
      context.restoreLoopData();
    }
  }

  @Override
  public boolean executeInitialElement() {
    return true;
  }

  /**
   * The formal parameter gets a new region shaped like the actual one in the current state, filled
   * with the actual's values and registered under the parameter, so the callee reads the caller's
   * values from a region of its own.
   */
  @Override
  protected void equateFormalAndActualParameter(
    ISimulationContext context,
    MethodVariables resultMethodVariables,
    ISimpleLValue parameter,
    Region actualParameterRegion) {
    Region formalParameterRegion = actualParameterRegion.createSimilarRegion(context
      .getSimulationState());
    initializeWithEqualValues(context, actualParameterRegion, formalParameterRegion);
    resultMethodVariables.setRegion(parameter, formalParameterRegion);
  }

  /**
   * Recursively copies values from the actual region to the formal one. For a structure it walks
   * every instance field of the actual's type and requires the formal to be a structure too, since
   * it is cast without a check; leaves are set with the two-argument setter, which takes no
   * context.
   */
  private void initializeWithEqualValues(
    ISimulationContext context,
    Region actualParameterRegion,
    Region formalParameterRegion) {
    SimulationState simulationState = context.getSimulationState();
    if (actualParameterRegion instanceof StructureRegion) {
      StructureRegion actualParameter = (StructureRegion)actualParameterRegion;
      StructureRegion formalParameter = (StructureRegion)formalParameterRegion;
      IModelType modelType = USimulationState.getStructureType(actualParameter);
      Collection<IModelField> fields = UModelField.getAllInstanceFields(modelType);
      for (IModelField field : fields) {
        Region fieldOfActualParameter = simulationState.getFieldRegion(actualParameter, field);
        Region fieldOfFormalParameter = simulationState.getFieldRegion(formalParameter, field);
        initializeWithEqualValues(context, fieldOfActualParameter, fieldOfFormalParameter);
      }
    }
    else {
      simulationState.setValue(
        formalParameterRegion,
        USimulationState.getRegionValue(context, actualParameterRegion));
    }
  }

  /**
   * The destination array region receives a fresh unknown value, and the returned operands are the
   * old destination value followed by that unknown.
   */
  @Override
  public Value[] calculateReplacementOperands(
    AbstractSimulationState simulationState,
    ArrayRegion destinationRegion,
    Value destination) {
    Value result = simulationState.createUnknownValue();
    simulationState.setValue(destinationRegion, result);
    return new Value[] {destination, result};
  }

  /**
   * Opens every visibility scope between the last scope recorded on top of the call stack and the
   * element's scope; when any parameters were bound while doing so, the extension refreshes the
   * simulation state for the element's CFG.
   */
  @Override
  public void updateSimulationContextForEnteredScope(
    final ISimulationContext context,
    final IPathElement element,
    ISimulatorExtension extension) {

    // Exit and scope-end elements open no scopes.
    if (element instanceof MethodExit || element instanceof IScopeEnd) {
      return;
    }

    PathSimulationState simulationState = context.getSimulationState();
    // The top of the call stack must be a MethodVariables, since it is cast without a check.
    MethodVariables methodVariables =
      (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();

    ScopeVariables lastVariableScope = methodVariables.getLastVariableScope();
    VariableVisibilityScope lastProcessedScope =
      lastVariableScope == null
      ? null
      : lastVariableScope.getScope();

    VariableVisibilityScope elementScope = UPathElement.getElementScope(element);

    if (addScopes(context, lastProcessedScope, elementScope, true)) {
      extension.updateSimulationStateForCfg(simulationState, element.getCfgElement().getCfg());
    }
  }

  /**
   * Walks outward from the element's scope until it reaches null or the last processed scope, then
   * opens scopes on the way back, so outer scopes start before inner ones. Example: last scope M
   * and element scope B2 inside B1 inside M opens B1 then B2; if M is not an ancestor, the walk
   * reaches null and the whole chain is opened. Returns true if any opened scope bound parameters.
   */
  private static boolean addScopes(
    ISimulationContext context,
    VariableVisibilityScope lastProcessedScope,
    VariableVisibilityScope elementScope,
    boolean bShouldBindParameters) {

    if (elementScope == null) {
      return false;
    }

    if (lastProcessedScope != null && lastProcessedScope.equals(elementScope)) {
      return false;
    }

    boolean bNewShouldBindParameters = bShouldBindParameters;
    // The switched-off flag is passed only to the scopes enclosing a lambda's parameter scope; the
    // lambda scope itself is visited with the incoming flag.
    if (elementScope instanceof MethodParameterScope
      && elementScope.getMethod() instanceof IModelLambdaMethod) {
      // Do not bind lambda expression parameters.
      bNewShouldBindParameters = false;
    }

    boolean result =
      addScopes(
        context,
        lastProcessedScope,
        elementScope.getEnclosingScope(),
        bNewShouldBindParameters);

    // The enclosing result is kept with |=, and this scope is started whatever that result was.
    result |= visitScopeStart(elementScope, context, bShouldBindParameters);
    return result;
  }

  /**
   * Every scope is started in the simulation state; method and catch parameter scopes also bind
   * their parameters when binding is enabled, and only that binding makes the result true.
   */
  private static boolean visitScopeStart(
    final VariableVisibilityScope scope,
    final ISimulationContext context,
    final boolean bShouldBindParameters) {
    ScopeBoundaryExecutor.startScope(context.getSimulationState(), scope);
    if (scope instanceof MethodParameterScope && bShouldBindParameters) {
      ForwardMethodEnteringSimulator.bindParameters(context, (MethodParameterScope)scope);
      return true;
    }
    else if (scope instanceof CatchBlockParameterScope && bShouldBindParameters) {
      ForwardSimulationDirection.bindParameters(context, (CatchBlockParameterScope)scope);
      return true;
    }
    return false;
  }

  /**
   * Moves the pending thrown value into a catch parameter; with no thrown region it does nothing.
   * A by-reference scalar parameter is followed to its target first, and if there is none the
   * thrown region is dropped without copying. Otherwise the value is copied in forward direction,
   * then the thrown region is removed and cleared so it is not caught twice.
   */
  public static void bindParameters(ISimulationContext context, CatchBlockParameterScope scope) {
    PathSimulationState simulationState = context.getSimulationState();
    Region thrownRegion = simulationState.getEnvironment().getThrownRegion();
    if (thrownRegion == null) {
      return;
    }

    IParameter formalParameter = scope.getParameter();
    Region formalParameterRegion = USimulationState.getRegion(context, formalParameter);
    if (formalParameter.getType().isByRef() && formalParameterRegion instanceof ScalarRegion) {
      formalParameterRegion =
        USimulationState.getReferenceTargetIfCan((ScalarRegion)formalParameterRegion, context);
      if (formalParameterRegion == null) {
        SimulationState.removeRegion(thrownRegion, context);
        simulationState.getEnvironment().setThrownRegion(null);
        return;
      }
    }
    USimulationState.copyValue(context, thrownRegion, formalParameterRegion, INSTANCE);
    SimulationState.removeRegion(thrownRegion, context);
    simulationState.getEnvironment().setThrownRegion(null);
  }

  /**
   * The constructor is private, so this field holds the class's only instance.
   */
  public static final SimulationDirection INSTANCE = new ForwardSimulationDirection();

}
