/*
 * Enforces an errno rule while symbolically walking every path that begins at a method. Functions
 * that set errno come from a built-in model stream plus a user-supplied list. The detector reports
 * one of three message patterns: 0 when such a function is entered while errno is not a known
 * zero; 1 when the call's result is used, another call happens or the function's parameter scope
 * ends before errno or the return value is checked; 2 when a conditional checks errno or a return
 * value after a call to a function that is not matched. postSimulation records each bodiless call
 * in the per-path ErrnoRuleState, and preSimulation reads that record at the next conditional.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.util.UMessage;
import com.ellelia.xtest.flowanalysis.util.UErrno;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.models.CorrectValueMethodDescriptor;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

public class ErrnoRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Parameter keys: the three booleans switch each message pattern on or off, and the list key
   * names extra methods treated as errno-setting.
   */
  public static final String REPORT_WHEN_ERRNO_IS_NOT_ZERO = "reportWhenErrnoIsNotZero";
  public static final String REPORT_ON_MISSING_ERRNO_CHECK = "reportOnMissingErrnoCheck";
  public static final String REPORT_ON_UNNECESSARY_ERRNO_CHECK = "reportOnUnnecessaryErrnoCheck";
  public static final String ADDITIONAL_ERRNO_SETTING_METHODS = "additionalErrnoSettingMethods";

  /**
   * Matches a call against either the built-in model or the user-listed methods;
   * getAssociatedObject yields null for a function matched by neither.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _errnoMethodsMatcher;
  private final boolean _bViolateWhenErrnoIsNotZero;
  private final boolean _bViolateOnMissingErrnoCheck;
  private final boolean _bViolateOnUnnecessaryErrnoCheck;

  public ErrnoRuleEnforcer(InputStream model, ParameterizableMap parameters,
      IRuleDescriptor descriptor) {
    super(parameters, descriptor);

    IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder(model);
    AbstractMethodMatcher<ModelMethodDescriptor> builtinMethodMatcher = modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL);
    List<IElementInfo> userMethods = parameters.getListValue(ADDITIONAL_ERRNO_SETTING_METHODS);
    AbstractMethodMatcher<CorrectValueMethodDescriptor> userMethodMatcher = UElementInfo.composeCorrectValueMethodMatcher(
                ModelAspectId.CORRECT_VALUE_MODEL, userMethods, FAExtensions.getXmlModelElementFactory());
    
    // OR-composition means a method listed by the user counts as errno-setting even if the
    // built-in model lacks it.
    _errnoMethodsMatcher =
        CompositeOrMethodMatcher.<ModelMethodDescriptor>create(builtinMethodMatcher, userMethodMatcher);
    _bViolateWhenErrnoIsNotZero = parameters.getBooleanValue(REPORT_WHEN_ERRNO_IS_NOT_ZERO);
    _bViolateOnMissingErrnoCheck = parameters.getBooleanValue(REPORT_ON_MISSING_ERRNO_CHECK);
    _bViolateOnUnnecessaryErrnoCheck = parameters.getBooleanValue(REPORT_ON_UNNECESSARY_ERRNO_CHECK);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new ErrnoPresentationProvider(violation);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new ErrnoRuleViolationDetector(state);
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new ErrnoRuleState(startingPath, trackedSetFactory);
  }

  /**
   * Runs once per simulated path element and keeps its bookkeeping in the ErrnoRuleState, which is
   * per path.
   */
  private class ErrnoRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private ErrnoRuleViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Handles conditionals and method entries before the element is simulated, so reads see the
     * state just before the element takes effect.
     */
    @Override
    public boolean preSimulation(IPathElement element) {
      ErrnoRuleState ruleState = (ErrnoRuleState) getState();
      if (element instanceof IConditional) {
        if ((_bViolateOnMissingErrnoCheck || _bViolateOnUnnecessaryErrnoCheck)
            && ruleState.isThisCheckForError((IConditional) element) && ruleState._sizeAfterLast3rdPartyMethodCall != -1) {
          // _sizeAfterLast3rdPartyMethodCall is only set while a MethodExit is the last element,
          // so index size-1 is that call's exit and size-2 is the element before it, where pattern
          // 2 flows start.
          if (getPath().getElementPointer(ruleState._sizeAfterLast3rdPartyMethodCall - 1)
              .getPathElement() instanceof MethodExit) {
            MethodExit methodExit = (MethodExit) getPath()
                .getElementPointer(ruleState._sizeAfterLast3rdPartyMethodCall - 1).getPathElement();
            IModelMethod targetMethod = methodExit.getTargetMethod();
            ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);

            // Errno-setting call: if the result was already used (_lastPathElement set) and this
            // conditional tests errno, the check came too late and pattern 1 is reported; either
            // way the pending call is settled here.
            if (des != null) {
              if (ruleState._lastPathElement != null) {
                if (ruleState._bErrnoIsEqualZero) {
                  String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                      ruleState._methodToBeChecked._method.getName());
                  violateAndContinue(new TraverseAllPathsBeginWithMethodLeaderViolationTransition(ruleState,
                      createViolation(sMessage, ruleState)));
                }
              }

              // Clearing the pending call stops postSimulation from reporting the same call again
              // at scope end or at the next call.
              ruleState._methodToBeChecked = null;
              ruleState._lastPathElement = null;
            } else if (_bViolateOnUnnecessaryErrnoCheck && !"".equals(targetMethod.getName())) {
              String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[2], targetMethod.getName());
              violateAndContinueFlow(sMessage, ruleState._sizeAfterLast3rdPartyMethodCall - 2);
            }
          }
        }
      }

      if (element instanceof MethodEntering && _bViolateWhenErrnoIsNotZero) {
        IModelMethod targetMethod = ((MethodEntering) element).getTargetMethod();
        final ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);
        if (des instanceof CorrectValueMethodDescriptor) {
          final Value actualErrnoValue = ruleState.getErrnoValue(getPath());
          // A null or unknown errno value counts as possibly nonzero. Only a constant that is not
          // true, meaning zero, avoids pattern 0.
          if (!(actualErrnoValue instanceof PrimitiveConstant) || ((PrimitiveConstant) actualErrnoValue).isTrue()) {
            final String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], targetMethod.getName());
            violateAndContinueFlow(sMessage);
          }
        }
      }

      return super.preSimulation(element);
    }

    
    /**
     * Runs after the element is simulated. It first decides whether a pending call went unchecked,
     * then records a new call, so a second call reports the first one before replacing it.
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      
      ErrnoRuleState ruleState = (ErrnoRuleState) getState();
      if (ruleState._methodToBeChecked != null && _bViolateOnMissingErrnoCheck) {
        boolean bViolateOnThisElement = false;
        // True when this element reads the variable that holds the call's result; see
        // reportOnThisElement.
        boolean bCreateViolationOnThisElement = reportOnThisElement(ruleState._methodToBeChecked._lValue, element);
        
        // Leaving the parameter scope of the function the path started in means the function ends
        // with the call still unchecked.
        if (element instanceof IScopeEnd) {
          IScopeEnd scopeEnd = (IScopeEnd) element;
          if (scopeEnd.getScope() instanceof MethodParameterScope
              && getPath().getFirstPathElement().getCfgElement().getCfg() == scopeEnd.getCfg()) {
            bViolateOnThisElement = true;
          }
        }

        // A MethodExit right after its MethodEntering is a call whose body was not simulated;
        // reaching another one while a call is pending is reported.
        if (element instanceof MethodExit && getPath().getPathElementFromEnd(1) instanceof MethodEntering) {
          bViolateOnThisElement = true;
        }

        if (bViolateOnThisElement || bCreateViolationOnThisElement) {
          if (bViolateOnThisElement) {
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                ruleState._methodToBeChecked._method.getName());
            Violation violation = createViolation(sMessage, ruleState);
            violateAndContinue(new TraverseAllPathsBeginWithMethodLeaderViolationTransition(ruleState, violation));
            ruleState._methodToBeChecked = null;
            ruleState._lastPathElement = null;
          } else if (bCreateViolationOnThisElement && ruleState._lastPathElement == null) {
            ruleState._lastPathElement = element;
          }
        }
      }

      // Every bodiless call updates the size marker, matched or not, so a later conditional can
      // report pattern 2 against it.
      if (element instanceof MethodExit && getPath().getPathElementFromEnd(1) instanceof MethodEntering
          && (_bViolateOnMissingErrnoCheck || _bViolateOnUnnecessaryErrnoCheck)) {
        MethodExit methodExit = (MethodExit) element;
        IModelMethod targetMethod = methodExit.getTargetMethod();
        ModelMethodDescriptor des = _errnoMethodsMatcher.getAssociatedObject(targetMethod);
        if (des instanceof CorrectValueMethodDescriptor) {
          ILValueConstraint constraint = ((CorrectValueMethodDescriptor) des).getReturnValueConstraint();
          ILValue definedVariable = methodExit.getDefinedVariable();
          // With a simple return constraint, keep the constraint value, the result's region and a
          // path snapshot taken at the exit. isThisCheckForError uses these later to test whether
          // a conditional checks the return value.
          if (constraint instanceof LValueSimpleConstraint && definedVariable != null) {
            Region definedVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), 
                definedVariable);
            ruleState._methodToBeChecked = new MethodToBeChecked(targetMethod, ((LValueSimpleConstraint) constraint)
                .getValue(), definedVariableRegion, definedVariable);
            ruleState._clonedFlowPathAfter3rdPartyCall = getPath().clone();
          } else {
            // Without a usable constraint or result variable, the call is still tracked for errno
            // checks, but return-value checks cannot match it.
            ruleState._methodToBeChecked = new MethodToBeChecked(targetMethod, null, null, definedVariable);
          }
        }
        ruleState._sizeAfterLast3rdPartyMethodCall = getPath().getSize();
      }
    }

    /**
     * Builds a violation whose flow starts at the element before the call's exit and ends at the
     * first use of the result, if any. Its depth is the current path size.
     */
    private Violation createViolation(String sMessage, ErrnoRuleState ruleState) {
      final int depth = getPath().getSize();
      FinishedFlowPath flowPath = new FinishedFlowPath(getFlowPath(ruleState, ruleState._sizeAfterLast3rdPartyMethodCall - 2,
          null, null, ruleState._lastPathElement));

      Violation violation = new Violation(flowPath, flowPath.getFlowPath().getFirstElementPointer(), ErrnoRuleEnforcer.this, 
          sMessage, 'P');
      violation.setViolationDepth(depth);
      return violation;
    }

    /**
     * Tells whether pathElement uses the tracked result. When the result sits in a temporary that
     * this element copies into a single variable, tracking moves to that variable. The element
     * counts as a use only if the new variable is also temporary or a non-temporary match was
     * seen.
     */
    private boolean reportOnThisElement(ILValue definedVariable, IPathElement pathElement) {
      if (definedVariable == null) {
        return false;
      }
      LValueVisitor visitor = new LValueVisitor(definedVariable);
      LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement, visitor);

      // Example: tmp = call(); x = tmp; tracking moves from tmp to x and this element is not a
      // use, but a later read of x is.
      if (visitor.replaceVariable && pathElement instanceof IDefinition) {
        ILValue[] definedVariables = ((IDefinition) pathElement).getDefinedVariables();
        if (definedVariables.length == 1) {
          ((ErrnoRuleState) getState())._methodToBeChecked._lValue = definedVariables[0];
          if (definedVariables[0] instanceof TemporaryVariable) {
            return true;
          }
        }
      }
      return visitor.result;
    }

    /**
     * Records whether any lvalue in an element equals the tracked one, split between temporary
     * matches (replaceVariable) and other matches (result).
     */
    private class LValueVisitor implements ILValueVisitor {

      boolean result;
      boolean replaceVariable;
      ILValue _definedVariable;

      public LValueVisitor(ILValue definedVariable) {
        _definedVariable = definedVariable;
      }

      @Override
      public void visit(ILValue value) {
        if (_definedVariable.equals(value)) {
          if (value instanceof TemporaryVariable) {
            replaceVariable = true;
          } else {
            result = true;
          }
        }
      }
    }

  }

  /**
   * Per-path state for the rule; it holds the pending unchecked call, the snapshot taken after it
   * and the marker for the last bodiless call.
   */
  private class ErrnoRuleState extends RuleState {
    private final UErrno.ErrnoLValueRegionVisitor _visitor;
    private FlowPath _clonedFlowPathAfter3rdPartyCall = null;
    private MethodToBeChecked _methodToBeChecked = null;
    private final IModelGeneralType _intType;
    /**
     * Set by isThisCheckForError when the conditional was identified by its dependence on errno
     * rather than on the return value.
     */
    private boolean _bErrnoIsEqualZero;
    /**
     * First element after the pending call that used its result; null until such a use occurs.
     */
    private IPathElement _lastPathElement;

    /**
     * -1 until the first bodiless call on this path; otherwise the path size just after that
     * call's exit.
     */
    private Integer _sizeAfterLast3rdPartyMethodCall = -1;

    private ErrnoRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
      _visitor = new UErrno.ErrnoLValueRegionVisitor();
      _intType = getSimulationContext().getLanguageDialect().findPrimitive("int");
    }

    /**
     * Returns errno's current value in path's state, or null when no errno global or region is
     * found.
     */
    private Value getErrnoValue(FlowPath path) {
      GlobalVariable errnoGlobalVar = _visitor.getErrnoGlobalVar(getPath());
      if (errnoGlobalVar != null) {
        Region errnoRegion = USimulationStateReading.getRegion(path.getSimulationState(), errnoGlobalVar);
        if (errnoRegion != null) {
          return USimulationStateReading.getRegionValue(path.getSimulationState(), errnoRegion);
        }
      }
      return null;
    }

    /**
     * Assumes on a copy of the path that unknownValue differs from constraintValue. If the
     * expression then becomes a constant, the conditional depends on that comparison, e.g. errno
     * != 0.
     */
    private boolean checkConditional(UnknownValue unknownValue, ISimpleExpression expression, 
        PathSimulationState pathState, BigInteger constraintValue) {
      FlowPath clonedPath = getPath().clone();
      PathSimulationState clonedState = clonedPath.getSimulationState();
      clonedState.assertNotEquality(clonedPath.getSimulationContext(), unknownValue, 
          IntegerConstant.get(_intType, constraintValue));
      Value newExpressionValue = USimulationStateReading.getValue(clonedState, expression);
      return newExpressionValue instanceof PrimitiveConstant;      
    }

    /**
     * Replays the path from the post-call snapshot with the result assumed unequal to the
     * constraint value. If that path is still feasible and the conditional's outcome becomes
     * fixed, the conditional tests the return value.
     */
    private boolean checkSimulationAfterSettingReturnToConstraintValue(IConditional conditional) {
      FlowPath clonedPath = _clonedFlowPathAfter3rdPartyCall.clone();
      PathSimulationState clonedState = clonedPath.getSimulationState();
      Region definedVariableRegion = _methodToBeChecked._definedVariableRegion;
      Value definedVariableValue = USimulationStateReading.getRegionValue(clonedPath.getSimulationState(), 
          definedVariableRegion);
      // A known result value was already fixed by the call, so it cannot be constrained here.
      if (!(definedVariableValue instanceof UnknownValue)) {
        return false;
      }
      IModelGeneralType returnedType = _methodToBeChecked._method.getReturnGeneralType();
      clonedState.assertNotEquality(clonedPath.getSimulationContext(), (UnknownValue) definedVariableValue,
          IntegerConstant.get(returnedType, _methodToBeChecked._constraintValue));
      // The snapshot is re-simulated up to the current path; if the added assumption makes it
      // infeasible, no check is inferred.
      if (new PathValiditySimulator().simulate(clonedPath, getPath(), getPathBuildingEnvironment())) {
        Value clonedPathConditionValue = 
            USimulationStateReading.getValue((AbstractSimulationState) clonedPath.getSimulationState(),
                conditional.getControlValue());
        return clonedPathConditionValue instanceof PrimitiveConstant;
      }
      return false;
    }

    /**
     * Decides whether a conditional tests errno against zero or the pending call's result against
     * its constraint value. It resets _bErrnoIsEqualZero first so that a stale flag from an
     * earlier conditional cannot remain.
     */
    private boolean isThisCheckForError(IConditional conditional) {
      _bErrnoIsEqualZero = false;
      if (_sizeAfterLast3rdPartyMethodCall == -1) {
        return false;
      }
      PathSimulationState state = getPath().getSimulationState();
      ISimpleExpression expression = conditional.getControlValue();
      Value expressionValue = USimulationStateReading.getValue(state, expression);
      // A condition already decided on this path does not branch on errno or the result, so it is
      // not treated as a check.
      if (!(expressionValue instanceof UnknownValue)) {
        return false;
      }
      Value errnoValue = getErrnoValue(getPath());
      // Errno takes precedence: if the branch depends on errno, the return-value test is not
      // tried.
      if (errnoValue instanceof UnknownValue
          && checkConditional((UnknownValue) errnoValue, expression, state, BigInteger.ZERO)) {
        _bErrnoIsEqualZero = true;
        return true;
      }

      if (_methodToBeChecked != null && _methodToBeChecked._definedVariableRegion != null
          && checkSimulationAfterSettingReturnToConstraintValue(conditional)) {
        return true;
      }
      return false;
    }
  }

  /**
   * One pending call from an errno-setting function together with what is needed to recognise a
   * check of its result.
   */
  private static final class MethodToBeChecked {
    private final IModelMethod _method;
    private final BigInteger _constraintValue;
    private final Region _definedVariableRegion;
    /**
     * Not final: reportOnThisElement redirects it when the result is copied out of a temporary.
     */
    private ILValue _lValue;

    private MethodToBeChecked(IModelMethod method, BigInteger constraintValue, 
        Region definedVariableRegion, ILValue lValue) {
      _method = method;
      _constraintValue = constraintValue;
      _definedVariableRegion = definedVariableRegion;
      _lValue = lValue;
    }
  }

  /**
   * Supplies cause and point texts by finding which of the three message patterns a violation
   * used.
   */
  private final class ErrnoPresentationProvider extends PredefinedPresentationProvider {
    private final String _sMessage;

    public ErrnoPresentationProvider(IViolation violation) {
      super(violation, null, null);
      _sMessage = violation.getErrorMessagePattern();
    }

    /**
     * The pattern's index selects the cause text; a pattern not in the list yields null.
     */
    @Override
    public String getCauseMessage(IViolation violation) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(), violation.getErrorMessagePattern());

      if (index == 0) {
        return Messages.PATH_START_POINT;
      }
      if (index == 1) {
        return Messages.ERRNO_NO_CHECK;
      }
      if (index == 2) {
        return Messages.NOT_ERRNO_SETTING_FUNCTION_CALL;
      }
      return null;
    }

    @Override
    public String getPointMessage(IViolation violation) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(), violation.getErrorMessagePattern());
      if (index == 0) {
        return Messages.ERRNO_SETTING_FUNCTION_CALL;
      }
      if (index == 1) {
        return Messages.ERRNO_SETTING_FUNCTION_CALL;
      }
      if (index == 2) {
        return Messages.ERRNO_UNNECESSARY_CHECK;
      }
      return null;
    }

    @Override
    public ElementPresentation getPresentation(IFlowPathElementPointer pathElementPtr) {
      int index = UMessage.getIndexOfMessage(getDescriptor().getErrorMessagePatterns(), _sMessage);
      final ElementPresentation presentation = super.getPresentation(pathElementPtr);

      // For pattern 1, the point-description markers "C" and "P" are swapped on each element;
      // other patterns keep the default presentation.
      if (index == 1) {
        if ("C".equals(presentation.getPointDescription())) {
          return new ElementPresentation("P", "");
        }

        if ("P".equals(presentation.getPointDescription())) {
          return new ElementPresentation("C", "");
        }
      }
      return presentation;
    }
  }

}
