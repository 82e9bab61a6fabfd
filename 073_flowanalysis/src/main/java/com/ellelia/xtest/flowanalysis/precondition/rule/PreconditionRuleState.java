/*
 * Holds per-path simulation state for precondition collection. This covers a recipe of covered
 * source lines for the entry point, flags for runtime exceptions and uninitialized statics, and
 * the last exception cause. It also holds static initialization guards, the call depths of limited
 * method calls, and a tracked set of regions known to be non-null. createAndInitRecipe builds the
 * recipe; addCoveredLine and the path status setters then update it, and the setters do nothing
 * until a recipe exists. deepClone gives a clone its own guard list, depth set, exception cause
 * and recipe.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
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

  private boolean                              _isAnyStaticVariableNotInitialized;
  private boolean                              _foundRuntimeException;
  /**
   * Set by setLastExceptionCause; while it is null, both exception-cause queries return false.
   */
  private ExceptionCause                       _lastExceptionCause;
  private Recipe                               _recipe;
  private final ICoverableLinesStrategy        _coverableLinesStrategy;

  /**
   * Guards are kept in the order they were added; clones copy the list but share the guard
   * objects.
   */
  private List<StaticVariableInitializationGuard> _listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();
  /**
   * Despite the name this is a set of call-stack sizes, so two limited calls entered at the same
   * depth record one entry, and the size getter counts distinct depths.
   */
  private Set<Integer> _limitedEnteredMethodCallDepthStack = new HashSet<Integer>();

  private final String _sEntryPointFile;
  private final String _sEntryPointMethod;

  private boolean _isOmmitedMethodCall;

  public static final String RETURNED_VALUE_OF_NOT_ENTERED_METHOD = "RETURNED_VALUE_OF_NOT_ENTERED_METHOD"; //$NON-NLS-1$
  public static final String NULL_SAFE_VALUES = "NULL_SAFE_VALUES"; //$NON-NLS-1$

  public PreconditionRuleState( SimulationBasedRuleEnforcer simulationBasedRuleEnforcer, FlowPath path,
      SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory, ICoverableLinesStrategy coverableLinesStrategy, String sEntryPointFile,
      String sEntryPointMethod ) {
    simulationBasedRuleEnforcer.super( path, trackedSetFactory);
    _coverableLinesStrategy = coverableLinesStrategy;
    _sEntryPointFile = sEntryPointFile;
    _sEntryPointMethod = sEntryPointMethod;
  }

  /**
   * Resolves lhs to its region in the current simulation state and records it; when no region is
   * found nothing is recorded, so the value is not treated as null-safe later.
   */
  public void trackNonNullValue( ILValue lhs ) {
    TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
    Region lhsRegion = USimulationStateReading.getRegion(getSimulationState(), lhs);
    if( lhsRegion != null ) {
      trackedSet.add(lhsRegion);
    }
  }

  /**
   * Looks up the region of lhs the same way trackNonNullValue does and tests membership, creating
   * the empty tracked set on first use.
   */
  public boolean isNullSafe( ILValue lhs ) {
    TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
    Region lhsRegion = USimulationStateReading.getRegion(getSimulationState(), lhs);
    return trackedSet.contains(lhsRegion);
  }

  public void setIsOmmitedMethodCall(boolean isOmmitedMethodCall) {
    _isOmmitedMethodCall = isOmmitedMethodCall;
  }

  public boolean isOmmitedMethodCall() {
    return _isOmmitedMethodCall;
  }

  public int getLimitedEnteredMethodCallStackSize() {
    return _limitedEnteredMethodCallDepthStack.size();
  }

  public void enterToLimitedMethodCall() {
    int currentCallStackSize = getSimulationState().getEnvironment().getCallsStackVariables().size();
    _limitedEnteredMethodCallDepthStack.add(currentCallStackSize);
  }

  /**
   * Removes the depth one greater than the current stack size, matching an entry recorded when the
   * stack was one frame deeper. For example, a depth of 3 saved on entry is removed when exit sees
   * size 2, and absent depths are ignored.
   */
  public void exitFromMethodCall() {
    int currentCallStackSize = getSimulationState().getEnvironment().getCallsStackVariables().size();
    _limitedEnteredMethodCallDepthStack.remove(currentCallStackSize + 1);
  }

  /**
   * Replaces any earlier cause; the array is stored as given, not copied.
   */
  public void setLastExceptionCause( IModelGeneralType[] aModelGeneralTypes, boolean isCallToNonEnteredMethod ) {
    _lastExceptionCause = new ExceptionCause(aModelGeneralTypes, isCallToNonEnteredMethod);
  }

  public boolean isLastExceptionCauseIsCallToNonEnteredMethod() {
    return _lastExceptionCause != null && _lastExceptionCause._isCallToNonEnteredMethod;
  }

  /**
   * Tests via List.contains whether exceptionClass equals one of the stored types; returns false
   * when no cause has been set.
   */
  public boolean isLastExceptionCauseTypeMatch( IModelGeneralType exceptionClass ) {
    return _lastExceptionCause != null && _lastExceptionCause.contains(exceptionClass);
  }

  public void addStaticGuardVariable( StaticVariableInitializationGuard variable ) {
    _listOfStaticGuardVariables.add(variable);
  }

  public List<StaticVariableInitializationGuard> getListOfStaticGuardVariables() {
    return _listOfStaticGuardVariables;
  }

  public Recipe getRecipe() {
    return _recipe;
  }

  public void setIsAnyStaticVariableNotInitialized( boolean isAnyStaticVariableNotInitialized ) {
    _isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized;
  }

  public void setFoundRuntimeException( boolean foundRuntimeException ) {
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
   * Starts from the element before the last one, so the path's final element is never added. It
   * then walks back to the first element, adding each coverable element's source location to a new
   * recipe, which replaces any previous one.
   */
  public Recipe createAndInitRecipe() {
    FlowPath path = getPath();
    IFlowPathElementPointer pos = path.getLastElementPointer();
    pos = pos.getPrevious();
    _recipe = new Recipe(_sEntryPointFile, _sEntryPointMethod);
    for (; pos != null; pos = pos.getPrevious()) {
      IPathElement pathElement = pos.getPathElement();
      addCoveredLine(pathElement);
    }
    return _recipe;
  }

  /**
   * The strategy filters out elements that are not coverable; a recipe must already exist, since
   * _recipe is used without a null check.
   */
  public void addCoveredLine( IPathElement pathElement ) {
    if (_coverableLinesStrategy.isCFECoverable(pathElement.getCfgElement())) {
      _recipe.putLine(pathElement.getCfgElement().getSourceLocation());
    }
  }

  public void setRecipe( Recipe recipe ) {
    _recipe = recipe;
  }

  /**
   * Marks the recipe with the EXCEPTION_THROWN status and the exception type; without a recipe the
   * call is ignored.
   */
  public void setExceptionThrownPathStatus( String sExceptionType ) {
    if (_recipe == null) {
      return;
    }
    _recipe.setPathStatus("EXCEPTION_THROWN"); //$NON-NLS-1$
    _recipe.setExceptionType(sExceptionType);
  }

  public void setPathStatus( String sPathStatus ) {
    if (_recipe == null) {
      return;
    }
    _recipe.setPathStatus(sPathStatus);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // IDeepCloneable methods.

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    PreconditionRuleState newInstance = (PreconditionRuleState)super.deepClone(clones);
    if (_recipe != null) {
      newInstance._recipe = (Recipe)UDeepCloning.getClone(clones, _recipe);
    }
    // A new list holding the same guard objects, so adding guards to the clone does not affect
    // this state.
    newInstance._listOfStaticGuardVariables = new ArrayList<StaticVariableInitializationGuard>();
    for( StaticVariableInitializationGuard guard : _listOfStaticGuardVariables ) {
      newInstance._listOfStaticGuardVariables.add(guard);
    }
    newInstance._foundRuntimeException = _foundRuntimeException;
    newInstance._isAnyStaticVariableNotInitialized = _isAnyStaticVariableNotInitialized;
    if( _lastExceptionCause != null ) {
      newInstance._lastExceptionCause = new ExceptionCause(_lastExceptionCause._aExceptionTypes,
          _lastExceptionCause._isCallToNonEnteredMethod);
    }
    // Copies the recorded depths so that entering or exiting limited calls on either state leaves
    // the other unchanged.
    newInstance._limitedEnteredMethodCallDepthStack = new HashSet<Integer>();
    for( Integer level : _limitedEnteredMethodCallDepthStack ) {
      newInstance._limitedEnteredMethodCallDepthStack.add(level);
    }

    return newInstance;
  }

  /**
   * Pairs the exception types of the last cause with whether it came from a call to a method that
   * was not entered.
   */
  private static class ExceptionCause {

    private IModelGeneralType[] _aExceptionTypes;
    private boolean             _isCallToNonEnteredMethod;

    public ExceptionCause( IModelGeneralType[] aModelGeneralTypes, boolean isCallToNonEnteredMethod ) {
      _aExceptionTypes = aModelGeneralTypes;
      _isCallToNonEnteredMethod = isCallToNonEnteredMethod;
    }

    private boolean contains( IModelGeneralType exceptionClass ) {
      return Arrays.asList(_aExceptionTypes).contains(exceptionClass);
    }
  }
}
