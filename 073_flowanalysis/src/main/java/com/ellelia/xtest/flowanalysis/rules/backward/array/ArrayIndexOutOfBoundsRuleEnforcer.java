/*
 * During backward simulation, finds array element accesses and, if enabled, pointer dereferences
 * in each path element. For each access found, it branches the bounds-checking rule state with one
 * transition, and that transition initializes the state with the access's index and array. The
 * matcher remembers accesses it has already seen, so a repeated access is considered only once per
 * matcher. Transitions serialize their access as its position among the control flow element's
 * accessed lvalues and look it up again on reading. Subclasses choose which access kinds are
 * reported through the two abstract flags.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ULanguage;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ArrayIndexOutOfBoundsRuleEnforcer extends BoundsCheckingRuleEnforcer {

  protected ArrayIndexOutOfBoundsRuleEnforcer(IBoundsCheckingRuleExtension extension, ParameterizableMap contextMap) {
    super(extension, contextMap);
  }

  /**
   * Filtering is left to the matcher, which inspects the lvalues of each element.
   */
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
    // As regards this rule, array element access can be in any position.
    return true;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
    // The subclass flags are read once here and stay fixed for the matcher's lifetime.
    return new ArrayElementAccessMatcher(state, shouldReportOnArrayAccess(), shouldReportOnPointerDeref());
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath flowPath,
      SimulationBasedRuleEnforcer.ITrackedSetFactory metadataManager) {
    // The state must be a BoundsCheckingRuleState, because the matcher and both transition kinds
    // cast to that type.
    return new BoundsCheckingRuleEnforcer.BoundsCheckingRuleState(flowPath, metadataManager);
  }

  /**
   * Collects bounds-check transitions for accesses found in each path element and branches the
   * rule state with them.
   */
  private static final class ArrayElementAccessMatcher extends BackwardSuspiciousPointMatcher {
    /**
     * An access is recorded here even when checkCanBeInitialized rejected it, so it is not
     * reconsidered when met again.
     */
    Set<ArrayElementAccess> _matchedElements = new HashSet<ArrayElementAccess>();
    Set<PointerDeref> _matchedElementsPtr = new HashSet<PointerDeref>();

    ArrayElementAccessMatcher(SimulationBasedRuleEnforcer.RuleState forwardContext, boolean shouldReportOnArrayAccess, boolean shouldReportOnPointerDeref) {
      super(forwardContext);
      _bShouldReportOnArrayAccess = shouldReportOnArrayAccess;
      _bShouldReportOnPointerDeref = shouldReportOnPointerDeref;
    }

    /**
     * Instance initializers run before the constructor body, so these defaults are always
     * overwritten by the constructor's arguments.
     */
    private boolean _bShouldReportOnArrayAccess = false;
    private boolean _bShouldReportOnPointerDeref = false;

    @Override
    public void preInitialization(IPathElement pathElement) {
      final IControlFlowElement cfe = pathElement.getCfgElement();
      final BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState = (BoundsCheckingRuleEnforcer.BoundsCheckingRuleState) getState();
      // Transitions from every lvalue in the element are gathered before any branching, so one
      // element causes at most one branch call.
      final List<RuleStateTransition> stateTransitions = new LinkedList<RuleStateTransition>();

      LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, new ILValueVisitor() {
        @Override
        public void visit(ILValue lvalue) {
          // Elements whose MACROS flag is set are skipped for both kinds of access.
          if (_bShouldReportOnArrayAccess && lvalue instanceof ArrayElementAccess && !UCfeFlags.testFlag(cfe, UCfeFlags.MACROS)) {
            ArrayElementAccess arrayElementAccess = (ArrayElementAccess) lvalue;
            if (!_matchedElements.contains(arrayElementAccess)) {
              final ILValue array = arrayElementAccess.getArray();
              // Only arrays the state accepts get a transition, but the access is marked as
              // matched in either case.
              if (ruleState.checkCanBeInitialized(array)) {
                stateTransitions.add(new ArrayRuleStateTransition(arrayElementAccess, cfe));
              }
              _matchedElements.add(arrayElementAccess);
            }
          }
          if (_bShouldReportOnPointerDeref && lvalue instanceof PointerDeref && !UCfeFlags.testFlag(cfe, UCfeFlags.MACROS)) {
            // For a dereference, the pointer takes the role of the array, and
            // PtrDerefRuleStateTransition supplies a zero index.
            PointerDeref arrayElementAccess = (PointerDeref) lvalue;
            if (!_matchedElementsPtr.contains(arrayElementAccess)) {
              final ILValue array = arrayElementAccess.getPointer();
              if (ruleState.checkCanBeInitialized(array)) {
                stateTransitions.add(new PtrDerefRuleStateTransition(arrayElementAccess, cfe));
              }
              _matchedElementsPtr.add(arrayElementAccess);
            }
          }
        }
      });
      // Branch the rule state with one transition per matched array or pointer access.
      if (stateTransitions.size() > 0) {
        // Unshare is performed only if there are array access expressions found.
        ruleState.getStateTransitions().setShouldUnshareAtBranching(true);
        // If an element holds two new accesses to initializable arrays, both transitions go into
        // this single branch call.
        ruleState.getStateTransitions().branch(ruleState, stateTransitions.toArray(new IStateTransition[stateTransitions.size()]));
      }
    }
  }

  /**
   * Rule state transitions are defined in abstract super-class, because initialization of object differs  - one should
   * initialize buffer size, other should initialize pointer value to zero.
   */
  private static abstract class RuleStateTransition implements IStateTransition {
    private static final long serialVersionUID = -8683705899013396301L;

    protected RuleStateTransition() {}

    protected abstract ITyped getIndex();

    protected abstract ILValue getArray();

    /**
     * The state is initialized first, then the index is tracked. For example, the index of a[i] is
     * tracked when it is an ILValue, but the constant zero of a pointer dereference is skipped.
     */
    @Override
    public void apply(SimulationBasedRuleEnforcer.RuleState ruleState) {
      ((BoundsCheckingRuleEnforcer.BoundsCheckingRuleState) ruleState).initialize(getIndex(), getArray());
      // This will materialize region for index, thus allowing for the region to be reported in violation message.
      BackwardSimulationBasedRuleEnforcer.BackwardRuleState state = (BackwardSimulationBasedRuleEnforcer.BackwardRuleState) ruleState;
      final ISimpleExpression trackedExpression = getIndex();
      if (trackedExpression instanceof ILValue) {
        ((BackwardSuspiciousPointMatcher) state.getRuleListener()).addTracked(
          state, USimulationState.getRegionNoListening(state.getSimulationContext(), (ILValue) trackedExpression));
      }
    }

    @Override
    public void simulationStateUnshared(SimulationBasedRuleEnforcer.RuleState ruleState) {
      // The rule state must be a BackwardRuleState. The first check tolerates a listener that is
      // not a SuspiciousPointMatcher and skips the work in that case.
      BackwardSimulationBasedRuleEnforcer.BackwardRuleState state = (BackwardSimulationBasedRuleEnforcer.BackwardRuleState) ruleState;
      // If a suspicious point was already found, violation search is activated.
      if (state.getRuleListener() instanceof SuspiciousPointMatcher && ((SuspiciousPointMatcher) state.getRuleListener()).suspiciousPointFound()) {
        // The stored violation must be a Violation or null, or this cast fails.
        Violation violation = (Violation) state.getRuleListener().getViolationCheckResult().getViolation();
        state.activateViolationSearch();
        // Restore the violation that was held before activating the search.
        if (violation != null) {
          state.getRuleListener().getViolationCheckResult().setViolation(violation);
        }
      }
    }
  }

  /**
   * _cfe is serialized normally, but the access is transient and is rebuilt from its position in
   * _cfe.
   */
  private static final class ArrayRuleStateTransition extends RuleStateTransition {
    private static final long serialVersionUID = -7539899758006582629L;

    private final IControlFlowElement _cfe;
    private transient ArrayElementAccess _arrayElementAccess;

    public ArrayRuleStateTransition(ArrayElementAccess arrayElementAccess, IControlFlowElement cfe) {
      super();
      _cfe = cfe;
      _arrayElementAccess = arrayElementAccess;
    }

    @Override
    protected ITyped getIndex() {
      return _arrayElementAccess.getIndex();
    }

    @Override
    protected ILValue getArray() {
      return _arrayElementAccess.getArray();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      // The position is written after the default fields, and readObject reads it in that same
      // order.
      int indexOfShallowInstance = UValue.getFirstLValueIndexInAccessedValues(_cfe, _arrayElementAccess);
      out.writeInt(indexOfShallowInstance);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      int indexOfShallowInstance = in.readInt();
      // _cfe is restored by defaultReadObject before this lookup uses it.
      _arrayElementAccess = (ArrayElementAccess) UValue.getLValueByIndexInAccessedValues(_cfe, indexOfShallowInstance);
    }
  }

  private static final class PtrDerefRuleStateTransition extends RuleStateTransition {
    private static final long serialVersionUID = 1970512250425885979L;

    private final IControlFlowElement _cfe;
    private transient PointerDeref _pointerDerefAccess;

    public PtrDerefRuleStateTransition(PointerDeref pointerDerefAccess, IControlFlowElement cfe) {
      super();
      _cfe = cfe;
      _pointerDerefAccess = pointerDerefAccess;
    }

    /**
     * For *p, this returns the constant zero of the method dialect's int type and getArray returns
     * p, so the access is checked like p[0].
     */
    @Override
    protected ITyped getIndex() {
      // Pointer dereference is treated as access at index zero.
      final IModelGeneralType intType = ULanguage.getInt(_cfe.getCfg().getMethod().getLanguageDialect());
      return UConstant.getZero(intType);
    }

    @Override
    protected ILValue getArray() {
      return _pointerDerefAccess.getPointer();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      int indexOfShallowInstance = UValue.getFirstLValueIndexInAccessedValues(_cfe, _pointerDerefAccess);
      out.writeInt(indexOfShallowInstance);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      int indexOfShallowInstance = in.readInt();
      _pointerDerefAccess = (PointerDeref) UValue.getLValueByIndexInAccessedValues(_cfe, indexOfShallowInstance);
    }
  }

  /**
   * If this is false, the matcher skips array element accesses entirely.
   */
  protected abstract boolean shouldReportOnArrayAccess();

  /**
   * If this is true, pointer dereferences are branched like array accesses with index zero.
   */
  protected abstract boolean shouldReportOnPointerDeref();

}
