/*
 * Builds the preconditions for one flow path by walking its elements backward, from the last to
 * the first, and passing each element to a pluggable conditions creator after a few built-in
 * rules. The built-in rules handle calls that the path steps into. Formal parameters are equated
 * to actual arguments, and call targets are tracked on a this-reference stack kept in the shared
 * data pack. Return statements and single definitions become sub-conditions evaluated against the
 * accumulated Conditions. After the walk, the collected conditions are post-processed and reduced
 * against the path's rule state, and the trace is filtered against the final results.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.argument.InvalidArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.creator.ArgumentCache;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.results.RecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;

import java.util.List;

/**
 * One instance holds one Conditions collection and one data pack, both created in the constructor
 * and never replaced, so every call to createConditions on the same instance works on that same
 * state.
 */
public class ConditionResolver {

  private Conditions _conditions;
  private ConditionCreatorDataPack _conditionCreatorDataPack;
  /**
   * Consulted once per path element, after the built-in rules for that element; its conditions are
   * added to _conditions.
   */
  private IConditionsCreator _conditionCreator;
  private IPreconditionSettings _settings;

  public ConditionResolver( IConditionsCreator conditionCreator, IPreconditionSettings preconditionSettings ) {
    _conditionCreator = conditionCreator;
    // The data pack is built first because Conditions receives it in its constructor.
    _conditionCreatorDataPack = new ConditionCreatorDataPack( preconditionSettings );
    _conditions = new Conditions( preconditionSettings, _conditionCreatorDataPack );
    _settings = preconditionSettings;
  }
  
  /**
   * Throws PreconditionException if any element's analysis fails; the meter is stopped in finally
   * either way.
   */
  public RecipeResults createConditions( FlowPath path ) throws PreconditionException {
    try {
      _CREATE_CONDITIONS.start();
      // The cast requires the path state to be a PreconditionRuleState; any other state type fails
      // with ClassCastException.
      PreconditionRuleState state = (PreconditionRuleState)path.getState();
      Trace trace = _conditionCreatorDataPack.getTrace();
  
      // The walk follows getPrevious from the last element, so each element's path successor has
      // already been analyzed when the element is reached.
      IFlowPathElementPointer pointer = path.getLastElementPointer();
      IControlFlowElement prevCfe = null;
      while( pointer != null ) {    
        IControlFlowElement currCfe = pointer.getPathElement().getCfgElement();  
        // The per-thread argument cache is cleared only when the CFG element changes. For example,
        // if the walk meets B, A, A, the cache is cleared at B and at the first A, and the second
        // A reuses cached arguments.
        if (prevCfe == null || !prevCfe.equals( currCfe ) ) {
          ArgumentCache.INSTANCE.clearCacheForThread();
        }
        
        analyzePathElement( pointer );  
        prevCfe = currCfe;
              
        pointer = pointer.getPrevious();
      }
      // Post-processing and reduction both finish before the trace is filtered, so the filter sees
      // the final result list.
      _conditions.postProcessing();
      _conditions.reduce( state );
  
      trace.filter( _conditions.getResults() );
      trace.postProcess();
      
      return new RecipeResults( _conditions.getResults(), _conditionCreatorDataPack.getTrace() );
    }
    finally {
      _CREATE_CONDITIONS.stop();
    }
  }

  /**
   * Applies the built-in rules in a fixed order and then the conditions creator; the method-exit
   * flag is set first so that the creator receives the data pack with it already set.
   */
  private void analyzePathElement( IFlowPathElementPointer pointerToElement ) throws PreconditionException {
    try 
    {
      _ELEMENT_ANALYZER.start();
    
      IPathElement analyzedElement  = pointerToElement.getPathElement();
      // The successor is the element the backward walk visited just before this one; it is null
      // for the path's last element.
      IPathElement nextPathElement = getNextPathElement( pointerToElement );
      IControlFlowElement analyzedCfgElement = analyzedElement.getCfgElement();
      IControlFlowElement nextCfgElement = (nextPathElement != null) ? nextPathElement.getCfgElement() : null;
      
      boolean bIsMethodExitFromEnteredMethod = isMethodExitOfEnteredMethod( pointerToElement );
      _conditionCreatorDataPack.setIsMethodExitFromEnteredMethod( bIsMethodExitFromEnteredMethod );
      
      if( isScopeStartOfEnteredMethod( pointerToElement ) ) {
        _conditionCreatorDataPack.getTrace().setCurrentEnteredMethod( null );
      }
      
      // A MethodEntering followed by its ScopeStart pops the this-reference stack before
      // parameters are equated. This pop pairs with the push made at the element just before the
      // matching MethodExit, which the backward walk reaches earlier.
      if( nextElementIsScopeStartOfEnteredMethod( analyzedElement, nextCfgElement ) ) {
        evaluateThisReferenceArgument( (MethodEntering) analyzedElement, (IScopeStart) nextCfgElement );
        evaluateEqualConditionsOnMethodParameters( (MethodEntering) analyzedElement, (IScopeStart) nextCfgElement );
      }
      
      if( analyzedElement instanceof MethodEntering ) {
        _conditionCreatorDataPack.collectConstructorPresentation( (MethodEntering) analyzedElement );
      }
      
      // Pushing here and popping at the entering keeps nested calls balanced. With outer and inner
      // calls, the walk pushes at the outer exit, then pushes at the inner exit, pops at the inner
      // entering and finally pops at the outer entering.
      if( isLastElementOfEnteredMethod( analyzedElement, nextPathElement ) ) {
        putNewThisReferenceArgumentOnStack( (MethodExit) nextPathElement );
      }
      
      if( analyzedCfgElement instanceof IReturnStatement ) {
        evaluateReturnStatement( (IReturnStatement) analyzedCfgElement );
      }
      
      // MethodEntering elements are excluded even when their CFG element is a single definition,
      // because the entering rules above deal with them.
      if( analyzedCfgElement instanceof ISingleDefinition && !(analyzedElement instanceof MethodEntering) ) {
        ISingleDefinition definition = (ISingleDefinition) analyzedCfgElement;
        evaluateSingleDefinition( definition, analyzedElement, nextCfgElement );
      }
      
      List<Condition> conditions = _conditionCreator.createConditions( pointerToElement, _conditionCreatorDataPack );
      _conditions.addAll( conditions );
    }
    finally {
      _ELEMENT_ANALYZER.stop();
    }
  }
  
  private boolean nextElementIsScopeStartOfEnteredMethod( IPathElement analyzedElement, IControlFlowElement nextCfgElement ) {
    return( analyzedElement instanceof MethodEntering && 
        nextCfgElement instanceof IScopeStart );
  }

  private boolean isLastElementOfEnteredMethod( IPathElement analyzedElement, IPathElement nextPathElement ) {
    return( !(analyzedElement instanceof MethodEntering) &&
        nextPathElement instanceof MethodExit ); 
  }
  
  /**
   * True for a MethodExit whose path predecessor is not a MethodEntering, so other path elements
   * lie between the call's entering and its exit; a call entered and exited back to back gives
   * false.
   */
  private boolean isMethodExitOfEnteredMethod( IFlowPathElementPointer pointer ) {
    IFlowPathElementPointer prev = pointer.getPrevious();    
    IPathElement analyzedElement = pointer.getPathElement();
    IPathElement prevElement = prev != null ? prev.getPathElement() : null;
    return( analyzedElement instanceof MethodExit &&
        !(prevElement instanceof MethodEntering) );  
  }
  
  /**
   * True for a ScopeStart whose path predecessor is not a MethodEntering; a ScopeStart right after
   * a MethodEntering gives false.
   */
  private boolean isScopeStartOfEnteredMethod( IFlowPathElementPointer pointer ) {
    IFlowPathElementPointer prev = pointer.getPrevious();    
    IPathElement analyzedElement = pointer.getPathElement();
    IPathElement prevElement = prev != null ? prev.getPathElement() : null;
    return( analyzedElement instanceof ScopeStart &&
        !(prevElement instanceof MethodEntering) );
  }
  
  private IPathElement getNextPathElement( IFlowPathElementPointer pointer ) {
    if( pointer.hasNext() ) {
      return pointer.getNext().getPathElement();
    }
    return null;
  }
  
  /**
   * Equates each formal parameter of the entered scope to the actual argument at the same index.
   * For example, the call foo(a, b) with a parameter of index 1 gives param == b, while index 2
   * with two arguments throws PreconditionException. Scope members that are not parameters are
   * ignored.
   */
  private void evaluateEqualConditionsOnMethodParameters( MethodEntering methodEntering, IScopeStart scopeStart ) throws PreconditionException {
    IMethodCall methodCall = methodEntering.getMethodCall();
    ISimpleExpression[] aParameters = methodCall.getParameters();
    IScopedVariable[] scopedVars = scopeStart.getScope().getMembers();
    for( IScopedVariable scopedVar : scopedVars ) {
      if( scopedVar instanceof IParameter ) {
        IParameter parameter = (IParameter) scopedVar;
        if( aParameters.length == 0 || aParameters.length <= parameter.getIndex() ) { 
          throw new PreconditionException( "Cannot find parameter at index: " + parameter.getIndex() ); 
        }
        Argument left = UArgumentCreator.createArgument( parameter, _conditionCreatorDataPack, _settings );
        Argument right = UArgumentCreator.createArgument( aParameters[ parameter.getIndex() ], _conditionCreatorDataPack, _settings );
        Condition subCondition = new Condition( left, right, ConditionOperatorFactory.EQUAL, methodEntering.getCfgElement().getSourceLocation() );
        _conditions.evaluate( subCondition );
      }
    }
  }
  
  /**
   * Runs at the last element before a MethodExit and pushes the exit call's target object as an
   * argument, or InvalidArgument when the target is null, so each such exit pushes one entry.
   */
  private void putNewThisReferenceArgumentOnStack( MethodExit methodExit ) throws PreconditionException {
    ITyped targetObj = methodExit.getMethodCall().getTargetObject();
    Argument currentThis = targetObj != null
                         ? UArgumentCreator.createArgument(targetObj, _conditionCreatorDataPack, _settings )
                         : InvalidArgument.INSTANCE;
    _conditionCreatorDataPack.getThisReferenceArgumentStack().pushOnStackThisReferenceArgument( currentThis );
  }
  
  /**
   * Pops one entry before any check, so the pop happens even for a ThisReference target that makes
   * no condition; this keeps pushes and pops paired. For any other non-null target with a non-null
   * popped argument, an equality between the two is evaluated unless they are already equal.
   */
  private void evaluateThisReferenceArgument( MethodEntering methodEntering, IScopeStart scopeStart ) throws PreconditionException {
    IMethodCall methodCall = methodEntering.getMethodCall();
    ITyped targetObject = methodCall.getTargetObject();
    Argument currentThisReferenceArgument = _conditionCreatorDataPack.getThisReferenceArgumentStack().popThisReferenceArgumentFromStack();
    if( targetObject instanceof ThisReference ) {
      return;
    }
    if( targetObject != null && currentThisReferenceArgument != null ) {
      Argument second = UArgumentCreator.createArgument( targetObject, _conditionCreatorDataPack, _settings );
      if( !currentThisReferenceArgument.equals( second ) ) {
        Condition condition = new Condition( UDeepCloning.getClone( currentThisReferenceArgument ), second, ConditionOperatorFactory.EQUAL, methodEntering.getCfgElement().getSourceLocation() );
        _conditions.evaluate( condition );                        
      }
    }
  }
  
  /**
   * A return without a value is skipped. If the factory builds no sub-condition, conditions
   * related to the statement are marked not completed instead.
   */
  private void evaluateReturnStatement( IReturnStatement returnStatement ) throws PreconditionException {
    if( returnStatement.getReturnedValue() != null ) {
      Condition currentCondition = new ConditionFactory( _conditionCreatorDataPack, _settings ).createSubCondition( returnStatement );
      if( currentCondition != null ) {
        _conditions.evaluate( currentCondition );
      } else {
        _conditions.markRelatedConditionsAsNotCompleted( returnStatement );
      }
    }
  }
  
  /**
   * The third parameter receives the path successor's CFG element, which the backward walk has
   * already visited.
   */
  private void evaluateSingleDefinition( ISingleDefinition singleDefinition, IPathElement pathElement, IControlFlowElement previousCfgElement ) throws PreconditionException {    
    // The temporary-variable assignment is recorded before the condition check, so it is kept even
    // when no condition is created.
    saveTemporaryVariableAssignement( singleDefinition );
    if( shouldCreateCondition( singleDefinition, previousCfgElement ) ) {
      Condition currentCondition = new ConditionFactory( _conditionCreatorDataPack, _settings ).createSubCondition( singleDefinition );
      if( currentCondition != null ) {
        _conditions.evaluate( currentCondition );
      } else {
        _conditions.markRelatedConditionsAsNotCompleted( pathElement );
      }
    }
  }
  
  private void saveTemporaryVariableAssignement( ISingleDefinition singleDefinition ) {
    IExpression expression = singleDefinition.getDefiningExpression();
    if( expression instanceof TemporaryVariable ) {
      _conditionCreatorDataPack.putTemporaryVariableAssignement( ( (TemporaryVariable)expression), singleDefinition.getDefinedVariable() );
    }
  }
  
  /**
   * Returns false for a definition with no defined variable, for a call definition followed by a
   * ScopeStart, for an unknown value assigned to the target of a following constructor call, and
   * for any unknown or default-valued expression; otherwise true.
   */
  private boolean shouldCreateCondition( ISingleDefinition singleDefinition, IControlFlowElement previousCfgElement ) {
    ILValue definedVariable = singleDefinition.getDefinedVariable();
    IExpression expression = singleDefinition.getDefiningExpression();
    if( definedVariable == null ) {
      return false;
    }
    if(isMethodEnteringOfEnteredMethod( singleDefinition, previousCfgElement) ) {
      return false; // constructor, for example bar = new Bar(), should create one condition (bar == @this), definedVariable == bar, previousCfgElement = ScopeStart_method_Bar
    }
    if( expression instanceof UnknownValueProvider && previousCfgElement instanceof IMethodCall ) {
      IMethodCall methodCall = (IMethodCall) previousCfgElement;
      if( isConstructor( methodCall ) && areEqualWithTargetObject( singleDefinition.getDefinedVariable(), methodCall ) ) {
        return false;
      }
    }
    // For such definitions evaluateSingleDefinition neither evaluates a condition nor marks
    // related conditions as not completed.
    if(     expression instanceof UnknownTypedValue
         || expression instanceof UnknownValueProvider
         || expression instanceof DefaultValueProvider ) {
      return false;
    }
    return true;
  }
  
  /**
   * Matches a definition that is itself a method call when the path goes from it straight into a
   * scope start.
   */
  private boolean isMethodEnteringOfEnteredMethod( ISingleDefinition definition, IControlFlowElement previousCfgElement ) {
    return definition instanceof IMethodCall && previousCfgElement instanceof IScopeStart;
  }

  private boolean isConstructor( IMethodCall methodCall ) {
    return methodCall.getTargetMethod().isConstructor();
  }
  
  /**
   * A null target never matches, whatever the defined variable is.
   */
  private boolean areEqualWithTargetObject( ILValue definedVariable, IMethodCall methodCall ) {
    ITyped targetObject = methodCall.getTargetObject();
    if( targetObject == null ) {
      return false;
    }
    return targetObject.equals( definedVariable );
  }
  
  /**
   * The meters are static and shared by all instances; each start sits in a try whose finally
   * calls stop, so every start is matched by a stop even when an exception is thrown.
   */
  private static final PerformanceMeter _ELEMENT_ANALYZER = UProfiler.getMeter( "ConditionResolver.analyzePathElement" );
  private static final PerformanceMeter _CREATE_CONDITIONS = UProfiler.getMeter( "ConditionResolver.createConditions" );
}
