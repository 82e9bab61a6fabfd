/*
 * Reports definitions that reach memory from a configured allocating function whose constant size
 * is smaller than the element type stored through the defined variable. On each path, the detector
 * pushes a computed byte size when an allocating call is entered. When the call exits, it pops
 * that size and ties it to the region receiving the result. A later single definition whose
 * variable resolves to a tracked region compares its element size with each recorded allocation
 * and raises a violation. Overwritten regions drop out of tracking, and the rule state is
 * deep-cloned so each path keeps its own sizes and pending calls.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.containers.SerializablePair;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Stack;

public class CppInsuffiecintMemoryRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Parameter key for the list of allocating functions; their descriptors mark which parameters
   * are "affected", meaning they contribute to the allocated size.
   */
  public static final String ALLOCATING_FUNCTIONS = "allocatingFunctions";
  
  /**
   * Maps a call target to its allocating-function descriptor; the lookup at call sites yields null
   * for any other method, and such calls are ignored.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _sizeMatcher;

  CppInsuffiecintMemoryRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    List<IElementInfo> allocatingFunctions = parameters.getListValue(ALLOCATING_FUNCTIONS);
    _sizeMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS, allocatingFunctions, null, "", FAExtensions.getXmlModelElementFactory()); 
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    // The detector casts getState() to CppInsufficientMemoryRuleState, so this only works together
    // with createRuleState below.
    return new CppInsuffiecintMemoryVD(state);
  }
  
  private class CppInsuffiecintMemoryVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private CppInsuffiecintMemoryVD(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      super.postSimulation(pathElement);
      final CppInsufficientMemoryRuleState state = (CppInsufficientMemoryRuleState)getState();
      final PathSimulationState pathState = getSimulationContext().getSimulationState();
      
      if (pathElement instanceof MethodCallPathElement) {
        IMethodDescriptor methodDescriptor = _sizeMatcher.getAssociatedObject(((MethodCallPathElement)pathElement).getTargetMethod());
        if (methodDescriptor == null) {
          return;
        }
        if (pathElement instanceof MethodEntering) {
          // nested allocating call: its size is not tracked
          if (state._stack.size() > 0) {
            state.updateStack(-1, null);
            return;
          }
          MethodEntering methodEntering = (MethodEntering)pathElement;
          ISimpleExpression[] aParams = methodEntering.getMethodCall().getParameters();
          // Size is the product of the constant values of all affected arguments, so constants 4
          // and 8 give 32. Once an affected argument is not an integer constant, size becomes -1
          // and stays there, because the guard skips further multiplication. With no affected
          // parameters, size stays 1 and sizeExpression stays null. sizeExpression ends as the
          // last constant affected argument, which later anchors the violation.
          BigInteger size = BigInteger.ONE;
          ISimpleExpression sizeExpression = null;
          for (int i = 0; i < aParams.length; i++) {
            if (methodDescriptor.getParameterDescriptor(i).isAffected()) {
              Value val = USimulationStateReading.getValue(pathState, aParams[i]);
              if (val instanceof IntegerConstant && !size.equals(BigInteger.valueOf(-1))){
                size = size.multiply(((IntegerConstant)val).getValue());
                sizeExpression = aParams[i];
              } else {
                size = BigInteger.valueOf( -1);//we cant't deal with this situation yet
              }
            }
          }
          // Only sizes that survive a round trip through int are pushed; for example, 2^32 turns
          // into 0 under intValue, the comparison fails, and -1 is pushed. Each branch pushes
          // exactly one entry, which the pop at the call's exit relies on.
          if (BigInteger.valueOf(size.intValue()).equals(size)) {
            state.updateStack(size.intValue(), sizeExpression);
          } else {//we cant't deal with this situation yet
            state.updateStack(-1, null);
          }
        } else if(pathElement instanceof MethodExit) {
          // Pops the entry pushed when this call was entered and attaches its size to the region
          // of the variable that receives the result.
          state.addTracked(USimulationStateReading.getRegion(pathState, ((MethodExit)pathElement).getDefinedVariable()));
        }
      } else if (pathElement instanceof ISingleDefinition) {
        final ILValue definedVariable = ((ISingleDefinition)pathElement).getDefinedVariable();
        if (definedVariable == null) {
          return;
        }
        // Only definitions whose variable type has an element type are checked, and that element
        // type's size is compared with the allocations.
        final IModelGeneralType type = definedVariable.getType().getElementType();
        if (type == null) {
          return;
        }
        int size = type.getSize();
        final Region region = USimulationStateReading.getRegion(pathState, definedVariable);
        // Tracked set i belongs to allocation i, and only allocations smaller than the element
        // size matter; for example, 4 bytes against an 8-byte type. Because clearIfContains
        // removes the region, a region is reported at most once per allocation.
        for (int i = 0; i < state._allocatedSizes.size(); i++) {
          if ( state._allocatedSizes.get( i ) < size ) {
            if (state.getTrackedSetsArrayList().get(i).clearIfContains(region)) {
              // The first error pattern is filled with the allocated size, the element type and
              // that type's size.
              String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {state._allocatedSizes.get(i), type, size});
              Violation violation = CppInsuffiecintMemoryRuleEnforcer.this.createViolation(CppInsuffiecintMemoryRuleEnforcer.this, false, null, state._sizeExpressions.get(i), sMessage, getPath());
              addViolation(violation);
            }
          }
        }
      }
    }

    @Override
    public void regionAssignment(Region dst, Value src, RegionAssignmentInfo assignmentInfo) {
      super.regionAssignment(dst, src, assignmentInfo);
      CppInsufficientMemoryRuleState state = (CppInsufficientMemoryRuleState)getState();
      //an overwritten region is no longer tracked
      for( TrackedSet trackedRegions : state.getTrackedSetsArrayList() ) {
        trackedRegions.clearIfContains(dst);
      }
    }
  }
  
  /**
   * Per-path state: _allocatedSizes and _sizeExpressions run parallel to the tracked-set list, and
   * _stack holds one entry per allocating call entered but not yet exited.
   */
  private class CppInsufficientMemoryRuleState extends SimulationBasedRuleEnforcer.RuleState {
    private List<Integer> _allocatedSizes;
    private List<ISimpleExpression> _sizeExpressions;
    private Stack<SerializablePair<Integer,ISimpleExpression>> _stack;

    private CppInsufficientMemoryRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
      _allocatedSizes = new ArrayList<Integer>();
      _sizeExpressions = new ArrayList<ISimpleExpression>();
      _stack = new Stack<SerializablePair<Integer,ISimpleExpression>>();
    }

    /**
     * Records one pending allocating call; a size of -1 marks it as not tracked.
     */
    private void updateStack(int size, ISimpleExpression sizeExpression) {
      _stack.add(new SerializablePair<Integer,ISimpleExpression>(Integer.valueOf(size), sizeExpression));
    }

    /**
     * Must follow a matching updateStack, since it pops unconditionally and Stack.pop throws on an
     * empty stack.
     */
    private void addTracked( Region region ) {
      SerializablePair<Integer,ISimpleExpression> top = _stack.pop();
      if (top.getFirst() == -1) {//some unknown size or we can't deal with that situation yet
        return;
      }
      // A new set is opened only when every existing set already has a recorded size, so each
      // allocation lands in its own set, and index i lines up across the three lists.
      if (getTrackedSetsArrayList().size() == _allocatedSizes.size()) {
        addNewTrackedSet();
      }
      getTrackedSetsArrayList().get(getTrackedSetsArrayList().size()-1).add(region);
      _allocatedSizes.add(top.getFirst());
      _sizeExpressions.add(top.getSecond());
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap map) throws CloneNotSupportedException {
      // The clone gets its own lists and its own stack of new pairs, so pushes, pops and additions
      // on one path do not reach the other; the size expressions themselves are shared by
      // reference.
      CppInsufficientMemoryRuleState clone = (CppInsufficientMemoryRuleState)super.deepClone( map );
      clone._allocatedSizes = new ArrayList<Integer>( this._allocatedSizes );
      clone._sizeExpressions = new ArrayList<ISimpleExpression>( this._sizeExpressions );
      clone._stack = new Stack<SerializablePair<Integer,ISimpleExpression>>();
      for(SerializablePair<Integer,ISimpleExpression> pair : this._stack) {
        clone._stack.add(new SerializablePair<Integer, ISimpleExpression>(pair.getFirst(), pair.getSecond()));
      }
      return clone;
    }
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new CppInsufficientMemoryRuleState(startingPath, trackedSetFactory);
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null, null,
                                              violation.getComments());
  }
}
