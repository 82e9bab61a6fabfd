/*
 * Holds the mutable state used while a method body is translated into a control-flow graph, and
 * creates every graph element bound to that state. The state is a chain of ChangeableBlock frames
 * that mirrors the nesting of scope, try, catch and finally blocks, plus the current variable
 * scope, flag bits to stamp on new elements, an expression stack and values queued for the next
 * element. Every element factory attaches the innermost frame and then calls onCfeCreated. The
 * enter and leave calls must be paired in nesting order, because each leave first checks the type
 * of the innermost block. getResult finalizes the outermost scope, runs the USubCfg passes in a
 * fixed order, optimizes the graph and wraps it into a MethodCfg.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.api.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.ParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.UOptimizedCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BooleanConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.LocalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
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

/**
 * Control Flow Graph builder. Provides methods for building CFGs
 */
public class CfgBuilder
{
  /**
   * The method whose body is being built. setMethod can replace it, and it supplies the this
   * reference, the language dialect and the owner of every new scope.
   */
  private IModelMethod _method;
  /**
   * May be null. When present, getResult lets it substitute the completed graph before any
   * finalization.
   */
  private final ICfgBuildingListener _listener;
  /**
   * Fixed at construction. Its runtime type decides whether getParameters returns real parameters
   * and whether getResult passes a parameter scope to the MethodCfg.
   */
  private final VariableVisibilityScope _outmostScope;
  private final FlowBreakPointDescriptorStack _breakPointDescriptorStack;
  /**
   * Innermost frame of the block chain. Each enter call wraps the current frame in a new
   * ChangeableBlock, and each leave call moves back to the containing frame. Every created element
   * records the frame that was current when it was created.
   */
  private ChangeableBlock _changeableBlock;
  /**
   * Starts as the outermost scope. Scope and catch blocks replace it, and leaving a scope block
   * restores its enclosing scope.
   */
  private VariableVisibilityScope _currentScope;
  /**
   * Bits OR-ed into every element created while they are set. set/clearFlagsToBeAppended maintain
   * them.
   */
  private long _buildingFlags;
  /**
   * Bitset that addCfgFlags accumulates and getResult hands to the MethodCfg.
   */
  private char _cfgFlags;
  /**
   * While true, onCfeCreated keeps the queued additional values for a later element instead of
   * attaching them.
   */
  private boolean _isCfeToBeDiscarded;

  /**
   * Strategy used to finish building <code>ExceptionBlock</code>.
   */
  private IExceptioBlockFinalizationStrategy _finalizationStrategy ;

  /**
   * LIFO of expressions. getFromStack and peekFromStack return null on an empty stack instead of
   * throwing.
   */
  private Stack<ISimpleExpression> _stackedExpressions;

  /**
   * Values queued by addAdditionalUsedValueInNextElement. They are attached to the next element
   * created while discarding is off, then cleared.
   */
  private List<ISimpleExpression> _additionalAccessedValuesInNextElement;

  /**
   * The given outmostBlock becomes the root of the frame chain, and the outermost scope becomes
   * current. The earlier null assignments are overwritten at the end of the body.
   */
  public CfgBuilder( IModelMethod method, VariableVisibilityScope outmostScope, ChangeableBlock outmostBlock,
      ICfgBuildingListener buildingListener )
  {
    _breakPointDescriptorStack = new FlowBreakPointDescriptorStack();
    _changeableBlock = null;
    _currentScope = null;
    _buildingFlags = 0;
    _cfgFlags = 0;
    _finalizationStrategy = ExceptioBlockFinalizationStrategy._INSTANCE;
    _stackedExpressions = new Stack<ISimpleExpression>();
    _additionalAccessedValuesInNextElement = new ArrayList<ISimpleExpression>();
    _method = method;
    _listener = buildingListener;
    _outmostScope = outmostScope;
    _changeableBlock = outmostBlock;
    _currentScope = _outmostScope;
  }

  public final IModelMethod getMethod()
  {
    return _method;
  }

  /**
   * Also pushes the method into the outermost scope when that scope is a ParameterScope, so that
   * the scope and the builder name the same method.
   */
  public void setMethod( IModelMethod method )
  {
    _method = method;
    if( _outmostScope instanceof ParameterScope ) {
      _outmostScope.setMethod( method );
    }
  }

  public void addToStack( ISimpleExpression expression )
  {
    _stackedExpressions.push( expression );
  }

  public ISimpleExpression getFromStack()
  {
    return _stackedExpressions.isEmpty() ? null : _stackedExpressions.pop();
  }

  public ISimpleExpression peekFromStack()
  {
    return _stackedExpressions.isEmpty() ? null : _stackedExpressions.peek();
  }

  public void setCfeToBeDiscarded( boolean val )
  {
    _isCfeToBeDiscarded = val;
  }

  public boolean isCfeToBeDiscarded()
  {
    return _isCfeToBeDiscarded;
  }

  public void setExceptionBlockFinalizationStrategy( IExceptioBlockFinalizationStrategy strategy )
  {
    _finalizationStrategy = strategy;
  }

  public ThisReference getThisReference()
  {
    IModelType type = _method.getDeclaringType();
    return ThisReference.get( type );
  }

  /**
   * Walks outward while the declaring type is a method-reference type. For example, a method
   * declared in a method-reference type that is declared in class C yields the ThisReference of C,
   * whereas getThisReference would use the method-reference type itself.
   */
  public ThisReference getThisReferenceWithRespectToReferenceMethod()
  {
    IModelType type = _method.getDeclaringType();
    while( type instanceof IModelMethodReferenceType ) {
      type = type.getDeclaringType();
    }
    return ThisReference.get( type );
  }

  /**
   * Parameters are available only when the outermost scope is a MethodParameterScope. Otherwise
   * the shared IParameter.EMPTY array is returned.
   */
  public IParameter[] getParameters()
  {
    if( _outmostScope instanceof MethodParameterScope ) {
      return ((MethodParameterScope)_outmostScope).getParameters();
    }
    else {
      return IParameter.EMPTY;
    }
  }

  public final FlowBreakPointDescriptorStack getBreakPointDescriptorStack()
  {
    return _breakPointDescriptorStack;
  }

  /**
   * Times every getResult call. It is started on entry and stopped in the finally clause, so
   * failures are timed too.
   */
  private static final PerformanceMeter _GET_RESULT = UProfiler.getMeter( "CfgBuilder.getResult" );

  /**
   * Same as {@link #getResult(String, int, IRWCfg)} with the language taken from the dialect id of
   * the built method (for example "java") and language version 0.
   */
  public IMethodCfg getResult( IRWCfg graph ) throws LocalGraphCreationException
  {
    // The language id is null when the method or its dialect is absent.
    IModelMethod method = getMethod();
    String sLanguage = method != null && method.getLanguageDialect() != null
                       ? method.getLanguageDialect().getId()
                       : null;
    return getResult( sLanguage, 0, graph );
  }

  /**
   * The steps run in order on one graph object. Reordering them changes which elements the later
   * passes see.
   */
  public IMethodCfg getResult( String sLanguage, int languageVersion, IRWCfg graph )
    throws LocalGraphCreationException
  {
    _GET_RESULT.start();
    try {
      // The listener may return a different graph, and all later steps work on the returned one.
      if( _listener != null ) {
        graph = _listener.graphCompleted( getMethod(), graph );
      }

      // Stays null unless the outermost scope is a MethodParameterScope.
      MethodParameterScope paramScope = null;
      if( _outmostScope instanceof MethodParameterScope ) {
        paramScope = (MethodParameterScope)_outmostScope;
      }

      //Finalize ExceptionBlock
      finalizeBuilding( graph, null );

      // With a null finally graph, finalizeBuilding only acts when the innermost block is a
      // ScopeBlock and the graph has a leader. In that case it wraps the body in
      // ScopeStart/ScopeEnd elements before the clean-up passes run.
      USubCfg.updateJumpInFlows( graph );

      USubCfg.removeNoOps( graph );
      USubCfg.simplifyIfStatements( graph );

      USubCfg.simplifyCasts( graph );
      USubCfg.removeElementsBeforeSwitchCases( graph );
      USubCfg.removeTemporaryFlags( graph );
      // The three sorting passes run after the removal and simplification passes, so the orderings
      // they produce are over the elements that remain.
      USubCfg.sortNextFlowElements( graph );
      USubCfg.sortPreviousElements( graph );
      USubCfg.sortTerminals( graph );

      // Runs after sorting and before optimization, so the next-flow links it follows are the
      // final ones of the read-write graph.
      findSourceRangesForCompilerGeneratedMethodCalls( graph );

      // Only the leader and the terminals of the optimized graph are carried into the MethodCfg,
      // together with the accumulated _cfgFlags.
      ICfg optimizedCfg = UOptimizedCfg.optimize( graph, createROElementsStorage() );

      return new MethodCfg( sLanguage, languageVersion, _method, paramScope, optimizedCfg.getLeader(), optimizedCfg.getTerminals(),
        _cfgFlags );
    }
    catch( Exception e ) {
      // Any exception raised in the try block, including the checked internal ones, is rethrown as
      // a GraphCreationProblemException that carries the method.
      throw new GraphCreationProblemException( getMethod(), e );
    }
    finally {
      _GET_RESULT.stop();
    }
  }

  /**
   * Overridable hook. A subclass can supply a different storage implementation for the optimized
   * graph.
   */
  protected IFAElementsStorage createROElementsStorage()
  {
    return new FAElementsStorage();
  }

  public TemporaryVariable createTemporaryVariable( IModelGeneralType type )
  {
    // Requires the current scope to be a ChangeableLocalScope, or the cast fails. The variable is
    // not added to the scope here; processDefinition registers it once it appears in a definition
    // or method call.
    return createTemporaryVariable( type, (ChangeableLocalScope)getCurrentScope() );
  }

  public TemporaryVariable createTemporaryVariable( IModelGeneralType type, SourceLocation sourceLocation )
  {
    // This overload casts to LocalScope instead, and it does not register the variable either.
    return new TemporaryVariable( type, (LocalScope)getCurrentScope(), sourceLocation );
  }

  public static TemporaryVariable createTemporaryVariable( IModelGeneralType type, ChangeableLocalScope scope )
  {
    return new TemporaryVariable( type, scope, null );
  }

  /**
   * Same as the plain temporary, but marked with full-scope life before it is returned.
   */
  public TemporaryVariable createTemporaryVariableWithFullScopeLife( IModelGeneralType type )
  {
    TemporaryVariable variable = new TemporaryVariable( type, (LocalScope)getCurrentScope(), null );
    variable.setFullScopeLife();
    return variable;
  }

  /**
   * Unlike temporaries, local variables are added to the current scope as soon as they are
   * created. The current scope must be a ChangeableLocalScope.
   */
  public LocalVariable createLocalVariable( IModelGeneralType type, String sName, long flags )
  {
    ChangeableLocalScope localScope = (ChangeableLocalScope)getCurrentScope();
    LocalVariable variable = new LocalVariable( type, sName, localScope, flags );
    localScope.addVariable( variable );
    return variable;
  }

  /**
   * The element becomes the leader, and it is registered as a terminal only when it implements
   * IPossibleTerminal.
   */
  public IRWCfg createOneElementGraph( ControlFlowElement element )
  {
    IRWCfg oneElementGraph = new RWCfg( this );
    oneElementGraph.setLeader( element );
    if( element instanceof IPossibleTerminal ) {
      oneElementGraph.addTerminal( (IPossibleTerminal)element );
    }
    return oneElementGraph;
  }

  /**
   * Reads the exception block of the innermost frame. The leave methods use this to check that
   * blocks are closed in the right order.
   */
  public IExceptionBlock getCurrentBlock()
  {
    return _changeableBlock.getExceptionBlock();
  }

  public ScopeBlock enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange )
  {
    return enterScopeBlockImpl( sourceRange );
  }

  /**
   * Creates a child scope enclosed by the current scope, makes it current and pushes the
   * ScopeBlock as a new frame. A matching leaveScopeBlock call must follow.
   */
  ScopeBlock enterScopeBlockImpl( IExceptionBlockSourceRangeProvider sourceRange )
  {
    ChangeableLocalScope scope = new ChangeableLocalScope( getMethod(), _currentScope );
    ScopeBlock result = new ScopeBlock( sourceRange, _changeableBlock, scope );

    _currentScope = scope;
    enterChangeableBlock( result );

    return result;
  }

  public IRWCfg leaveScopeBlock( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException
  {
    return leaveScopeBlockImpl( mainGraph, finallyGraph );
  }

  /**
   * If the scope declared no members and there is no finally graph, the block is removed from its
   * frame and the scope marked unused, so no ScopeStart/ScopeEnd elements are produced. Otherwise
   * finalizeBuilding wraps the graph. In both cases the frame is popped and the enclosing scope
   * restored. The same mainGraph object is returned, possibly with a new leader.
   */
  IRWCfg leaveScopeBlockImpl( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException
  {
    // Throws before anything is popped, leaving the builder state unchanged.
    if( !(getCurrentBlock() instanceof ScopeBlock) ) {
      throw new InternalGraphCreationException( "Current block is not ScopeBlock" );
    }
    if( _currentScope.getMembers().length == 0 && finallyGraph == null ) {
      _changeableBlock.removeExceptionBlock();
      if( _currentScope instanceof ChangeableLocalScope ) {
        ((ChangeableLocalScope)_currentScope).setUnused();
      }
    }
    else {
      finalizeBuilding( mainGraph, finallyGraph );
    }
    leaveChangeableBlock();
    _currentScope = _currentScope.getEnclosingScope();

    return mainGraph;
  }

  public TryBlock enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange )
  {
    return enterTryBlockImpl( sourceRange );
  }

  /**
   * Try blocks push a frame but leave the current variable scope unchanged.
   */
  TryBlock enterTryBlockImpl( IExceptionBlockSourceRangeProvider sourceRange )
  {
    TryBlock tryBlock = new TryBlock( sourceRange, _changeableBlock );
    enterChangeableBlock( tryBlock );
    return tryBlock;
  }

  public TryBlock leaveTryBlock( IRWCfg tryGraph ) throws InternalGraphCreationException
  {
    return leaveTryBlockImpl( tryGraph );
  }

  /**
   * The strategy finishes the block with its graph before the frame is popped, so the try block is
   * still innermost during finalization.
   */
  TryBlock leaveTryBlockImpl( IRWCfg tryGraph ) throws InternalGraphCreationException
  {
    if( !(getCurrentBlock() instanceof TryBlock) ) {
      throw new InternalGraphCreationException( "Current block is not TryBlock" );
    }
    TryBlock tryBlock = (TryBlock)getCurrentBlock();
    _finalizationStrategy.finalizeTryBlock( tryBlock, tryGraph );
    leaveChangeableBlock();

    return tryBlock;
  }

  /**
   * Enters a catch block of a single caught type, which is also the type of the exception
   * object; a null type (catch-all without a type) catches nothing by type.
   */
  public CatchBlock enterCatchBlock( IModelGeneralType exceptionType, TryBlock tryBlock,
      IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll )
  {
    // A null type gives an empty caught-types array and a null exception object type. Otherwise
    // the single type serves as both.
    IModelGeneralType[] aCaughtTypes = exceptionType == null ? new IModelGeneralType[0]
                                                             : new IModelGeneralType[] { exceptionType };
    return enterCatchBlockImpl( aCaughtTypes, exceptionType, tryBlock, sourceRange, sException, bCatchesAll );
  }

  public CatchBlock enterCatchBlock( IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType,
      TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll )
  {
    return enterCatchBlockImpl( caughtTypes, exceptionObjectType, tryBlock, sourceRange, sException, bCatchesAll );
  }

  /**
   * The parameter scope is created over the current scope, and the catch block is registered with
   * its try block. Then two frames are pushed, the CatchBlock and above it a ScopeBlock for the
   * parameter scope, and the parameter scope becomes current.
   */
  CatchBlock enterCatchBlockImpl( IModelGeneralType[] aCaughtTypes, IModelGeneralType exceptionObjectType,
      TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll )
  {
    CatchBlockParameterScope paramScope = new CatchBlockParameterScope( _method, _currentScope, exceptionObjectType, sException );
    CatchBlock catchBlock = new CatchBlock( aCaughtTypes, paramScope, tryBlock, sourceRange, _changeableBlock, bCatchesAll );
    tryBlock.addException( catchBlock );
    enterChangeableBlock( catchBlock );
    enterChangeableBlock( new ScopeBlock( sourceRange, _changeableBlock, paramScope ) );
    _currentScope = paramScope;

    return catchBlock;
  }

  public CatchBlock leaveCatchBlock( IRWCfg catchGraph ) throws InternalGraphCreationException
  {
    return leaveCatchBlockImpl( catchGraph );
  }

  /**
   * Pops the inner ScopeBlock frame first and restores the scope that was current before the
   * catch. Only then must the CatchBlock be innermost, so a catch can only be left with exactly
   * these two frames on top.
   */
  CatchBlock leaveCatchBlockImpl( IRWCfg catchGraph ) throws InternalGraphCreationException
  {
    leaveScopeBlockImpl( catchGraph, null );
    if( !(getCurrentBlock() instanceof CatchBlock) ) {
      throw new InternalGraphCreationException( "Current block is not CatchBlock" );
    }
    CatchBlock catchBlock = (CatchBlock)getCurrentBlock();
    _finalizationStrategy.finalizeCatchBlock( catchBlock, catchGraph );
    leaveChangeableBlock();

    return catchBlock;
  }

  public FinallyBlock enterFinallyBlock( TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange )
  {
    return enterFinallyBlockImpl( tryBlock, sourceRange );
  }

  /**
   * The finally block is attached to its try block before its frame is pushed.
   */
  FinallyBlock enterFinallyBlockImpl( TryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange )
  {
    FinallyBlock finallyBlock = new FinallyBlock( tryBlock, sourceRange, _changeableBlock );
    tryBlock.setFinallyBlock( finallyBlock );
    enterChangeableBlock( finallyBlock );
    return finallyBlock;
  }

  public FinallyBlock leaveFinallyBlock( IRWCfg finallyGraph ) throws InternalGraphCreationException
  {
    return leaveFinallyBlockImpl( finallyGraph );
  }

  FinallyBlock leaveFinallyBlockImpl( IRWCfg finallyGraph ) throws InternalGraphCreationException
  {
    if( !(getCurrentBlock() instanceof FinallyBlock) ) {
      throw new InternalGraphCreationException( "Current block is not FinallyBlock" );
    }
    FinallyBlock finallyBlock = (FinallyBlock)getCurrentBlock();
    _finalizationStrategy.finalizeFinallyBlock( finallyBlock, finallyGraph );
    leaveChangeableBlock();

    return finallyBlock;
  }

  public final VariableVisibilityScope getCurrentScope()
  {
    return _currentScope;
  }

  public MethodCall createMethodCall( SourceLocation elementLocation, MethodCall.ComponentsBundle bundle,
      boolean bIsDeclaration, boolean bAreOverridenTargetsAllowed )
  {
    return createMethodCall( elementLocation, bundle, bIsDeclaration, bAreOverridenTargetsAllowed, false );
  }

  /**
   * Creates a method call.
   */
  public MethodCall createMethodCall( SourceLocation elementLocation, MethodCall.ComponentsBundle bundle,
      boolean bIsDeclaration, boolean bAreOverridenTargetsAllowed, boolean bHidden )
  {
    // Method calls and definitions both go through processDefinition, which registers temporaries
    // on either side with their scopes, and then through onCfeCreated.
    MethodCall methodCall = new MethodCall( elementLocation, bundle, bIsDeclaration,
      bAreOverridenTargetsAllowed, _changeableBlock );
    methodCall.setHidden( bHidden );
    processDefinition( methodCall );
    onCfeCreated( methodCall );
    return methodCall;
  }

  public MethodCall createMethodCall( SourceLocation elementLocation, MethodCall.ComponentsBundle bundle,
      boolean bIsDeclaration )
  {
    return createMethodCall( elementLocation, bundle, bIsDeclaration, false, false );
  }

  public Definition createDefinition( ILValue leftValue, IExpression expression, boolean bIsDeclaration,
      boolean bIsDefaultDefinition, SourceLocation elementLocation )
  {
    IModelGeneralType type = leftValue.getType();
    // For primitive, pointer or by-ref targets, a value provider is replaced by the value it
    // yields for the target type before the definition is built.
    if( expression instanceof IValueProvider && ( UModelGeneralType.isPointerOrByRef( type ) || type.isPrimitive() ) ) {
      expression = ((IValueProvider)expression).getValue( type );
    }

    Definition definition = new Definition( elementLocation, leftValue, expression, bIsDeclaration,
        bIsDefaultDefinition, _changeableBlock );
    processDefinition( definition );
    onCfeCreated( definition );
    return definition;
  }

  /**
   * Only a ChangeableLocalScope receives the variable. A temporary in any other scope stays
   * unregistered.
   */
  private static void addTemporaryVariableToScope( TemporaryVariable variable )
  {
    VariableVisibilityScope scope = variable.getScope();
    if( scope instanceof ChangeableLocalScope ) {
      ((ChangeableLocalScope)scope).addVariable( variable );
    }
  }

  private static void processDefinition( ISingleDefinition definition )
  {
    ILValue leftValue = definition.getDefinedVariable();
    IExpression rightValue = definition.getDefiningExpression();
    if( leftValue instanceof TemporaryVariable ) {
      addTemporaryVariableToScope( (TemporaryVariable)leftValue );
    }
    if( rightValue instanceof TemporaryVariable ) {
      addTemporaryVariableToScope( (TemporaryVariable)rightValue );
    }
  }

  public Definition createDefinition( ILValue leftValue, IExpression operatorExpression, boolean bIsDeclaration,
    SourceLocation sourceLocation )
  {
    return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, sourceLocation );
  }

  public Definition createDefinition( ILValue leftValue, IExpression operatorExpression, boolean bIsDeclaration )
  {
    return createDefinition( leftValue, operatorExpression, bIsDeclaration, false, null );
  }

  /**
   * Like the factories that follow, this binds the element to the innermost frame at creation
   * time, so it must be called while the intended block is entered.
   */
  public IfStatement createIfStatement( SourceLocation sourceLocation, ISimpleExpression controlValue,
      ControlFlowElement thenCfe, ControlFlowElement elseCfe )
  {
    IfStatement ifStatement = new IfStatement( sourceLocation, controlValue, _changeableBlock, thenCfe, elseCfe );
    onCfeCreated( ifStatement );
    return ifStatement;
  }

  public SwitchStatement createSwitchStatement( SourceLocation sourceLocation, ISimpleExpression controlValue )
  {
    SwitchStatement switchStatement = new SwitchStatement( sourceLocation, controlValue, _changeableBlock );
    onCfeCreated( switchStatement );
    return switchStatement;
  }

  public ReturnStatement createReturnStatement( SourceLocation sourceLocation, ISimpleExpression returnedValue )
  {
    ReturnStatement returnStatement = new ReturnStatement( sourceLocation, returnedValue, _changeableBlock );
    onCfeCreated( returnStatement );
    return returnStatement;
  }

  public ThrowStatement createThrowStatement( SourceLocation sourceLocation, ITyped thrownValue )
  {
    ThrowStatement throwStatement = new ThrowStatement( sourceLocation, thrownValue, _changeableBlock );
    onCfeCreated( throwStatement );
    return throwStatement;
  }

  public JumpInFlow createJumpInFlow( SourceLocation sourceRange )
  {
    JumpInFlow jumpInFlow = new JumpInFlow( sourceRange, _changeableBlock );
    onCfeCreated( jumpInFlow );
    return jumpInFlow;
  }

  public NoOp createNoOp( SourceLocation sourceLocation )
  {
    NoOp noOp = new NoOp( sourceLocation, _changeableBlock );
    onCfeCreated( noOp );
    return noOp;
  }

  public Assert createAssert( SourceLocation sourceRange, ISimpleExpression expression, List<ISimpleExpression> additionalValues )
  {
    Assert assertStatement = new Assert( sourceRange, expression, _changeableBlock, additionalValues );
    onCfeCreated( assertStatement );
    return assertStatement;
  }

  public AcquireLockElement createAcquireLockElement( SourceLocation sourceRange, ISimpleExpression locked,
      ISimpleExpression lockedExpr )
  {
    AcquireLockElement acquireLockElement = new AcquireLockElement( sourceRange, _changeableBlock, locked, lockedExpr );
    onCfeCreated( acquireLockElement );
    return acquireLockElement;
  }

  /**
   * The lock expression is left null.
   */
  public AcquireLockElement createAcquireLockElement( SourceLocation sourceRange, ISimpleExpression locked )
  {
    return createAcquireLockElement( sourceRange, locked, null );
  }

  public ReleaseLockElement createReleaseLockElement( SourceLocation sourceLocation, ISimpleExpression locked,
      ISimpleExpression oryginalLockedExpression )
  {
    ReleaseLockElement releaseLockElement =
      new ReleaseLockElement( sourceLocation, _changeableBlock, locked, oryginalLockedExpression );
    onCfeCreated( releaseLockElement );
    return releaseLockElement;
  }

  public UnprocessedCodeElement createUnprocessedCodeElement( int kind, SourceLocation sourceLocation, String sDescription )
  {
    UnprocessedCodeElement element = new UnprocessedCodeElement( kind, sourceLocation, sDescription, _changeableBlock );
    onCfeCreated( element );
    return element;
  }

  public Deallocation createDeallocation( ITyped deallocatedObject, boolean bArray, SourceLocation sourceLocation )
  {
    Deallocation deallocation = new Deallocation( deallocatedObject, bArray, sourceLocation, _changeableBlock );
    onCfeCreated( deallocation );
    return deallocation;
  }

  public final ChangeableBlock getChangeableBlock()
  {
    return _changeableBlock;
  }

  /**
   * Re-homes an already built graph under the current frame. Elements without a block, or in an
   * outermost block, are pointed at the current frame directly. For the others, the code climbs to
   * the topmost block below the outermost root. For example, with element in B, B inside A and A
   * inside the root, it collects A. The set makes each such block re-parented once, after the walk
   * ends.
   */
  public void insertToCurrentScope( ICfg graph )
  {
    FlowGraphIterator cfgIterator = SequentialFlowGraphIterator.forwardIterator( graph );

    Collection<ChangeableBlock> linksToOutmostBlock = new HashSet<ChangeableBlock>();

    while( cfgIterator.hasNext() ) {
      ControlFlowElement cfe = (ControlFlowElement)cfgIterator.next();
      ChangeableBlock block = cfe.getChangeableBlock();
      if( block == null || UCfgBuilder.isOutmostBlock( block ) ) {
        cfe.setChangeableBlock( _changeableBlock );
      }
      else {
        // Assumes every frame chain ends in an outermost block. A chain without one would reach a
        // null containing block.
        while( !UCfgBuilder.isOutmostBlock( block.getContainingBlock() ) ) {
          block = block.getContainingBlock();
        }
        linksToOutmostBlock.add( block );
      }
    }
    for( ChangeableBlock block : linksToOutmostBlock ) {
      block.setContainingBlock( _changeableBlock );
    }
  }

  /**
   * Bitwise accumulation. Setting 0b01 and then 0b10 gives 0b11, and clearing 0b01 afterwards
   * leaves 0b10.
   */
  public void setFlagsToBeAppended( long flag )
  {
    _buildingFlags |= flag;
  }

  public void clearFlagsToBeAppended( long flag )
  {
    _buildingFlags &= ~flag;
  }

  public long getFlagsToBeAppended()
  {
    return _buildingFlags;
  }

  public void addCfgFlags( char flag )
  {
    _cfgFlags |= flag;
  }

  /**
   * Requires a non-null method, as the boolean constant helpers below do.
   */
  public final ILanguageDialect getLanguageDialect()
  {
    return getMethod().getLanguageDialect();
  }

  public final BooleanConstant getBooleanTrue()
  {
    return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), true );
  }

  public final BooleanConstant getBooleanFalse()
  {
    return BooleanConstant.get( getLanguageDialect().getPrimitiveBoolean(), false );
  }

  private ScopeEnd createScopeEnd( VariableVisibilityScope scope, ChangeableBlock finallyChangeableBlock,
    SourceLocation endLocation )
  {
    ScopeEnd scopeEnd = new ScopeEnd( scope, endLocation, finallyChangeableBlock );
    onCfeCreated( scopeEnd );
    return scopeEnd;
  }

  private ScopeStart createScopeStart( SourceLocation startLocation, ParameterScope scope )
  {
    ScopeStart scopeStart = new ScopeStart( scope, startLocation, _changeableBlock );
    onCfeCreated( scopeStart );
    return scopeStart;
  }

  /**
   * Building flags are OR-ed in, so flags already on the element are kept. Queued values are
   * attached as an array only when discarding is off and the list is non-empty, then cleared so
   * they apply once. While discarding is on, they wait for a later element.
   */
  private void onCfeCreated( ControlFlowElement element )
  {
    element.setFlags( element.getFlags() | _buildingFlags );

    //change  code reference only if control flow element is not discarded in current transformation
    if( !isCfeToBeDiscarded() && _additionalAccessedValuesInNextElement.size() > 0 ) {
      element.setAdditionalAccessedValues( _additionalAccessedValuesInNextElement.toArray(
          new ISimpleExpression[_additionalAccessedValuesInNextElement.size()] ) );
      _additionalAccessedValuesInNextElement.clear();
    }
  }

  /**
   * Pushes a frame whose containing block is the previous innermost frame.
   */
  private void enterChangeableBlock( IExceptionBlock exceptionBlock )
  {
    _changeableBlock = new ChangeableBlock( exceptionBlock, _changeableBlock );
  }

  /**
   * Pops one frame without checking its type. The leave methods do that check before calling it.
   */
  private void leaveChangeableBlock()
  {
    _changeableBlock = _changeableBlock.getContainingBlock();
  }

  /**
   * Acts only when the graph is non-empty and the innermost block is a ScopeBlock. ScopeStart
   * becomes the new leader only for parameter scopes. ScopeEnd is put at the head of the finally
   * graph, or alone in a new one-element graph, and the strategy joins the graphs.
   */
  private void finalizeBuilding( IRWCfg mainGraph, IRWCfg finallyGraph ) throws InternalGraphCreationException
  {
    if( mainGraph.getLeader() != null && getCurrentBlock() instanceof ScopeBlock ) {
      ScopeBlock scopeBlock = (ScopeBlock)getCurrentBlock();

      ScopeStart scopeStart = createScopeStart( scopeBlock );
      if( scopeStart != null ) {
        mainGraph.insertLeader( scopeStart );
      }

      ScopeEnd scopeEnd = createScopeEnd( scopeBlock );
      if( finallyGraph != null ) {
        finallyGraph.insertLeader( scopeEnd );
      }
      else {
        finallyGraph = createOneElementGraph( scopeEnd );
      }

      _finalizationStrategy.finalizeScopeBlock( scopeBlock, mainGraph, finallyGraph );
    }
  }

  /**
   * Returns null for scopes that are not ParameterScopes, and finalizeBuilding then inserts no
   * start element. The start location is null when the block has no range provider.
   */
  private ScopeStart createScopeStart( ScopeBlock scopeBlock )
  {
    VariableVisibilityScope scope = scopeBlock.getScope();
    if( scope instanceof ParameterScope ) {
      IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();
      SourceLocation startLocation = null;
      if( blockRangeProvider != null ) {
        startLocation = blockRangeProvider.getStartLocation();
      }
      return createScopeStart( startLocation, (ParameterScope)scope );
    }
    else {
      return null;
    }
  }

  /**
   * The ScopeEnd gets a fresh frame around the scope block's finally block. That frame's
   * containing block is the parent of the current frame, so the end sits beside the scope block's
   * frame rather than inside it. The cast requires getFinallyBlock to return a FinallyBlock or
   * null.
   */
  private ScopeEnd createScopeEnd( ScopeBlock scopeBlock )
  {
    IExceptionBlockSourceRangeProvider blockRangeProvider = scopeBlock.getSourceRangeProvider();
    SourceLocation endLocation = null;
    if( blockRangeProvider != null ) {
      endLocation = blockRangeProvider.getEndLocation();
    }

    VariableVisibilityScope scope = scopeBlock.getScope();
    FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();
    ChangeableBlock finallyChangeableBlock = new ChangeableBlock( finallyBlock, _changeableBlock.getContainingBlock() );
    return createScopeEnd( scope, finallyChangeableBlock, endLocation );
  }

  /**
   * Builds a graph of one NoOp, which is also passed through onCfeCreated.
   */
  public IRWCfg createNoOpCfg( SourceLocation sourceRange )
  {
    return createOneElementGraph( createNoOp( sourceRange ) );
  }

  //assigns source locations to compiler generated method calls (flag 1024) that have none
  private static void findSourceRangesForCompilerGeneratedMethodCalls( ICfg graph )
  {
    for( IControlFlowElement cfe : graph ) {
      if( cfe instanceof MethodCall && UCfeFlags.testFlag( cfe, UCfeFlags.COMPILER_GENERATED ) ) {
        MethodCall methodCall = (MethodCall)cfe;

        //check if method call's source range was set directly
        if( methodCall.getSourceLocation() == null ) {
          //if not check if it can be calculated from its next statements
          methodCall.setSourceLocation( UControlFlowElement.findSourceLocationForward( methodCall.getNextFlowElement() ) );
        }
      }
    }
  }

  /**
   * The value is attached by onCfeCreated to the next element created while discarding is off.
   */
  public void addAdditionalUsedValueInNextElement( ISimpleExpression e )
  {
    _additionalAccessedValuesInNextElement.add( e );
  }


}
