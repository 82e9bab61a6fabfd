/*
 * Holds the per-path state of a precondition simulation and is copied whenever the simulation
 * forks. It tracks memory regions proven non-null, the call depths of entered limited method
 * calls, the cause of the last exception, static initialization guards and runtime-exception
 * flags. It also holds the Recipe of covered source lines and path status for the path's entry
 * point. A recipe must exist (createAndInitRecipe or setRecipe) before lines are added or removed;
 * status setters do nothing without one. deepClone copies these fields so that sibling paths do
 * not share mutable state.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class PreconditionRuleState extends SimulationBasedRuleEnforcer.RuleState {

  public PreconditionRuleState(SimulationBasedRuleEnforcer enforcer,
                               FlowPath path,
                               SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory,
                               ICoverableLinesStrategy coverableLinesStrategy,
                               String sEntryPointFile,
                               String sEntryPointMethod) {
    enforcer.super(path, trackedSetFactory);

    _coverableLinesStrategy = coverableLinesStrategy;
    _sEntryPointFile = sEntryPointFile;
    _sEntryPointMethod = sEntryPointMethod;
  }

  /**
   * Adds the value's current memory region to the NULL_SAFE_VALUES tracked set; if the value has
   * no region in the simulation state, nothing is recorded.
   */
  public void trackNonNullValue(ILValue value) {
    TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
    Region region = USimulationStateReading.getRegion(getSimulationState(), value);
    if (region != null) {
      trackedSet.add(region);
    }
  }

  /**
   * Checks membership by the value's current region, so two different expressions that resolve to
   * the same region share one null-safety answer.
   */
  public boolean isNullSafe(ILValue value) {
    TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
    Region region = USimulationStateReading.getRegion(getSimulationState(), value);
    return trackedSet.contains(region);
  }

  public void setIsOmmitedMethodCall(boolean isOmmitedMethodCall) {
    _isOmmitedMethodCall = isOmmitedMethodCall;
  }

  public boolean isOmmitedMethodCall() {
    return _isOmmitedMethodCall;

  }

  /**
   * Returns the number of currently entered limited method calls.
   */
  public int getLimitedEnteredMethodCallStackSize() {
    // The depths are held in a set, so equal depths entered twice count once.
    return _limitedEnteredMethodCallDepthStack.size();
  }

  /**
   * Records the call-stack depth at the moment of entry; exitFromMethodCall later removes an entry
   * by depth.
   */
  public void enterToLimitedMethodCall() {
    int callStackSize = getSimulationState().getEnvironment()
      .getCallsStackVariables()
      .size();
    _limitedEnteredMethodCallDepthStack.add(callStackSize);
  }

  /**
   * Removes the depth one above the current stack size; for example, with 2 stack frames at exit,
   * the recorded depth 3 is removed. Removing a depth that was never recorded has no effect.
   */
  public void exitFromMethodCall() {
    int callStackSize = getSimulationState().getEnvironment()
      .getCallsStackVariables()
      .size();
    _limitedEnteredMethodCallDepthStack.remove(callStackSize + 1);
  }

  public void setLastExceptionCause(IModelGeneralType[] aModelGeneralTypes,
                                    boolean isCallToNonEnteredMethod) {
    _lastExceptionCause = new ExceptionCause(aModelGeneralTypes, isCallToNonEnteredMethod);
  }

  /**
   * Returns false when no exception cause has been set yet.
   */
  public boolean isLastExceptionCauseIsCallToNonEnteredMethod() {
    return _lastExceptionCause != null && _lastExceptionCause._isCallToNonEnteredMethod;

  }

  /**
   * Matches by equality against the types stored by the last setLastExceptionCause call; false
   * when none has been set.
   */
  public boolean isLastExceptionCauseTypeMatch(IModelGeneralType type) {
    return _lastExceptionCause != null && _lastExceptionCause.contains(type);
  }

  public void addStaticGuardVariable(StaticVariableInitializationGuard variable) {
    _listOfStaticGuardVariables.add(variable);
  }

  public List<StaticVariableInitializationGuard> getListOfStaticGuardVariables() {
    return _listOfStaticGuardVariables;
  }

  public Recipe getRecipe() {
    return _recipe;
  }

  public void setIsAnyStaticVariableNotInitialized(boolean isAnyStaticVariableNotInitialized) {
    _isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized;
  }

  public void setFoundRuntimeException(boolean foundRuntimeException) {
    _foundRuntimeException = foundRuntimeException;
  }

  public boolean foundRuntimeException() {
    return _foundRuntimeException;
  }

  public boolean isAnyStaticVariableNotInitialized() {
    return _isAnyStaticVariableNotInitialized;
  }

  public boolean existRecipe() {
    return _recipe != null;
  }

  /**
   * Walks the path backward from the second-to-last element to the first. The last element is
   * never counted as covered, and each earlier element passes through the coverable-lines filter.
   * Any previous recipe is replaced.
   */
  public Recipe createAndInitRecipe() {
    FlowPath path = getPath();

    IFlowPathElementPointer pointer = path.getLastElementPointer();
    // The last path element is skipped
    pointer = pointer.getPrevious();

    _recipe = new Recipe(_sEntryPointFile, _sEntryPointMethod);
    for (; pointer != null; pointer = pointer.getPrevious()) {
      IPathElement element = pointer.getPathElement();
      addCoveredLine(element);
    }
    return _recipe;
  }

  /**
   * Requires an existing recipe; elements the coverable-lines strategy rejects are not added.
   */
  public void addCoveredLine(IPathElement element) {
    if (_coverableLinesStrategy.isCFECoverable(element.getCfgElement())) {
      _recipe.putLine(element.getCfgElement().getSourceLocation());
    }
  }

  /**
   * Unlike addCoveredLine, this removes the element's source location without checking whether it
   * is coverable.
   */
  public void removeCoveredLine(IPathElement element) {
    _recipe.removeLine(element.getCfgElement().getSourceLocation());
  }

  public void setRecipe(Recipe recipe) {
    _recipe = recipe;
  }

  public void setExceptionThrownPathStatus(String sExceptionType) {
    if (_recipe == null) {
      return;
    }
    _recipe.setPathStatus("EXCEPTION_THROWN");
    _recipe.setExceptionType(sExceptionType);
  }

  public void setPathStatus(String sPathStatus) {
    if (_recipe == null) {
      return;
    }
    _recipe.setPathStatus(sPathStatus);
  }

  private List<StaticVariableInitializationGuard> _listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();
  /**
   * Despite the name, this is a set of call depths, not an ordered stack.
   */
  private Set<Integer> _limitedEnteredMethodCallDepthStack = new HashSet<Integer>();
  private final ICoverableLinesStrategy _coverableLinesStrategy;
  private boolean _foundRuntimeException;
  private boolean _isAnyStaticVariableNotInitialized;
  private ExceptionCause _lastExceptionCause;
  private boolean _isOmmitedMethodCall;
  private Recipe _recipe;
  private final String _sEntryPointFile;
  private final String _sEntryPointMethod;
  @SuppressWarnings("nls")
  public static final String RETURNED_VALUE_OF_NOT_ENTERED_METHOD = "RETURNED_VALUE_OF_NOT_ENTERED_METHOD";
  @SuppressWarnings("nls")
  public static final String NULL_SAFE_VALUES = "NULL_SAFE_VALUES";

  /**
   * Pairs the exception types from the last setLastExceptionCause call with whether they came from
   * a call to a method that was not entered.
   */
  private static class ExceptionCause {
    public ExceptionCause(IModelGeneralType[] aExceptionTypes, boolean isCallToNonEnteredMethod) {
      _aExceptionTypes = aExceptionTypes;
      _isCallToNonEnteredMethod = isCallToNonEnteredMethod;
    }

    private boolean contains(IModelGeneralType generalType) {
      return Arrays.asList(_aExceptionTypes)
        .contains(generalType);
    }

    private IModelGeneralType[] _aExceptionTypes;
    private boolean _isCallToNonEnteredMethod;
  }

  @Override
  public IDeepCloneable deepClone(@SuppressWarnings("rawtypes") IdentityHashMap clones)
    throws CloneNotSupportedException {
    // The recipe is cloned through the shared clones map, so states cloned together that refer to
    // one recipe still share one copy.
    PreconditionRuleState state = (PreconditionRuleState)super.deepClone(clones);
    if (_recipe != null) {
      state._recipe = UDeepCloning.getClone(clones, _recipe);
    }

    // A new list holding the same guard objects; adding guards later to either state does not
    // affect the other.
    state._listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();
    for (StaticVariableInitializationGuard variable : _listOfStaticGuardVariables) {
      state._listOfStaticGuardVariables.add(variable);
    }
    state._foundRuntimeException = _foundRuntimeException;
    state._isAnyStaticVariableNotInitialized = _isAnyStaticVariableNotInitialized;
    if (_lastExceptionCause != null) {
      // A new ExceptionCause that reuses the original array of exception types.
      state._lastExceptionCause = new ExceptionCause(_lastExceptionCause._aExceptionTypes,
        _lastExceptionCause._isCallToNonEnteredMethod);
    }
    // The depth set is rebuilt so that entering or exiting calls on one path does not change the
    // other.
    state._limitedEnteredMethodCallDepthStack = new HashSet<Integer>();
    for (Integer value : _limitedEnteredMethodCallDepthStack) {
      state._limitedEnteredMethodCallDepthStack.add(value);
    }

    return state;
  }

}
