package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.FlowBreakPointDescriptorStack;
import com.ellelia.xtest.flowanalysis.cfg.element.AcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Assert;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Deallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.ReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.UnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.UOptimizedCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelMethodReferenceType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

@SuppressWarnings({ "synthetic-access" })
public class CfgBuilder {

  private IModelMethod                                _method;
  private final ICfgBuildingListener                  _listener;
  private final VariableVisibilityScope               _outmostScope;
  private final FlowBreakPointDescriptorStack         _breakPointDescriptorStack =
    new FlowBreakPointDescriptorStack();
  private ChangeableBlock                             _changeableBlock           = null;
  private VariableVisibilityScope                     _currentScope              = null;
  private long                                        _buildingFlags             = 0;
  private char                                        _cfgFlags                  = 0;
  private boolean                                     _isCfeToBeDiscarded;
  // Decides how scope, try, catch and finally graphs are joined when each block is left; replace
  // it before any block is left so all blocks follow the same strategy.
  private IExceptioBlockFinalizationStrategy          _finalizationStrategy      = ExceptioBlockFinalizationStrategy._INSTANCE;
  // Holds expressions pushed while building; popping or peeking an empty stack yields null instead
  // of throwing.
  private Stack<ISimpleExpression>                    _stackedExpressions        = new Stack<ISimpleExpression>();
  // Values queued here are attached to the next created element that is not marked for discarding,
  // then the list is emptied.
  private List<ISimpleExpression>                     _additionalAccessedValuesInNextElement =
    new ArrayList<ISimpleExpression>();

  // ------------------------------------------------------------------------
  // Implementation
  // ------------------------------------------------------------------------

  /**
   * Creates flow graph builder for control flow graph of given method.
   * @param method Method.
   */
  public CfgBuilder( IModelMethod method, VariableVisibilityScope outmostScope, ChangeableBlock outmostBlock,
                     ICfgBuildingListener buildingListener ) {
    _method = method;
    _listener = buildingListener;
    _outmostScope = outmostScope;
    _changeableBlock = outmostBlock;
    _currentScope = _outmostScope;
  }

  /**
   * Returns method for which graph is built.
   * @return Method.
   */
  public final IModelMethod getMethod() {
    return _method;
  }

  // When the outmost scope is a parameter scope it is rebound too, so parameters stay tied to the
  // new method.
  public void setMethod( IModelMethod method ) {
    _method = method;
    if( _outmostScope instanceof ParameterScope ) {
      _outmostScope.setMethod( method );
    }
  }

  public void addToStack( ISimpleExpression expression ) {
    _stackedExpressions.push( expression );
  }

  public ISimpleExpression getFromStack() {
    if( _stackedExpressions.isEmpty() ) {
      return null;
    }
    return _stackedExpressions.pop();
  }

  public ISimpleExpression peekFromStack() {
    if( _stackedExpressions.isEmpty() ) {
      return null;
    }
    return _stackedExpressions.peek();
  }

  public void setCfeToBeDiscarded( boolean val ) {
    _isCfeToBeDiscarded = val;
  }

  public boolean isCfeToBeDiscarded() {
    return _isCfeToBeDiscarded;
  }

  public void setExceptionBlockFinalizationStrategy( IExceptioBlockFinalizationStrategy strategy ) {
    _finalizationStrategy = strategy;
  }

  /**
   * Returns "this" reference.
   * @return the "this" reference.
   */
  public ThisReference getThisReference() {
    IModelType type = _method.getDeclaringType();
    return ThisReference.get( type );
  }

  /**
   * Returns "this" reference with respect to reference method.
   * @return the "this" reference.
   */
  public ThisReference getThisReferenceWithRespectToReferenceMethod() {
    // Walks out of method-reference types, so "this" refers to the first enclosing type that is
    // not a method reference.
    IModelType type = _method.getDeclaringType();
    while( type instanceof IModelMethodReferenceType ) {
      type = type.getDeclaringType();
    }
    return ThisReference.get( type );
  }

  // Only a method parameter scope carries parameters; other outmost scopes give the shared empty
  // array.
  public IParameter[] getParameters() {
    if( _outmostScope instanceof MethodParameterScope ) {
      return ((MethodParameterScope)_outmostScope).getParameters();
    }
    return IParameter.EMPTY;
  }

  /**
   * Returns break point descriptor stack.
   * @return Break point descriptor stack.
   */
  public final FlowBreakPointDescriptorStack getBreakPointDescriptorStack() {
    return _breakPointDescriptorStack;
  }

  /**
   * Creates control flow graph.
   * @return Created control flow graph.
   * @throws LocalGraphCreationException when local graph creation failure occurs.
   */
  /**
   * Same as {@link #getResult(String, int, IRWCfg)} with the language taken from the dialect id of
   * the built method (for example "java") and language version 0.
   */
  public IMethodCfg getResult( IRWCfg graph ) throws LocalGraphCreationException {
    IModelMethod method = getMethod();
    String sLanguage = method != null && method.getLanguageDialect() != null
                       ? method.getLanguageDialect().getId()
                       : null;
    return getResult( sLanguage, 0, graph );
  }

  public IMethodCfg getResult( String sLanguage, int languageVersion, IRWCfg graph ) throws LocalGraphCreationException {
    // Every failure inside, including the leader check, is rethrown wrapped as a graph creation
    // problem tied to this method.
    _GET_RESULT.start();
    try {
      // The listener may return a different graph, and that graph is the one finalized.
      if( _listener != null ) {
        graph = _listener.graphCompleted( getMethod(), graph );
      }
      MethodParameterScope paramScope = null;
      if( _outmostScope instanceof MethodParameterScope ) {
        paramScope = (MethodParameterScope)_outmostScope;
      }
      // Passing no finally graph makes the outmost scope end a one-element graph of its own.
      finalizeBuilding( graph, null );

      // The order of these passes matters: jump elements are resolved before no-ops are removed,
      // and sorting runs last so later passes see a stable order.
      USubCfg.updateJumpInFlows( graph );
      USubCfg.removeNoOps( graph );
      USubCfg.simplifyIfStatements( graph );
      USubCfg.addTempForMethodCallParameters( graph );
      USubCfg.simplifyCasts( graph );
      USubCfg.removeElementsBeforeSwitchCases( graph );
      USubCfg.removeTemporaryFlags( graph );
      USubCfg.sortNextFlowElements( graph );
      USubCfg.sortPreviousElements( graph );
      USubCfg.sortTerminals( graph );
      findSourceRangesForCompilerGeneratedMethodCalls( graph );
      // An empty graph passes; otherwise finalization must have placed a scope start at the head,
      // which only happens for a parameter scope.
      if( !graph.isEmpty() && !(graph.getLeader() instanceof IScopeStart) ) {
        throw new GraphCreationProblemException( getMethod(), "Graph leader is not scope start" );
      }
      ICfg optimizedCfg = UOptimizedCfg.optimize( graph, createROElementsStorage() );
      return new MethodCfg( sLanguage, languageVersion, _method, paramScope, optimizedCfg.getLeader(), optimizedCfg.getTerminals(), _cfgFlags );
    }
    catch( Exception e ) {
      throw new GraphCreationProblemException( getMethod(), e );
    }
    finally {
      _GET_RESULT.stop();
    }
  }
  
  // Subclasses may supply different storage for the optimized graph.
  protected IFAElementsStorage createROElementsStorage() {
    return new FAElementsStorage();
  }
  
  /**
   * Creates temporary variable definition.
   * @param type An expression type.
   * @return A temporary variable definition.
   */
  public TemporaryVariable createTemporaryVariable( IModelGeneralType type ) {
    // The current scope must be a changeable local scope here, or the cast throws
    // ClassCastException.
    return createTemporaryVariable( type, (ChangeableLocalScope)getCurrentScope() );
  }
  
  // The current scope must be a local scope, or the cast throws.
  public TemporaryVariable createTemporaryVariable( IModelGeneralType type, SourceLocation sourceLocation ) {
    return new TemporaryVariable( type, (LocalScope)getCurrentScope(), sourceLocation );
  }

  /**
   * Creates temporary variable definition.
   * @param type An expression type.
   * @param scope A scope of variable.
   * @return A temporary variable definition.
   */
  public static TemporaryVariable createTemporaryVariable( IModelGeneralType type, ChangeableLocalScope scope ) {
    // The variable is not yet in the scope's members; it is added once it is the left or right
    // side of a created definition or method call.
    return new TemporaryVariable( type, scope, null );
  }

  /**
   * Creates temporary variable definition.
   * @param type An expression type.
   * @return A temporary variable definition.
   */
  public TemporaryVariable createTemporaryVariableWithFullScopeLife( IModelGeneralType type ) {
    // Same as a plain temporary, but marked to live for the whole scope.
    TemporaryVariable variable = new TemporaryVariable( type, (LocalScope)getCurrentScope(), null );
    variable.setFullScopeLife();
    return variable;
  }

  /**
   * Creates local variable and adds it to the current scope.
   * @param type An expression type.
   * @param sName variable name.
   * @param flags variable flags.
   * @return A local variable definition.
   */
  public LocalVariable createLocalVariable( IModelGeneralType type, String sName, long flags ) {
    // Unlike temporaries, a local variable joins the scope right away, so the scope counts as used
    // when it is left.
    ChangeableLocalScope localScope = ((ChangeableLocalScope)getCurrentScope());
    LocalVariable variable = new LocalVariable( type, sName, localScope, flags );
    localScope.addVariable( variable );
    return variable;
  }

  /**
   * Crates one element graph.
   * @param element An element.
   * @return Flow graph.
   */
  public IRWCfg createOneElementGraph( ControlFlowElement element ) {
    // Only an element that can end the flow also becomes a terminal of the one-element graph.
    IRWCfg oneElementGraph = new RWCfg( this );
    oneElementGraph.setLeader( element );
    if( element instanceof IPossibleTerminal ) {
      oneElementGraph.addTerminal( (IPossibleTerminal)element );
    }
    return oneElementGraph;
  }

  /**
   * Returns current exception block in "TRY ... CATCH ... FINALLY ..." construction.
   * @return Current exception block.
   */
  public IExceptionBlock getCurrentBlock() {
    return _changeableBlock.getExceptionBlock();
  }

  /**
   * Enters scope block. New scope block contains new local scope.
   * @param sourceRange Source range provider.
   * @return New scope block.
   */
  public ScopeBlock enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange ) {
    // enter and leave calls must be balanced in nesting order; each enter pushes one changeable
    // block.
    return enterScopeBlockImpl( sourceRange );
  }

  public ScopeBlock enterScopeBlockImpl( IExceptionBlockSourceRangeProvider sourceRange ) {
    // The new local scope encloses the current one and becomes current before its block is
    // entered, so elements made inside see both.
    ChangeableLocalScope scope = new ChangeableLocalScope( getMethod(), _currentScope );
    ScopeBlock result = new ScopeBlock( sourceRange, _changeableBlock, scope );
    _currentScope = scope;
    enterChangeableBlock( result );
    return result;
  }

  /**
   * Leaves scope block.
   * @param mainGraph Main scope flow graph.
   * @param finallyGraph Optional finally graph.
   * @return Updated graph.
   * @throws InternalGraphCreationException when current block is not scope block.
   */
  public IRWCfg leaveScopeBlock( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException {
    return leaveScopeBlockImpl( mainGraph, finallyGraph );
  }

  public IRWCfg leaveScopeBlockImpl( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException {
    // Throws if enter and leave calls are unbalanced.
    if( !(getCurrentBlock() instanceof ScopeBlock) ) {
      throw new InternalGraphCreationException( "Current block is not ScopeBlock" );
    }
    // A scope with no members and no finally part is dropped: its exception block is removed and
    // no scope start or end is added.
    if( _currentScope.getMembers().length == 0 && finallyGraph == null ) {
      _changeableBlock.removeExceptionBlock();
      if( _currentScope instanceof ChangeableLocalScope ) {
        ((ChangeableLocalScope)_currentScope).setUnused();
      }
    }
    else {
      // Otherwise the graph gets its scope start and end and is joined by the finalization
      // strategy.
      finalizeBuilding( mainGraph, finallyGraph );
    }
    // The block is popped before the scope, mirroring the order used on entry.
    leaveChangeableBlock();

    // restore outer scope
    _currentScope = _currentScope.getEnclosingScope();
    return mainGraph;
  }

  /**
   * Enters try block.
   * @param sourceRange Source range provider.
   * @return New try block.
   */
  public TryBlock enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange ) {
    return enterTryBlockImpl( sourceRange );
  }

  public TryBlock enterTryBlockImpl( IExceptionBlockSourceRangeProvider sourceRange ) {
    TryBlock tryBlock = new TryBlock( sourceRange, _changeableBlock );
    enterChangeableBlock( tryBlock );
    return tryBlock;
  }

  /**
   * Leaves try block.
   * @param tryGraph Try block flow graph.
   * @return Try block object.
   * @throws InternalGraphCreationException when current block is not try block.
   */
  public TryBlock leaveTryBlock( IRWCfg tryGraph ) throws InternalGraphCreationException {
    return leaveTryBlockImpl( tryGraph );
  }

  // Throws if the innermost block is not a try block.
  public TryBlock leaveTryBlockImpl( IRWCfg tryGraph ) throws InternalGraphCreationException {
    if( !(getCurrentBlock() instanceof TryBlock) ) {
      throw new InternalGraphCreationException( "Current block is not TryBlock" );
    }
    TryBlock tryBlock = (TryBlock)getCurrentBlock();
    _finalizationStrategy.finalizeTryBlock( tryBlock, tryGraph );
    leaveChangeableBlock();
    return tryBlock;
  }

  /**
   * Enters catch block.
   * @param caughtTypes Caught exceptions types.
   * @param exceptionObjectType Exception object type.
   * @param tryBlock Related try block.
   * @param sourceRange Source range provider.
   * @param sException Exception name.
   * @param bCatchesAll Is catching all exceptions?
   * @return New catch block.
   */
  /**
   * Enters a catch block of a single caught type, which is also the type of the exception
   * object; a null type (catch-all without a type) catches nothing by type.
   */
  public CatchBlock enterCatchBlock( IModelGeneralType exceptionType, TryBlock tryBlock,
                                     IExceptionBlockSourceRangeProvider sourceRange, String sException,
                                     boolean bCatchesAll ) {
    IModelGeneralType[] aCaughtTypes = exceptionType == null ? new IModelGeneralType[0]
                                                             : new IModelGeneralType[] { exceptionType };
    return enterCatchBlockImpl( aCaughtTypes, exceptionType, tryBlock, sourceRange, sException, bCatchesAll );
  }

  public CatchBlock enterCatchBlock( IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType,
                                     TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange,
                                     String sException, boolean bCatchesAll ) {
    return enterCatchBlockImpl( caughtTypes, exceptionObjectType, tryBlock, sourceRange, sException, bCatchesAll );
  }

  public CatchBlock enterCatchBlockImpl( IModelGeneralType[] aCaughtTypes,
                                         IModelGeneralType exceptionObjectType, TryBlock tryBlock,
                                         IExceptionBlockSourceRangeProvider sourceRange, String sException,
                                         boolean bCatchesAll ) {
    // The caught exception becomes a parameter of a dedicated scope whose enclosing scope is the
    // current one.
    CatchBlockParameterScope paramScope =
      new CatchBlockParameterScope( _method, _currentScope, exceptionObjectType, sException );
    CatchBlock catchBlock =
      new CatchBlock( aCaughtTypes, paramScope, tryBlock, sourceRange, _changeableBlock, bCatchesAll );
    // The catch is registered with its try before being entered.
    tryBlock.addException( catchBlock );
    // Two blocks are pushed: the catch block, then a scope block for the exception parameter; the
    // leave method pops them in reverse.
    enterChangeableBlock( catchBlock );
    enterChangeableBlock( new ScopeBlock( sourceRange, _changeableBlock, paramScope ) );
    _currentScope = paramScope;
    return catchBlock;
  }

  /**
   * Leaves catch block.
   * @param catchGraph Catch block flow graph.
   * @return Catch block object.
   * @throws InternalGraphCreationException when current block is not catch block.
   */
  public CatchBlock leaveCatchBlock( IRWCfg catchGraph ) throws InternalGraphCreationException {
    return leaveCatchBlockImpl( catchGraph );
  }

  public CatchBlock leaveCatchBlockImpl( IRWCfg catchGraph ) throws InternalGraphCreationException {
    // The parameter scope block is left first so the catch block is innermost before the check
    // below.
    leaveScopeBlockImpl( catchGraph, null );
    if( !(getCurrentBlock() instanceof CatchBlock) ) {
      throw new InternalGraphCreationException( "Current block is not CatchBlock" );
    }
    CatchBlock catchBlock = (CatchBlock)getCurrentBlock();
    _finalizationStrategy.finalizeCatchBlock( catchBlock, catchGraph );
    leaveChangeableBlock();
    return catchBlock;
  }

  /**
   * Enters finally block.
   * @param tryBlock try block
   * @param sourceRange Source range provider.
   * @return Finally block.
   */
  public FinallyBlock enterFinallyBlock( TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange ) {
    return enterFinallyBlockImpl( tryBlock, sourceRange );
  }

  // The try block is told of its finally before the finally block is entered.
  public FinallyBlock enterFinallyBlockImpl( TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange ) {
    FinallyBlock finallyBlock = new FinallyBlock( tryBlock, sourceRange, _changeableBlock );
    tryBlock.setFinallyBlock( finallyBlock );
    enterChangeableBlock( finallyBlock );
    return finallyBlock;
  }

  /**
   * Leaves finally block.
   * @param finallyGraph Finally block flow graph.
   * @return Finally block object.
   * @throws InternalGraphCreationException when current block is not finally block.
   */
  public FinallyBlock leaveFinallyBlock( IRWCfg finallyGraph ) throws InternalGraphCreationException {
    return leaveFinallyBlockImpl( finallyGraph );
  }

  // Throws if the innermost block is not a finally block.
  public FinallyBlock leaveFinallyBlockImpl( IRWCfg finallyGraph ) throws InternalGraphCreationException {
    if( !(getCurrentBlock() instanceof FinallyBlock) ) {
      throw new InternalGraphCreationException( "Current block is not FinallyBlock" );
    }
    FinallyBlock finallyBlock = (FinallyBlock)getCurrentBlock();
    _finalizationStrategy.finalizeFinallyBlock( finallyBlock, finallyGraph );
    leaveChangeableBlock();
    return finallyBlock;
  }

  /**
   * Returns current scope.
   * @return Scope.
   */
  public final VariableVisibilityScope getCurrentScope() {
    return _currentScope;
  }

  /**
   * Creates method call.
   * @param elementLocation Element's source location.
   * @param bundle Components of the method call.
   * @param bIsDeclaration Is it declaration?
   * @param bAreOverridenTargetsAllowed Are overriden targets allowed?
   * @return Method call.
   */
  public MethodCall createMethodCall( SourceLocation                  elementLocation,
                                      MethodCall.ComponentsBundle     bundle,
                                      boolean                         bIsDeclaration,
                                      boolean                         bAreOverridenTargetsAllowed ) {
    return createMethodCall( elementLocation, bundle, bIsDeclaration, bAreOverridenTargetsAllowed, false );
  }

  /**
   * Creates method call.
   * @param elementLocation Element's source location.
   * @param bundle Components of the method call.
   * @param bIsDeclaration Is it declaration?
   * @param bAreOverridenTargetsAllowed Are overriden targets allowed?
   * @param bHidden Is it hidden in the graph.
   * @return Method call.
   */
  public MethodCall createMethodCall( SourceLocation                  elementLocation,
                                      MethodCall.ComponentsBundle     bundle,
                                      boolean                         bIsDeclaration,
                                      boolean                         bAreOverridenTargetsAllowed,
                                      boolean                         bHidden ) {
    MethodCall methodCall =
      new MethodCall( elementLocation, bundle, bIsDeclaration, bAreOverridenTargetsAllowed, _changeableBlock );
    methodCall.setHidden( bHidden );
    processDefinition( methodCall );
    onCfeCreated( methodCall );
    return methodCall;
  }

  /**
   * Creates method call.
   * @param elementLocation Element's source location.
   * @param bundle Components of the method call.
   * @param bIsDeclaration Is it declaration?
   * @return Method call.
   */
  public MethodCall createMethodCall( SourceLocation                  elementLocation,
                                      MethodCall.ComponentsBundle     bundle,
                                      boolean                         bIsDeclaration ) {
    return createMethodCall( elementLocation, bundle, bIsDeclaration, false, false );
  }

  /**
   * Creates definition.
   * @param leftValue Left value.
   * @param operatorExpression Operator expression.
   * @param bIsDeclaration <code>true</code> if element is a declaration of the variable.
   * @param bIsDefaultDefinition <code>true</code> if element is a default definition of the variable.
   * @param sourceLocation Source location.
   * @return Definition object.
   */
  public Definition createDefinition( ILValue leftValue,
                                      IExpression operatorExpression,
                                      boolean bIsDeclaration,
                                      boolean bIsDefaultDefinition,
                                      SourceLocation sourceLocation ) {
    IExpression right = operatorExpression;
    IModelGeneralType type = leftValue.getType();
    // For pointer, by-reference or primitive targets, a value provider is replaced by its value
    // converted to the target type.
    if( right instanceof IValueProvider && (UModelGeneralType.isPointerOrByRef( type ) || type.isPrimitive()) ) {
      right = ((IValueProvider)right).getValue( type );
    }
    Definition definition =
      new Definition( sourceLocation, leftValue, right, bIsDeclaration, bIsDefaultDefinition, _changeableBlock );
    // Temporaries on either side are recorded in their scope before the element is returned.
    processDefinition( definition );
    onCfeCreated( definition );
    return definition;
  }
  
  private static void addTemporaryVariableToScope( TemporaryVariable variable ) {
    VariableVisibilityScope scope = variable.getScope();
    if( scope instanceof ChangeableLocalScope ) {
      ((ChangeableLocalScope)scope).addVariable( variable );
    }
  }
  
  private static void processDefinition( ISingleDefinition definition ) {
    ILValue leftValue = definition.getDefinedVariable();
    IExpression rightValue = definition.getDefiningExpression();
    // Only temporaries are added here; locals join their scope when created.
    if( leftValue instanceof TemporaryVariable ) {
      addTemporaryVariableToScope( (TemporaryVariable)leftValue );
    }
    if( rightValue instanceof TemporaryVariable ) {
      addTemporaryVariableToScope( (TemporaryVariable)rightValue );
    }
  }

  /**
   * Creates definition.
   * @param leftValue Left value.
   * @param operatorExpression Operator expression.
   * @param bIsDeclaration <code>true</code> if element is a declaration of the variable.
   * @param sourceLocation Source location.
   * @return Definition object.
   */
  public Definition createDefinition( ILValue leftValue,
                                      IExpression operatorExpression,
                                      boolean bIsDeclaration,
                                      SourceLocation sourceLocation ) {
    return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, sourceLocation );
  }

  /**
   * Creates definition.
   * @param leftValue Left value.
   * @param operatorExpression Operator expression.
   * @param bIsDeclaration <code>true</code> if element is a declaration of the variable.
   * @return Definition object.
   */
  public Definition createDefinition( ILValue leftValue, IExpression operatorExpression, boolean bIsDeclaration ) {
    return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, null );
  }

  /**
   * Creates if statement.
   * @param sourceLocation Source location.
   * @param controlValue Control value.
   * @param thenCfe 'then' node.
   * @param elseCfe 'else' node.
   * @return If statement.
   */
  public IfStatement createIfStatement( SourceLocation        sourceLocation,
                                        ISimpleExpression     controlValue,
                                        ControlFlowElement    thenCfe,
                                        ControlFlowElement    elseCfe ) {
    IfStatement ifStatement = new IfStatement( sourceLocation, controlValue, _changeableBlock, thenCfe, elseCfe );
    onCfeCreated( ifStatement );
    return ifStatement;
  }

  /**
   * Creates switch element.
   * @param sourceLocation Source location.
   * @param controlValue Control value.
   * @return Switch statement.
   */
  public SwitchStatement createSwitchStatement( SourceLocation sourceLocation, ISimpleExpression controlValue ) {
    SwitchStatement switchStatement = new SwitchStatement( sourceLocation, controlValue, _changeableBlock );
    onCfeCreated( switchStatement );
    return switchStatement;
  }

  /**
   * Creates return statement.
   * @param sourceLocation Source location.
   * @param returnedValue Returned value if expresses.
   * @return Return statement.
   */
  public ReturnStatement createReturnStatement( SourceLocation sourceLocation, ISimpleExpression returnedValue ) {
    ReturnStatement returnStatement = new ReturnStatement( sourceLocation, returnedValue, _changeableBlock );
    onCfeCreated( returnStatement );
    return returnStatement;
  }

  /**
   * Creates throw statement.
   * @param sourceLocation Source location.
   * @param thrownValue Thrown value.
   * @return Throw statement.
   */
  public ThrowStatement createThrowStatement( SourceLocation sourceLocation, ITyped thrownValue ) {
    ThrowStatement throwStatement = new ThrowStatement( sourceLocation, thrownValue, _changeableBlock );
    onCfeCreated( throwStatement );
    return throwStatement;
  }

  /**
   * Creates jump in flow flow element.
   * @param sourceRange Source range.
   * @return Jump in flow flow element.
   */
  public JumpInFlow createJumpInFlow( SourceLocation sourceRange ) {
    JumpInFlow jumpInFlow = new JumpInFlow( sourceRange, _changeableBlock );
    onCfeCreated( jumpInFlow );
    return jumpInFlow;
  }

  /**
   * Creates no operation flow element.
   * @param sourceLocation Source location.
   * @return No operation code element.
   */
  public NoOp createNoOp( SourceLocation sourceLocation ) {
    NoOp noOp = new NoOp( sourceLocation, _changeableBlock );
    onCfeCreated( noOp );
    return noOp;
  }

  /**
   * Creates assert element.
   * @param sourceRange Source range.
   * @param expression Control expression.
   * @param additionalValues Additional values.
   * @return Assert element.
   */
  public Assert createAssert( SourceLocation                sourceRange,
                              ISimpleExpression             expression,
                              List<ISimpleExpression>       additionalValues ) {
    Assert assertStatement = new Assert( sourceRange, expression, _changeableBlock, additionalValues );
    onCfeCreated( assertStatement );
    return assertStatement;
  }

  public AcquireLockElement createAcquireLockElement( SourceLocation sourceRange, ISimpleExpression locked, ISimpleExpression lockedExpr ) {
    AcquireLockElement acquireLockElement = new AcquireLockElement( sourceRange, _changeableBlock, locked, lockedExpr );
    onCfeCreated( acquireLockElement );
    return acquireLockElement;
  }
  
  public AcquireLockElement createAcquireLockElement( SourceLocation sourceRange, ISimpleExpression locked ) {
    return createAcquireLockElement( sourceRange, locked, null );
  }
  
  public ReleaseLockElement createReleaseLockElement( SourceLocation sourceLocation, ISimpleExpression locked, ISimpleExpression lockedExpr ) {
    ReleaseLockElement releaseLockElement = new ReleaseLockElement( sourceLocation , _changeableBlock, locked, lockedExpr );
    onCfeCreated( releaseLockElement );
    return releaseLockElement;
  }

  /**
   * Creates unprocessed code element
   * @param kind Kind of the instruction
   * @param sourceLocation Source range of associated instruction.
   * @param sDescription Description of unprocessed code element.
   * @return Unprocessed code element object.
   */
  public UnprocessedCodeElement createUnprocessedCodeElement( int kind, SourceLocation sourceLocation, String sDescription ) {
    UnprocessedCodeElement element =
      new UnprocessedCodeElement( kind, sourceLocation, sDescription, _changeableBlock );
    onCfeCreated( element );
    return element;
  }

  /**
   * Creates deallocation element.
   * @param deallocatedObject Deleted object.
   * @param bArray Is deleted array?
   * @param sourceLocation Source location.
   * @return Deallocation element.
   */
  public Deallocation createDeallocation( ITyped deallocatedObject, boolean bArray, SourceLocation sourceLocation ) {
    Deallocation deallocation = new Deallocation( deallocatedObject, bArray, sourceLocation, _changeableBlock );
    onCfeCreated( deallocation );
    return deallocation;
  }

  public final ChangeableBlock getChangeableBlock() {
    return _changeableBlock;
  }

  /**
   * Adds given graph to the current scope.
   * @param graph Graph to insert to the current scope.
   */
  public void insertToCurrentScope( ICfg graph ) {
    // Visits every element of the given graph to move it under the current block.
    FlowGraphIterator cfgIterator = SequentialFlowGraphIterator.forwardIterator( graph );
    Collection<ChangeableBlock> linksToOutmostBlock = new HashSet<ChangeableBlock>();
    while( cfgIterator.hasNext() ) {
      ControlFlowElement cfe = (ControlFlowElement)cfgIterator.next();
      ChangeableBlock block = cfe.getChangeableBlock();
      // Elements with no block or directly in an outmost block are moved under the current block.
      if( block == null || UCfgBuilder.isOutmostBlock( block ) ) {
        cfe.setChangeableBlock( _changeableBlock );
      }
      else {
        // For a nested element, climbs to the block just below the outmost one; relinking that
        // block moves its whole chain at once.
        while( !UCfgBuilder.isOutmostBlock( block.getContainingBlock() ) ) {
          block = block.getContainingBlock();
        }
        // A set, so a block shared by many elements is relinked only once.
        linksToOutmostBlock.add( block );
      }
    }
    for( ChangeableBlock block : linksToOutmostBlock ) {
      block.setContainingBlock( _changeableBlock );
    }
  }

  /**
   * Sets the building control flow element flags, the flags will apply to all newly build control flow elements until
   * the flag changed or flags cleared.
   * @param flag Flags.
   */
  public void setFlagsToBeAppended( long flag ) {
    // Flags accumulate by OR until cleared bit by bit, and are stamped on every element created
    // meanwhile.
    _buildingFlags |= flag;
  }

  /**
   * Clears flag that was added during building process.
   * @param flag Flag.
   */
  public void clearFlagsToBeAppended( long flag ) {
    // Clears only the given bits; other appended flags stay.
    _buildingFlags &= ~flag;
  }

  /**
   * Returns the building control flow element flag.
   * @return Flags.
   */
  public long getFlagsToBeAppended() {
    return _buildingFlags;
  }
  
  // These flags end up on the method graph returned by getResult.
  public void addCfgFlags( char flag ) {
    _cfgFlags |= flag;
  }

  /**
   * Returns language dialect.
   * @return Language dialect.
   */
  public final ILanguageDialect getLanguageDialect() {
    return getMethod().getLanguageDialect();
  }

  /**
   * Returns true boolean constant.
   * @return True constant.
   */
  public final BooleanConstant getBooleanTrue() {
    return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), true );
  }

  /**
   * Returns false boolean constant.
   * @return False constant.
   */
  public final BooleanConstant getBooleanFalse() {
    return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), false );
  }

  /**
   * Creates scope end.
   * @param scope Scope.
   * @param finallyChangeableBlock Changeable block.
   * @param endLocation End location.
   * @return Scope end.
   */
  private ScopeEnd createScopeEnd( VariableVisibilityScope scope,
                                   ChangeableBlock         finallyChangeableBlock,
                                   SourceLocation          endLocation ) {
    ScopeEnd scopeEnd = new ScopeEnd( scope, endLocation, finallyChangeableBlock );
    onCfeCreated( scopeEnd );
    return scopeEnd;
  }

  /**
   * Creates scope start.
   * @param startLocation Start location.
   * @param scope Parameter scope.
   * @return Scope start.
   */
  private ScopeStart createScopeStart( SourceLocation startLocation, ParameterScope scope ) {
    ScopeStart scopeStart = new ScopeStart( scope, startLocation, _changeableBlock );
    onCfeCreated( scopeStart );
    return scopeStart;
  }

  /**
   * This method is inovked when new control flow element in the graph is crated.
   * @param element The created element.
   */
  private void onCfeCreated( ControlFlowElement element ) {
    // Building flags are ORed in, never replacing the element's own flags.
    element.setFlags( element.getFlags() | _buildingFlags );
    // An element marked to be discarded leaves the queued values for the next kept element.
    if( !isCfeToBeDiscarded() && _additionalAccessedValuesInNextElement.size() > 0 ) {
      element.setAdditionalAccessedValues( _additionalAccessedValuesInNextElement.toArray(
        new ISimpleExpression[_additionalAccessedValuesInNextElement.size()] ) );
      _additionalAccessedValuesInNextElement.clear();
    }
  }

  /**
   * Enters changeable block.
   * @param exceptionBlock Exception block.
   */
  private void enterChangeableBlock( IExceptionBlock exceptionBlock ) {
    // Pushes a new block whose container is the previous current block.
    _changeableBlock = new ChangeableBlock( exceptionBlock, _changeableBlock );
  }

  /**
   * Leaves changeable block.
   */
  private void leaveChangeableBlock() {
    // Pops back to the containing block; calls must match enter calls one to one.
    _changeableBlock = _changeableBlock.getContainingBlock();
  }

  /**
   * Finalizes building.<br>
   * Inserts scope start and scope end elements when the current block is a scope block.
   * @param mainGraph Main graph.
   * @param finallyGraph Optional
   * @throws InternalGraphCreationException when cannot finalize building.
   */
  private void finalizeBuilding( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException {
    // Nothing is added to an empty graph or when the innermost block is not a scope block.
    if( mainGraph.getLeader() == null || !(getCurrentBlock() instanceof ScopeBlock) ) {
      // nothing to finalize
      return;
    }
    ScopeBlock scopeBlock = (ScopeBlock)getCurrentBlock();
    ScopeStart scopeStart = createScopeStart( scopeBlock );
    // A start is only made for a parameter scope, so a plain local scope gets only a scope end.
    if( scopeStart != null ) {
      mainGraph.insertLeader( scopeStart );
    }
    ScopeEnd scopeEnd = createScopeEnd( scopeBlock );
    // The scope end goes first in the finally graph, or forms a graph by itself when there is
    // none.
    if( finallyGraph != null ) {
      finallyGraph.insertLeader( scopeEnd );
    }
    else {
      finallyGraph = createOneElementGraph( scopeEnd );
    }
    _finalizationStrategy.finalizeScopeBlock( scopeBlock, mainGraph, finallyGraph );
  }

  /**
   * Creates scope start.
   * @param scopeBlock Scope block.
   * @return Created scope start.
   */
  private ScopeStart createScopeStart( ScopeBlock scopeBlock ) {
    VariableVisibilityScope scope = scopeBlock.getScope();
    if( scope instanceof ParameterScope ) {
      // Without a range provider the start location stays null.
      IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();
      SourceLocation startLocation = null;
      if( blockRangeProvider != null ) {
        startLocation = blockRangeProvider.getStartLocation();
      }
      return createScopeStart( startLocation, ((ParameterScope)scope) );
    }
    return null;
  }

  /**
   * Creates scope end.
   * @param scopeBlock Scope block.
   * @return Created scope end.
   */
  private ScopeEnd createScopeEnd( ScopeBlock scopeBlock ) {
    IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();
    SourceLocation endLocation = null;
    if( blockRangeProvider != null ) {
      endLocation = blockRangeProvider.getEndLocation();
    }
    VariableVisibilityScope scope = scopeBlock.getScope();
    // The end is placed in a block built from the scope's finally block under the enclosing block,
    // not in the scope block itself.
    FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();
    ChangeableBlock finallyChangeableBlock =
      new ChangeableBlock( finallyBlock, _changeableBlock.getContainingBlock() );
    return createScopeEnd( scope, finallyChangeableBlock, endLocation );
  }

  /**
   * Creates one element NoOp graph.
   * @param sourceRange Source range.
   * @return One element graph.
   */
  public IRWCfg createNoOpCfg( SourceLocation sourceRange ) {
    return createOneElementGraph( createNoOp( sourceRange ) );
  }

  /**
   * Copies source locations from forward edges of compiler generated method calls (flag 1024) to
   * method call itself if method call has source location as <code>null</code>.
   * @param graph Control flow graph to process.
   */
  private static void findSourceRangesForCompilerGeneratedMethodCalls( ICfg graph ) {
    // Only compiler-generated calls with no location get one, taken from the elements that follow
    // them.
    for( IControlFlowElement cfe : graph ) {
      if( cfe instanceof MethodCall ) {
        if( UCfeFlags.testFlag( cfe, UCfeFlags.COMPILER_GENERATED ) ) {
          MethodCall methodCall = (MethodCall)cfe;
          if( methodCall.getSourceLocation() == null ) {
            methodCall.setSourceLocation( UControlFlowElement.findSourceLocationForward( methodCall.getNextFlowElement() ) );
          }
        }
      }
    }
  }
  
  public void addAdditionalUsedValueInNextElement( ISimpleExpression e ) {
    _additionalAccessedValuesInNextElement.add( e );
  }

  // Queues every named variable reachable through array, pointer and field access and through
  // sub-values; null input does nothing.
  public void processAdditionalUsedValues( ISimpleExpression expression ) {
    if( expression == null ) {
      return;
    }
    if( expression instanceof INamedVariable ) {
      addAdditionalUsedValueInNextElement( expression );
    }
    else if( expression instanceof ArrayElementAccess ) {
      ArrayElementAccess arrayElementAccess = (ArrayElementAccess)expression;
      processAdditionalUsedValues( arrayElementAccess.getArray() );
      processAdditionalUsedValues( arrayElementAccess.getIndex() );
    }
    else if( expression instanceof PointerDeref ) {
      processAdditionalUsedValues( ((PointerDeref)expression).getPointer() );
    }
    else if( expression instanceof FieldAccess ) {
      processAdditionalUsedValues( ((FieldAccess)expression).getParent() );
    }
    for( ISimpleExpression value : expression.getValues() ) {
      // A value equal to the expression itself is skipped so the recursion does not loop on it.
      if( !value.equals( expression ) ) {
        processAdditionalUsedValues( value );
      }
    }
  }

  // Times getResult for profiling; started and stopped around each call.
  private final static PerformanceMeter _GET_RESULT = UProfiler.getMeter( "CfgBuilder.getResult" );
}
