package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IRefinedMethodCallVisitor;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IRefinedMethodVisitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.utils.UExceptionBlock;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

/**
 * Handles building following flows for control flow element or a path.
 */
public abstract class FollowingElementsBuilder {

  private final PathBuildingEnvironment _pathBuildingEnvironment;
  private final FlowPath _path;

  private IControlFlowElement _graphElement = null;
  private Collection<PathBuildingContext> _followingElements = null;

  protected FollowingElementsBuilder( PathBuildingEnvironment pathBuildingEnvironment, FlowPath path ) {
    _pathBuildingEnvironment = pathBuildingEnvironment;
    _path = path;
  }

  /**
   * Returns collection of next potential elements of flow that can follow current element of path
   */
  public Collection<PathBuildingContext> getFollowingFlowElements() {
    ensureFollowingElementsComputed();
    return _followingElements;
  }

  /**
   * Returns finished path indicator if path is finished or <code>null</code>.
   *
   * @return FinishedPathIndicator
   */
  public FinishedPathIndicator getFinishedPathIndicator() {
    return _finishedPathIndicator;
  }

  /**
   * Returns flag that indicates that exception was caught when building path.
   *
   * @return <code>true</code> if exception was caught
   */
  public boolean wasExceptionCaught() {
    return _bExceptionCaught;
  }

  /**
   * Filters out exception types that are catchable by try/catch blocks with throwers.
   *
   * @param thrownTypes - collection of possibly thrown types
   * @param result - set to collect possibly thrown types based on {@code thrownTypes}.
   * @param thrower - element that can possibly throw an exception
   * @param callStack - stack of {@link MethodCallPathElement MethodCallPathElement}
   *     objects representing the call stack
   */
  private void limitThrownExceptions( Set<IModelGeneralType>    thrownTypes,
                                      Set<IModelGeneralType>    result,
                                      IExceptionBlockElement    thrower,
                                      Stack<MethodCallPathElement>  callStack )
  {
    IExceptionBlock exceptionBlock = thrower.getContainingBlock();

    if( exceptionBlock == null ) {
      if( callStack.isEmpty() ) {
        // Outside every exception block with no caller left, the exception escapes uncaught; only
        // the first remaining type is recorded, one representative for all of them.
        result.add(thrownTypes.iterator().next());
      } else {
        // Nothing in this method catches it, so the search continues at the call site in the
        // caller. The pop changes the stack the caller passed in, which is why getThrownTypes
        // works on a copy.
        MethodCallPathElement callerElement = callStack.pop();
        limitThrownExceptions( thrownTypes, result, callerElement.getMethodCall(), callStack );
      }
      return;
    }

    if( exceptionBlock instanceof ITryBlock ) {
      ICatchBlock[] aCatchBlocks = ((ITryBlock)exceptionBlock).getCatchBlocks();
      for( int i = 0; i < aCatchBlocks.length; i++ ) {
        IModelGeneralType [] types = aCatchBlocks[i].getCaughtTypes();
        Iterator<IModelGeneralType> iterator = thrownTypes.iterator();
        boolean wasAnyTypeCaught = false;
        while( iterator.hasNext() ) {
          IModelGeneralType element = iterator.next();
          // Each caught type is removed from thrownTypes so that outer blocks and callers only
          // consider types still in flight.
          if( aCatchBlocks[i].isCatchAll() || UModelGeneralType.isCaught( types, element ) ) {
            // Only the first type caught by a given catch block goes into the result; other types
            // landing in the same handler add no new flow. For example, with thrown {A, B} and a
            // catch of their common supertype, only A is added and both are removed.
            if( !wasAnyTypeCaught ) {
              result.add( element );
              wasAnyTypeCaught = true;
            }
            iterator.remove();
          }
        }
      }
    }
    // Types no catch block here handled go on to the enclosing block, and finally to the callers
    // through the null-block branch. The recursion ends when the set is empty or the stack runs
    // out.
    if( thrownTypes.size() > 0 ) {
      limitThrownExceptions( thrownTypes, result, exceptionBlock, callStack );
    }
  }

  /**
   * Returns types of exceptions that can be thrown by the method that can be entered
   * at {@code methodCall} - it returns for example all types of exceptions that can be thrown by
   * method until it is not caught from catch block with corresponding caught types
   *
   * @param methodCall - object representing method call that can throw an exception
   * @param method - method at which throwing exceptions is analyzed
   */
  protected IModelGeneralType[] getThrownTypes( IMethodCall methodCall, IModelMethod method ) {
    IExceptionsFinder exceptionsFinder = getExceptionsFinder();

    IModelGeneralType [] aThrownTypes = exceptionsFinder.getThrownTypes( method );
    IModelGeneralType [] possibleThrownTypes = exceptionsFinder.getPossibleThrownTypes( methodCall );

    if( (aThrownTypes.length == 0) && (possibleThrownTypes.length == 0) ) {
      return IModelGeneralType.EMPTY;
    }

    // A LinkedHashSet drops duplicates between declared and possible types and keeps a stable
    // order, so the "first type" picked in limitThrownExceptions is deterministic.
    Set<IModelGeneralType> thrownTypes = new LinkedHashSet<>();
    for( IModelGeneralType element : aThrownTypes ) {
      thrownTypes.add( element );
    }
    for( IModelGeneralType element : possibleThrownTypes ) {
      thrownTypes.add( element );
    }

    Set<IModelGeneralType> result = new LinkedHashSet<>();

    Stack<MethodCallPathElement> callStack = new Stack<>();
    // A copy is taken because limitThrownExceptions pops elements, and the builder's own call
    // stack must stay intact.
    callStack.addAll( getCallStack() );
    if( !callStack.isEmpty() ) {
      callStack.pop(); // we should not analyze catch statement's compatibility with thrown type with method at the end of the call stack
    }

    limitThrownExceptions( thrownTypes, result, methodCall, callStack );

    return result.toArray( new IModelGeneralType[result.size()] );
  }

  private boolean _bExitedToUnknownCallPoint = false;
  private FinishedPathIndicator _finishedPathIndicator = null;
  private boolean _bExceptionCaught = false;

  protected final void setFinishedPathIndicator( FinishedPathIndicator finishedPathIndicator ) {
    _finishedPathIndicator = finishedPathIndicator;
  }

  protected final FlowPath getPath() {
    return _path;
  }

  protected abstract IPathElement getElement();

  protected abstract CallStack getCallStack();

  protected final IControlFlowElement getCfgElement() {
    if( _graphElement == null )
      _graphElement = getElement().getCfgElement();
    return _graphElement;
  }

  protected IMethodAnalysisGuide getMethodAnalysisGuide() {
    return _pathBuildingEnvironment.getMethodAnalysisGuide();
  }

  protected final IPathBuildingGuide getPathBuildingGuide() {
    return _pathBuildingEnvironment.getPathBuildingGuide();
  }

  protected final IExceptionsFinder getExceptionsFinder() {
    return _pathBuildingEnvironment.getExceptionsFinder();
  }

  public IMethodInfoProvider getMethodInfoProvider() {
    return _pathBuildingEnvironment.getMethodInfoProvider();
  }

  protected static boolean isAlwaysThrowingMethod( IMethodCfg methodCfg ) {
    IControlFlowElement [] aTerminals = methodCfg.getTerminals();
    int iThrowStatements = 0;
    int iPossibleThrows = 0;
    // A method counts as always throwing when every terminal is a throw statement, or a scope end
    // with no reaching predecessors, directly or through one more scope end. Any other terminal
    // returns false right away.
    if( aTerminals != null && aTerminals.length > 0 ) {
      for( int i = 0; i < aTerminals.length; i++ ) {
        if( !(aTerminals[i] instanceof IThrowStatement) ) {
          if( aTerminals[i] instanceof IScopeEnd ) {
            IScopeEnd scopeEnd = (IScopeEnd)aTerminals[i];
            IControlFlowElement [] aprevCFEs = scopeEnd.getPreviousFlowElements();
            if( aprevCFEs.length == 0 ) {
              continue;
            } else if( aprevCFEs.length == 1 && aprevCFEs[0] instanceof IScopeEnd ) {
              IScopeEnd reallyScopeEnd = (IScopeEnd)aprevCFEs[0];
              IControlFlowElement [] aprevprevCFEs = reallyScopeEnd.getPreviousFlowElements();
              if( aprevprevCFEs.length == 0 ) {
                continue;
              }
            }
          }
          return false;
        }
        // Throws with a source location are explicit throw statements; those without one are
        // counted separately as possible throws.
        IThrowStatement throwStatement = (IThrowStatement)aTerminals[i];
        SourceLocation location = throwStatement.getSourceLocation();
        if( location != null ) {
          iThrowStatements++;
        } else {
          iPossibleThrows++;
        }
      }
      // Possible throws are taken out of the terminal count and one terminal more is allowed. For
      // example, 5 terminals with 1 possible throw need at least 3 located throws. At least one
      // located throw is always required.
      if( iThrowStatements > 0 && iThrowStatements >= aTerminals.length - iPossibleThrows - 1 ) {
        return true;
      }
    }
    return false;
  }

  protected final FinishedPathIndicator getFinishedPathTerminatorIndicator( MethodCallPathElement mce ) {
    IModelDescriptor terminatorDescr = _pathBuildingEnvironment.getTerminatorDescriptor( mce.getTargetMethod() );
    // With no terminator model, the only route to a terminator is the call's not-returning flag,
    // and only when the global preference allows it.
    if( terminatorDescr == null ) {
      // call flagged as not returning
      if( (mce.getMethodCall().getFlags() & UCfeFlags.NO_RETURN) != 0L &&
          FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators() ) {
        return FinishedPathIndicator.ENCOUNTER_TERMINATOR;
      }
    } else {
      ModelAspectId modelAspectId = terminatorDescr.getModelAspectId();
      if( modelAspectId == ModelAspectId.TERMINATOR_MODEL ) {
        return FinishedPathIndicator.ENCOUNTER_TERMINATOR;
      } else if( modelAspectId == ModelAspectId.DEBUG_TERMINATOR_MODEL ) {
        return FinishedPathIndicator.ENCOUNTER_DEBUG_TERMINATOR;
      } else if( modelAspectId == ModelAspectId.THREAD_TERMINATOR_MODEL ) {
        return FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR;
      }
    }
    return null;
  }

  /**
   * Returns <code>true</code> if {@code mce} points to method that is known as terminator.
   */
  protected final boolean processTerminator( MethodCallPathElement mce ) {
    // The model check comes first, so a modelled terminator sets its specific indicator before the
    // generic not-returning flag is tried.
    if( processTerminator( mce.getTargetMethod() ) ) {
      return true;
    }
    // call flagged as not returning
    if( (mce.getMethodCall().getFlags() & UCfeFlags.NO_RETURN) != 0L &&
        FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators() )
    {
      // Unlike getFinishedPathTerminatorIndicator, this overload records the indicator on the
      // builder as a side effect.
      _finishedPathIndicator = FinishedPathIndicator.ENCOUNTER_TERMINATOR;
      return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if {@code mce} points to method that should be always entered.
   */
  protected final boolean shouldAnalyzeFunction( MethodCallPathElement mce ) {
    IModelDescriptor terminatorDescr = _pathBuildingEnvironment.getAlwaysAnalyzeFunctionDescriptor( mce.getTargetMethod() );
    if( terminatorDescr != null && terminatorDescr.getModelAspectId() == ModelAspectId.FUNCTIONS_TO_ANALYZE ) {
      return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if {@code method} is known as terminator.
   */
  private boolean processTerminator( IModelMethod method ) {
    IModelDescriptor terminatorDescr = _pathBuildingEnvironment.getTerminatorDescriptor( method );
    if( terminatorDescr == null ) {
      return false;
    }
    ModelAspectId modelAspectId = terminatorDescr.getModelAspectId();
    if( modelAspectId == ModelAspectId.TERMINATOR_MODEL ) {
      _finishedPathIndicator = FinishedPathIndicator.ENCOUNTER_TERMINATOR;
      return true;
    } else if( modelAspectId == ModelAspectId.DEBUG_TERMINATOR_MODEL ) {
      _finishedPathIndicator = FinishedPathIndicator.ENCOUNTER_DEBUG_TERMINATOR;
      return true;
    } else if( modelAspectId == ModelAspectId.THREAD_TERMINATOR_MODEL ) {
      _finishedPathIndicator = FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR;
      return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if possible terminator ({@code method}) should be entered.
   *
   * @param method - possible terminator model method
   * @param penalty - number of entries of code that is not related with declaring class or
   *     classes, alongside calling path
   */
  protected final boolean shouldEnterPossibleTerminator( IModelMethod method, int penalty ) {
    // A threshold of zero or less turns off entering possible terminators entirely. Otherwise the
    // penalty must be strictly below it; with the default of 21, penalties 0 through 20 qualify.
    return _POSSIBLE_TERMINATOR_ENTER_THRESHOLD > 0 && penalty < _POSSIBLE_TERMINATOR_ENTER_THRESHOLD &&
           _pathBuildingEnvironment.getPossibleTerminatorDescriptor( method ) != null;
  }

  protected abstract Collection<PathBuildingContext> compute();

  /**
   * Returns performance meter used to measure computing of following elements.
   *
   * @return PerformanceMeter
   */
  protected abstract PerformanceMeter getPerformanceMeter();

  public boolean exitedToUnknownCallPoints() {
    ensureFollowingElementsComputed();
    return _bExitedToUnknownCallPoint;
  }

  protected static boolean shouldRunVirtualConstructorAtThisPoint( CallStack callStack ) {
    if( callStack.size() > 0 ) {
      MethodCallPathElement methodCall = callStack.peekElement();
      if( methodCall.getMethodCall().getTargetObject() instanceof ThisReference ) {
        return true;
      }
    }
    return false;
  }

  private void ensureFollowingElementsComputed() {
    // The result is computed once and cached; exitedToUnknownCallPoints depends on this, since
    // compute() is what sets that flag.
    if( _followingElements != null )
      return;
    PerformanceMeter performanceMeter = getPerformanceMeter();
    performanceMeter.start();
    try {
      _bExceptionCaught = false;
      // The flag is cleared before compute() so that a successful run never reports an earlier
      // failure.
      _followingElements = compute();
    } catch( Exception exception ) {
      // Any exception during computation gives an empty following set instead of propagating, and
      // is reported through wasExceptionCaught.
      _followingElements = Collections.emptyList();
      _bExceptionCaught = true;
      Logger.INSTANCE.warn( "Problem computation following elements for path" );
      Logger.INSTANCE.warn( "Path: " + getPath() );
      Logger.INSTANCE.warn( exception );
    } finally {
      performanceMeter.stop();
    }
  }

  /**
   * This field defines threshold for number of entries of code that is not related with
   * declaring class or classes, alongside calling path. If number of this type entries
   * is above this threshold then possible terminators should not be entered.
   */
  private static final int _POSSIBLE_TERMINATOR_ENTER_THRESHOLD = getPossibleTermintorEnterThreshold();

  /**
   * When building path we can enter method only from its exit, in other case we could
   * fall into finally block and then move immediately from it without coming from catch or try block.
   * To prevent this we have to ensure that all rewinding returns to caller and jumps
   * form try or catch blocks are processed. This method removes these jump descriptors
   * that are not related with current finally block.
   *
   * @param finallyBlock current finally block
   * @param jumpDescriptors to be filtered
   */
  protected static void filterJumpDescriptorsForFinally(IFinallyBlock finallyBlock, Collection<JumpDescriptor> jumpDescriptors) {
    Iterator<JumpDescriptor> jumpIterator = jumpDescriptors.iterator();
    while(jumpIterator.hasNext()) {
      JumpDescriptor jumpDescriptor = jumpIterator.next();
      IControlFlowElement [] aNextElements = jumpDescriptor.getJump().getPossibleNextFlowElements();
      boolean bLeadsOutOfBound = false;
      boolean bLeadsToFinallyLeader =  false;
      for( IControlFlowElement nextElement : aNextElements ) {
        // A jump whose every target stays inside its bounding block never leaves the try or catch,
        // so the finally block does not handle it.
        if( !UExceptionBlock.contains( jumpDescriptor.getBoundingBlock(), nextElement ) ) {
          bLeadsOutOfBound = true;
        }
        // A jump straight to the finally leader is removed too, because it already enters the
        // finally block on its own.
        if( finallyBlock.getLeader().equals( nextElement ) ) {
          bLeadsToFinallyLeader = true;
          break;
        }
      }
      // Only jumps that leave their bounding block by some other way than the finally leader are
      // kept.
      if( bLeadsToFinallyLeader || !bLeadsOutOfBound ) {
        jumpIterator.remove();
      }
    }
  }

  protected static IExceptionBlock getBoundingBlockForJumpFlow( IJumpInFlow jumpStatement ) {
    IControlFlowElement targetElement = jumpStatement.getNextFlowElement();
    if( targetElement == null ) {
      return null;
    }
    IExceptionBlock containingBlock = targetElement.getContainingBlock();
    while(containingBlock != null) {
      // Going outward from the target's block, the first block that also contains the jump is the
      // innermost block shared by both.
      if( UExceptionBlock.contains( containingBlock, jumpStatement ) ) {
        return containingBlock;
      }
      if( containingBlock instanceof IFinallyBlock ) { // try is the parent of finally
        ITryBlock tryBlock = ((IFinallyBlock)containingBlock).getTryBlock();
        if( UExceptionBlock.contains( tryBlock, jumpStatement ) ) {
          return tryBlock;
        }

        ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
        for( ICatchBlock catchBlock : aCatchBlocks ) {
          if( UExceptionBlock.contains( catchBlock, jumpStatement ) ) {
            return catchBlock;
          }
        }

        // A jump into a finally block must come from its own try or one of its catches; any other
        // source is rejected.
        throw new IllegalArgumentException("invalid jump");
      }
      containingBlock = containingBlock.getContainingBlock();
    }
    // When this is reached, containingBlock is null, meaning no enclosing block is shared.
    return containingBlock;
  }

  protected static Collection<JumpDescriptor> findJumpDescriptors(IControlFlowElement currentElement, IFinallyBlock finallyBlock ) {
    Collection<JumpDescriptor> result = new LinkedList<>();

    ITryBlock tryBlock = finallyBlock.getTryBlock();
    ICatchBlock [] aCatchBlocks = tryBlock.getCatchBlocks();

    for( IControlFlowElement cfe : currentElement.getCfg() ) { // all elements in method CFG
      if( cfe instanceof IJumpInFlow ) {
        // A jump counts under the try block first; catch blocks are checked only when the try does
        // not contain it, and the first matching catch wins.
        if( UExceptionBlock.contains( tryBlock, cfe ) ) {
          result.add(new JumpDescriptor( tryBlock, (IJumpInFlow) cfe ));
        } else {
          for( int i = 0; i < aCatchBlocks.length; i++ ) {
            if( UExceptionBlock.contains( aCatchBlocks[i], cfe ) ) {
              result.add(new JumpDescriptor( aCatchBlocks[i], (IJumpInFlow) cfe ));
              break;
            }
          }
        }
      }
    }

    filterJumpDescriptorsForFinally( finallyBlock, result );

    return result;
  }

  private static int getPossibleTermintorEnterThreshold() {
    return _DEFAULT_POSSIBLE_TERMINATOR_ENTER_THRESHOLD;
  }

  private static final int _DEFAULT_POSSIBLE_TERMINATOR_ENTER_THRESHOLD = 21;

  protected static final class JumpDescriptor {
    private IExceptionBlock _boundingBlock = null;
    private IJumpInFlow _jump = null;

    public JumpDescriptor(IExceptionBlock boundBlock, IJumpInFlow jump) {
      _boundingBlock = boundBlock;
      _jump = jump;
    }

    public IJumpInFlow getJump() {
      return _jump;
    }

    public IExceptionBlock getBoundingBlock() {
      return _boundingBlock;
    }
  }

  abstract class ResultAdder {

    final Collection<PathBuildingContext> _result;

    ResultAdder( Collection<PathBuildingContext> result ) {
      _result = result;
    }

    private void addStackPreservingElement( IPathElement element ) {
      // A non-call element keeps the current depth, so it gets a private copy of the call stack
      // that later pushes and pops cannot change.
      addElement( element, (CallStack)FollowingElementsBuilder.this.getCallStack().clone() );
    }

    protected abstract PathBuildingContext addElement( IPathElement element, CallStack callStack );

    protected abstract void addMethodEntering( IMethodCall methodCall, IModelMethod targetMethod, Collection<IModelType> typeExclusions );

    /**
     * @param methodEntering MethodCallPathElement contains method entering
     */
    protected final void addMethodEntering( MethodCallPathElement methodEntering, Collection<IModelType> deniedTypes ) {
      // Entering a method pushes the call onto a cloned stack; the builder's own stack is never
      // changed here.
      CallStack stack = (CallStack)FollowingElementsBuilder.this.getCallStack().clone();
      stack.add( methodEntering );
      PathBuildingContext pathBuildingContext = addElement( methodEntering, stack );
      pathBuildingContext.setDeniedTypes(deniedTypes);
    }

    protected final void addMethodExit( IMethodCall methodCall, IModelMethod targetMethod, Collection<IModelType> typeExclusions ) {
      addMethodExit( methodCall, targetMethod, 0, typeExclusions );
    }

    /**
     * If we call method from the element then we cannot invoke model entering because for example
     * help method can have model for call from any point. To refine calls we have to trace
     * all calls that can lead to {@code method} element.
     *
     * @param element method call element
     */
    protected final void addMethodEtc( IControlFlowElement element ) {
      if( element instanceof IMethodCall ) {
        enterPossibleCallTargets( (IMethodCall)element );
      } else {
        addStackPreservingElement( (IPathElement)element );
      }
    }

    /**
     * If we call method we cannot invoke model entering because, for example, a helper
     * method can have model for call from any point. To refine calls we have to trace
     * all calls that can lead to {@code method} element.
     */
    protected final void enterPossibleCallTargets( final IMethodCall methodCall ) {
      visitCallTargets( methodCall, new IRefinedMethodVisitor() {

        @Override
        public void visit( IModelMethod method ) {
          addMethodEntering( methodCall, method, null );
        }

        @Override
        public void visit( IModelMethod method, Collection<IModelType> deniedTypes ) {
          addMethodEntering( methodCall, method, deniedTypes );
        }
      } );
    }

    /**
     * Adds element entering/exiting method from method exit
     */
    protected final void exitMethod( IModelMethod method ) {
      CallStack callStack = FollowingElementsBuilder.this.getCallStack();
      if( callStack.isEmpty() ) {
        exitToUnknownCallers( method );
      } else {
        MethodCallPathElement methodCallPath = callStack.peekElement();
        int penalty = methodCallPath.getPenalty();
        // The penalty of the call being left is added to the path state before exiting, so it
        // carries over into the rest of the path.
        if( penalty != 0 ) {
          FollowingElementsBuilder.this.getPath().getState().setPenalty( FollowingElementsBuilder.this.getPath().getState().getPenalty() + penalty );
        }
        addMethodExit( methodCallPath.getMethodCall(), methodCallPath.getTargetMethod(), penalty, null );
      }
    }

    /**
     * Adds element entering/exiting method from method exit
     */
    protected final void exitMethod( IControlFlowElement element ) {
      exitMethod( element.getCfg().getMethod() );
    }

    protected abstract MethodCallPathElement createMethodExit( IMethodCall methodCall, IModelMethod targetMethod );

    private void addMethodExit( IMethodCall methodCall, IModelMethod targetMethod, int penalty, Collection<IModelType> deniedTypes ) {
      MethodCallPathElement element = createMethodExit( methodCall, targetMethod );
      element.setPenalty( penalty );
      // Exiting pops the top call on a clone. With an empty stack it is reached only through
      // exitToUnknownCallers, where the caller is unknown.
      CallStack callStack = (CallStack)FollowingElementsBuilder.this.getCallStack().clone();
      callStack.popElement();
      PathBuildingContext pathBuildingContext = addElement( element, callStack );
      pathBuildingContext.setDeniedTypes( deniedTypes );
    }

    private void exitToUnknownCallers( IModelMethod method ) {
      IMethodExitingGuide methodExitingGuide = _pathBuildingEnvironment.getMethodExitingGuide();
      // When the guide forbids unknown callers, the path goes only to the known exit if there is
      // one; otherwise nothing is added and no indicator is set.
      if( !methodExitingGuide.shouldExitToUnknownCallPoint( _path, method ) ) {
        IMethodCall exits = methodExitingGuide.getKnownExit( _path, method );
        if( exits != null ) {
          addMethodExit( exits, method, null );
        }
        return;
      }
      try {
        GuidedMethodCallVisitor visitor = new GuidedMethodCallVisitor( method );
        getPathBuildingGuide().visitMethodCallsToMethod( _path.getSimulationState(), method, visitor );
        // If no call site was visited, the path has nowhere to return and is marked as unable to
        // continue.
        if( visitor._methodsVisited == 0 ) {
          _finishedPathIndicator = FinishedPathIndicator.CANNOT_CONTINUE_PATH;
        } else {
          _bExitedToUnknownCallPoint = true;
        }
      } catch( MultipleGraphsException e ) {
        Logger.INSTANCE.debug( () -> "There are multiple graphs for: " + method );
        _finishedPathIndicator = FinishedPathIndicator.CANNOT_CONTINUE_PATH;
      }
    }

    private void visitCallTargets( IMethodCall methodCall, IRefinedMethodVisitor visitor ) {
      IMethodAnalysisGuide.VirtualCallTargetsAnalysisType analyisType =
          getMethodAnalysisGuide().getVirtualCallTargetsAnalysisType( _path );
      // A null analysis type means no virtual dispatch refinement, and only the statically
      // declared target is visited.
      if( analyisType != null ) {
        if( !getCallStack().isEmpty() && getCallStack().peekElement().getPenalty() != 0 ) {
          // a call with penalty on top of the call stack gets its own analysis type
          analyisType = new IMethodAnalysisGuide.VirtualCallTargetsAnalysisType( true, true );
        }
        getPathBuildingGuide().visitPossibleCallTargets( _path, methodCall, visitor, analyisType );
      } else {
        visitor.visit( methodCall.getTargetMethod() );
      }
    }

    private final class GuidedMethodCallVisitor implements IRefinedMethodCallVisitor {

      private int _methodsVisited = 0;

      /**
       * Used when {@code method} has more than one cfg.
       */
      private IModelMethod _onlyTarget = null;

      GuidedMethodCallVisitor( IModelMethod method ) throws MultipleGraphsException {
        this( method, Configuration.getScopedMethodInfoProvider().getMultipleGraphsInfoRetriever() );
      }

      private GuidedMethodCallVisitor( IModelMethod method, MultipleGraphsInfoRetriever retriever ) throws MultipleGraphsException {
        IMethodInfo methodInfo = getMethodInfoProvider().getMethodInfo( method );
        // With several CFGs for the method, call sites are accepted only when they target the
        // method the retriever picks for this path; the comparison in visit is by reference
        // identity.
        if( methodInfo.getCfgs().length > 1 ) {
          // method has more than one cfg so only the matching target method is accepted
          _onlyTarget = MultipleGraphsInfoRetriever.retrieve( method, getMethodInfoProvider(), _path ).getMethod();
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void visit( IMethodCall methodCall, Collection<IModelType> deniedTypes, IModelMethod method ) {
        if( _onlyTarget == null || _onlyTarget == methodCall.getTargetMethod() ) {
          ++_methodsVisited;
          addMethodExit( methodCall, method, deniedTypes );
        }
      }
    }
  }

  /**
   * Message returned from {@link #getFinishedPathIndicator()} which indicates
   * that there are no more paths to interpret.
   */
  public enum FinishedPathIndicator implements Serializable {
    NO_FOLLOWING_ELEMENTS,
    CANNOT_CONTINUE_PATH,
    ENCOUNTER_TERMINATOR,
    ENCOUNTER_DEBUG_TERMINATOR,
    ENCOUNTER_THREAD_TERMINATOR;

    public static final EnumSet<FinishedPathIndicator> TERMINATORS = EnumSet.of(
        ENCOUNTER_TERMINATOR,
        ENCOUNTER_DEBUG_TERMINATOR,
        ENCOUNTER_THREAD_TERMINATOR);
  }
}
