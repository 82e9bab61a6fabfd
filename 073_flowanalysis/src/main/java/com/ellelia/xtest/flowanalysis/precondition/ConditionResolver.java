/*
 * Turns one flow path into precondition results by walking its elements backwards, from the last
 * pointer to the first. Each element goes through analyzePathElement. That step adds equality
 * conditions at entered calls, turns return values and assignments into sub-conditions, and then
 * appends whatever the IConditionsCreator makes for that element. A shared
 * ConditionCreatorDataPack carries state between steps: the trace, a stack of this-reference
 * arguments, temporary-variable assignments and the method-exit flag. Because the walk is
 * backwards, a method's exit is reached before its entering, so an argument pushed at the exit is
 * popped at the matching entering. After the walk the collected Conditions are post-processed,
 * reduced against the path's rule state, and used to filter the trace.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.argument.InvalidArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.creator.ArgumentCache;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.results.RecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.List;

public class ConditionResolver {

  /**
   * Collects and evaluates conditions across the whole walk. It is built with the same data pack,
   * so it sees the same trace and argument state. Nothing in this class clears it between calls to
   * createConditions.
   */
  private Conditions                _conditions;
  /**
   * State shared by every step of a walk: the trace, the this-reference stack, temporary-variable
   * assignments and the method-exit flag.
   */
  private ConditionCreatorDataPack  _conditionCreatorDataPack;
  /**
   * Produces the per-element conditions appended at the end of each analyzePathElement call.
   */
  private IConditionsCreator        _conditionCreator;
  private IPreconditionSettings     _settings;

  public ConditionResolver(IConditionsCreator creator, IPreconditionSettings settings) {
    _conditionCreator  = creator;
    _conditionCreatorDataPack = new ConditionCreatorDataPack(settings);
    _conditions = new Conditions(settings, _conditionCreatorDataPack);
    _settings = settings;
  }

  /**
   * Walks from the path's last element back to its first and returns the reduced conditions
   * together with the filtered trace. The path's state must be a PreconditionRuleState, or the
   * cast throws ClassCastException. The meter is stopped in finally, so it stops even when
   * analysis throws.
   */
  public RecipeResults createConditions(FlowPath path) throws PreconditionException {
    try {
      _CREATE_CONDITIONS.start();
      PreconditionRuleState state = (PreconditionRuleState) path.getState();
      Trace trace = _conditionCreatorDataPack.getTrace();
      IFlowPathElementPointer pointer = path.getLastElementPointer();
      IControlFlowElement prevCfe = null;
      // getPrevious moves toward the start of the path and returns null past the first element,
      // which ends the loop.
      while(pointer != null){
        IControlFlowElement currCfe = pointer.getPathElement().getCfgElement();
        // The per-thread argument cache survives only while adjacent path elements map to the same
        // CFG element. The first element visited always starts with an empty cache, and any change
        // of CFG element empties it again.
        if (prevCfe == null || !prevCfe.equals(currCfe)) {
          ArgumentCache.INSTANCE.clearCacheForThread();
        }

        analyzePathElement(pointer);
        pointer = pointer.getPrevious();
        prevCfe = currCfe;
      }
      // Post-processing runs before reduction, and the trace is filtered against the reduced
      // results before its own post-processing.
      _conditions.postProcessing();
      _conditions.reduce(state);
      trace.filter(_conditions.getResults());
      trace.postProcess();
      return new RecipeResults(_conditions.getResults(), _conditionCreatorDataPack.getTrace());
    } finally {
      _CREATE_CONDITIONS.stop();
    }
  }

  
  /**
   * Handles one path element. Here "next" is the element after it on the path, which the backward
   * walk has already analysed. The steps run in a fixed order: flag and trace reset, call-entry
   * equalities, constructor collection, the this-argument push at a call's last element, return
   * and definition sub-conditions, and last the creator's own conditions. The creator therefore
   * sees the data pack as the earlier steps left it.
   */
  private void analyzePathElement(IFlowPathElementPointer pointerToElement) throws PreconditionException{
    
    try {
      _ELEMENT_ANALYZER.start();
      
      IPathElement analyzedElement = pointerToElement.getPathElement();
      IPathElement nextPathElement = getNextPathElement(pointerToElement);
      IControlFlowElement analyzedCfgElement = analyzedElement.getCfgElement();
      IControlFlowElement nextCfgElement = nextPathElement!=null?nextPathElement.getCfgElement():null;
      
      // Set for every element, so the flag is true only while the current element is the exit of a
      // method whose body lies on the path.
      boolean bIsMethodExitFromEnteredMethod = isMethodExitOfEnteredMethod(pointerToElement);
      _conditionCreatorDataPack.setIsMethodExitFromEnteredMethod(bIsMethodExitFromEnteredMethod);
      
      // A ScopeStart with no MethodEntering directly before it counts as the start of an entered
      // method's body. Walking backwards past it leaves that body, so the trace's current entered
      // method is reset.
      if (isScopeStartOfEnteredMethod(pointerToElement)) {
        _conditionCreatorDataPack.getTrace().setCurrentEnteredMethod(null);
      }
      
      // method is called from path
      if (nextElementIsScopeStartOfEnteredMethod(analyzedElement, nextCfgElement)) {
        // This pops the argument that was pushed at the same method's exit, so it must run for
        // every entered call to keep the stack balanced.
        evaluateThisReferenceArgument((MethodEntering) analyzedElement, (IScopeStart) nextCfgElement);
        evaluateEqualConditionsOnMethodParameters((MethodEntering) analyzedElement, (IScopeStart) nextCfgElement);
      }
      
      if (analyzedElement instanceof MethodEntering) {
        _conditionCreatorDataPack.collectConstructorPresentation((MethodEntering) analyzedElement);
      }

      // last element of method!
      if (isLastElementOfEnteredMethod(analyzedElement, nextPathElement)) {
        // Reached on the body's last element before its MethodExit. This is earlier in the
        // backward walk than the matching MethodEntering, where evaluateThisReferenceArgument pops
        // the value.
        putNewThisReferenceArgumentOnStack((MethodExit) nextPathElement);
      }
      
      if (analyzedCfgElement instanceof IReturnStatement) {
        evaluateReturnStatement((IReturnStatement) analyzedCfgElement);
      }

      // MethodEntering elements are skipped even when their CFG element is a definition.
      if (analyzedCfgElement instanceof ISingleDefinition && !(analyzedElement instanceof MethodEntering)) {
        ISingleDefinition definition = (ISingleDefinition) analyzedCfgElement;
        
        evaluateSingleDefinition(definition, analyzedElement, nextCfgElement);
      }
      
      List<Condition> conditions = _conditionCreator.createConditions(pointerToElement, _conditionCreatorDataPack);
      _conditions.addAll(conditions);
    } finally {
      _ELEMENT_ANALYZER.stop();
    }
  }
  
  /**
   * True when a call is entered, that is, when its MethodEntering is directly followed on the path
   * by the callee's scope start.
   */
  private boolean nextElementIsScopeStartOfEnteredMethod(IPathElement analyzedElement, IControlFlowElement nextCfgElement) {
    return analyzedElement instanceof MethodEntering && nextCfgElement instanceof IScopeStart;
  }

  private boolean isLastElementOfEnteredMethod(IPathElement analyzedElement, IPathElement nextPathElement) {
    // A MethodEntering directly followed by MethodExit means the body was not entered, so that
    // pair is excluded.
    return !(analyzedElement instanceof MethodEntering) && nextPathElement instanceof MethodExit;
  }

  /**
   * True when the element before a MethodExit is not its MethodEntering, meaning the body lies on
   * the path. A MethodExit at the very start of the path also counts.
   */
  private boolean isMethodExitOfEnteredMethod(IFlowPathElementPointer pointer) {
    IFlowPathElementPointer prev = pointer.getPrevious();
    IPathElement analyzedElement = pointer.getPathElement();
    IPathElement prevElement = prev!=null?prev.getPathElement():null;

    return (analyzedElement instanceof MethodExit && !(prevElement instanceof MethodEntering));
  }

  private boolean isScopeStartOfEnteredMethod(IFlowPathElementPointer pointer) {
    IFlowPathElementPointer prev = pointer.getPrevious();
    IPathElement analyzedElement = pointer.getPathElement();
    IPathElement prevElement = prev!=null?prev.getPathElement():null;

    // Same rule as for the exit, but tested against the concrete ScopeStart class rather than
    // IScopeStart.
    return (analyzedElement instanceof ScopeStart && !(prevElement instanceof MethodEntering));
  }

  /**
   * Returns null at the path's last element, where the walk begins.
   */
  private IPathElement getNextPathElement(IFlowPathElementPointer pointer) {
    if(pointer.hasNext()){
      return pointer.getNext().getPathElement();
    }
    return null;
  }

  /**
   * Adds "parameter == call-site argument" for each IParameter in the callee scope, matched by the
   * parameter's index into the call's binary-descriptor parameters. Non-parameter scope members
   * are ignored. A parameter whose index is not below the argument count throws
   * PreconditionException, for example index 2 with two arguments, or any index when there are
   * none.
   */
  private void evaluateEqualConditionsOnMethodParameters(MethodEntering methodEntering, IScopeStart scopeStart) throws PreconditionException {
    IMethodCall methodCall = methodEntering.getMethodCall();
    IMethodCall.Descriptor binDescriptor = methodCall.getBinaryDescriptor();
    ISimpleExpression[] aParameters = binDescriptor.getParameters();

    IScopedVariable[] scopedVars = scopeStart.getScope().getMembers();
    for(IScopedVariable scopedVar : scopedVars){
      if(scopedVar instanceof IParameter) {
        IParameter parameter = (IParameter) scopedVar;
        if(aParameters.length!=0 && aParameters.length > parameter.getIndex()) {
          Argument left = UArgumentCreator.createArgument(parameter, _conditionCreatorDataPack, _settings);
          Argument right = UArgumentCreator.createArgument(aParameters[parameter.getIndex()], _conditionCreatorDataPack, _settings);
          Condition subCondition = new Condition(left, right, ConditionOperatorFactory.EQUAL, methodEntering.getCfgElement().getSourceLocation());

          _conditions.evaluate(subCondition);
        }else {
          throw new PreconditionException("Cannot find parameter at index: " + parameter.getIndex()); 
        }
      }
    }
  }

  /**
   * Records the object the returning method ran on. When there is no target object,
   * InvalidArgument is pushed so the matching pop still finds an entry.
   */
  private void putNewThisReferenceArgumentOnStack(MethodExit methodExit) throws PreconditionException {
    ITyped targetObj = methodExit.getMethodCall().getBinaryDescriptor().getTargetObject();
    Argument currentThis = targetObj != null ? UArgumentCreator.createArgument(targetObj, _conditionCreatorDataPack, _settings) : InvalidArgument.INSTANCE;
    _conditionCreatorDataPack.getThisReferenceArgumentStack().pushOnStackThisReferenceArgument(currentThis);
  }

  /*
   * If target object of Method Call was not thisRef. Method has created new Condition (this == thisRef)
   */
  private void evaluateThisReferenceArgument(MethodEntering methodEntering, IScopeStart scopeStart) throws PreconditionException {
    IMethodCall methodCall = methodEntering.getMethodCall();
    IMethodCall.Descriptor binDescriptor = methodCall.getBinaryDescriptor();
    ITyped targetObject = binDescriptor.getTargetObject();
    // The pop happens before the early return below, so every entered call consumes the entry
    // pushed at its exit.
    Argument currentThisReferenceArgument = _conditionCreatorDataPack.getThisReferenceArgumentStack().popThisReferenceArgumentFromStack();
    // A call on this needs no condition, because the callee's this is the caller's this.
    if(targetObject instanceof  ThisReference) return;
    if(targetObject!=null && currentThisReferenceArgument!=null){
      Argument second = UArgumentCreator.createArgument(targetObject, _conditionCreatorDataPack, _settings);
      if(!currentThisReferenceArgument.equals(second)){
        // The popped argument is deep-cloned so the new condition does not share the instance
        // taken from the stack.
        Argument first = (Argument) UDeepCloning.getClone(currentThisReferenceArgument);

        // (this(IN METHOD) == thisRef(BEFORE METHOD))
        Condition condition = new Condition(
            first,
            second,
            ConditionOperatorFactory.EQUAL,
            methodEntering.getCfgElement().getSourceLocation()
            );
        _conditions.evaluate(condition);
      }
    }
  }

  /**
   * Return statements without a value add nothing. When the factory cannot build a sub-condition,
   * conditions related to this return are marked not completed.
   */
  private void evaluateReturnStatement(IReturnStatement returnStatement) throws PreconditionException{
    if (returnStatement.getReturnedValue() != null) {
      
      Condition currentCondition = new ConditionFactory(_conditionCreatorDataPack, _settings).createSubCondition(returnStatement);
      if (currentCondition != null) {
        _conditions.evaluate(currentCondition);
      }
      else {
        _conditions.markRelatedConditionsAsNotCompleted(returnStatement);
      }
    } 
  }

  /**
   * The temporary-variable mapping is saved even when no condition is built. previousCfgElement
   * receives the CFG element that follows on the path, which is the one the backward walk visited
   * just before.
   */
  private void evaluateSingleDefinition(ISingleDefinition singleDefinition, IPathElement pathElement, IControlFlowElement previousCfgElement) throws PreconditionException {
    saveTemporaryVariableAssignement(singleDefinition);

    if(shouldCreateCondition(singleDefinition, previousCfgElement)) {
      Condition currentCondition = new ConditionFactory(_conditionCreatorDataPack, _settings).createSubCondition(singleDefinition);
      if (currentCondition != null) {
        _conditions.evaluate(currentCondition);
      } else{
        _conditions.markRelatedConditionsAsNotCompleted(pathElement);
      }
    }
  }

  /**
   * Records in the shared data pack which variable a temporary is assigned into.
   */
  private void saveTemporaryVariableAssignement(ISingleDefinition singleDefinition) {
    IExpression expression = singleDefinition.getDefiningExpression();
    if (expression instanceof TemporaryVariable) {
      _conditionCreatorDataPack.putTemporaryVariableAssignement((TemporaryVariable) expression, singleDefinition.getDefinedVariable());
    }
  }

  /**
   * Returns false in three cases: a definition with no target variable; a call followed by a scope
   * start, meaning its body was entered; and any defining value that is an UnknownTypedValue,
   * UnknownValueProvider or DefaultValueProvider. The constructor branch covers an unknown value
   * assigned to the target object of the following constructor call.
   */
  private boolean shouldCreateCondition(ISingleDefinition singleDefinition, IControlFlowElement previousCfgElement) {
    ILValue definedVariable = singleDefinition.getDefinedVariable();
    IExpression expression = singleDefinition.getDefiningExpression();
    if (definedVariable == null) {
      return false;
    } else if (isMethodEnteringOfEnteredMethod(singleDefinition, previousCfgElement)) {
      return false;
    } else if (expression instanceof UnknownValueProvider && previousCfgElement instanceof IMethodCall) {
      IMethodCall methodCall = (IMethodCall) previousCfgElement;
      if (isConstructor(methodCall) && areEqualWithTargetObject(singleDefinition.getDefinedVariable(), methodCall)) {
        return false;
      }
    }
    if (expression instanceof UnknownTypedValue || expression instanceof UnknownValueProvider || expression instanceof DefaultValueProvider) {
      return false;
    }
    return true;
  }

  private boolean isMethodEnteringOfEnteredMethod(ISingleDefinition definition, IControlFlowElement previousCfgElement) {
    return  (definition instanceof IMethodCall && previousCfgElement instanceof IScopeStart);
  }

  private boolean isConstructor(IMethodCall methodCall) {
    return methodCall.getBinaryDescriptor().getTargetMethod().isConstructor();
  }

  private boolean areEqualWithTargetObject(ILValue definedVariable, IMethodCall methodCall) {
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    // A call with no target object never matches.
    if (targetObject == null) {
      return false;
    }
    return targetObject.equals(definedVariable);
  }

/////////////////////// performance measurement ///////////////////////////  
   
  private static final PerformanceMeter _ELEMENT_ANALYZER = UProfiler.getMeter("ConditionResolver.analyzePathElement");
  /**
   * Static meters shared by all instances, each started and stopped in a try/finally pair.
   */
  private static final PerformanceMeter _CREATE_CONDITIONS = UProfiler.getMeter("ConditionResolver.createConditions"); 
  
}
