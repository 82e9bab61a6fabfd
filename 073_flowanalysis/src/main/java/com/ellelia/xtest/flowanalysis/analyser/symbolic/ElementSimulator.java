/*
 * Simulates one path element of a flow path in a fixed direction, forward or backward. process
 * wraps the caller's context in an InternalSimulationContext carrying this direction and lets the
 * listener veto at two points. It then looks up the regions of the element's accessed values and
 * hands the element to the visitor installed with setExecutor, between the loop executor's
 * preSimulate and simulate. _context and _element are overwritten on each call and read by the
 * inner executors. A SymbolicSimulationException goes to the exceptionThrown hook; any other
 * Throwable is reported and rethrown as SimulationRuntimeException.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.loops.ElementsLimitsLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BackwardMethodEnteringSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BackwardMethodExitingSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ForwardMethodEnteringSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ForwardMethodExitingSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.MethodSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UDefinitionSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.rules.presentation.Util;
import com.ellelia.xtest.flowanalysis.util.UErrno;
import com.ellelia.xtest.flowanalysis.util.UVolatile;

/**
 * Base implementation for path element simulation.
 */
public abstract class ElementSimulator
  implements IPathElementSimulator {

  /**
   * Fixed at construction; supplies the profiler, the scope update run on context setup and the
   * method-entering/exiting checks used when preparing elements.
   */
  protected final SimulationDirection     _simulationDirection;
  private final PerformanceMeter          _simulationProfiler;
  /**
   * Replaced on every process call by initializeSimulationContext; the inner executors simulate
   * against this wrapper, not the caller's context.
   */
  protected ISimulationContext            _context;
  protected IPathElement                  _element         = null;
  /**
   * Visitor that performs the simulation; null until a subclass calls setExecutor, which must
   * happen before process reaches the visit step.
   */
  private OneElementChecker               _executor        = null;
  protected final ISimulatorExtension     _extension       = FAExtensions.getSimulatorExtension();


  protected ElementSimulator( SimulationDirection simulationDirection ) {
    _simulationDirection = simulationDirection;
    _simulationProfiler = _simulationDirection.getPerformanceMeter();
  }

  protected final void setExecutor( OneElementChecker executor ) {
    _executor = executor;
  }

  /**
   * Returns false when the listener vetoes in shouldPerformSimulation or preSimulation; then
   * throwException is skipped, though finally still stops the profiler. Otherwise returns true
   * after throwException has run.
   */
  @Override
  public boolean process( ISimulationContext context, IFlowPathElementPointer peToExecute )
    throws ElementSimulatorException
  {
    final ISimulationListener listener = context.getListener();
    final IPathElement pe = peToExecute.getPathElement();

    _simulationProfiler.start();
    try {
      final ILoopExecutor loopExecutor = context.getLoopExecutor();
      LoopDescriptor loopDescriptor = pe.getCfgElement().getLoopDescriptor();

      // Loop beginnings are recorded only for the elements-limits loop executor and only when the
      // element lies in a loop.
      if( loopExecutor instanceof ElementsLimitsLoopSimulationExecutor && loopDescriptor != null ) {
        context.setLoopBeginig( loopDescriptor, pe );
      }

      // The current element is set before any listener hook runs.
      context.setCurrentElement( peToExecute );

      listener.preInitialization( pe );
      initializeSimulationContext( context, peToExecute );

      // Asked after the context has been wrapped, so _context and _element already refer to this
      // element when the decision is made.
      if( !listener.shouldPerformSimulation( pe ) ) {
        return false;
      }

      // Regions are prepared before the loop executor and the listener's preSimulation see the
      // element.
      prepareElementForSimulation();

      loopExecutor.preSimulate( context );
      if( !listener.preSimulation( _element ) ) {
        return false;
      }

      //skip simulation, if element throws an exception that hasn't been handled yet
      if( !isExceptionThrown() ) {
        _executor.visit( _element );
      }

      // Runs even when the visit was skipped because an exception is pending.
      loopExecutor.simulate( context );

    } catch( SymbolicSimulationException e ) {
      // Handed to the subclass hook and not rethrown here; throwException below still runs
      // afterwards.
      exceptionThrown( e );
    } catch( Throwable t ) {
      // The listener is told before the error is wrapped; rethrowException always throws, so
      // throwException is not reached.
      listener.simulationError();
      rethrowException( pe, context, t );
    } finally {
      _simulationProfiler.stop( listener );
    }

    throwException();
    return true;
  }

  /**
   * The wrapper fixes the listener at this moment and reports this simulator's direction; the
   * direction then updates it for any scope entered at the element.
   */
  protected void initializeSimulationContext( ISimulationContext context, IFlowPathElementPointer iPE ) {
    _context = new InternalSimulationContext( context, _simulationDirection );
    _element = iPE.getPathElement();
    _simulationDirection.updateSimulationContextForEnteredScope( _context, _element, _extension );
  }

  protected void throwException() throws ElementSimulatorException{
    //override if needed
  }

  /**
   * Subclasses report whether the element throws an exception not yet handled; when true, the
   * visitor is not run.
   */
  protected abstract boolean isExceptionThrown();

  protected void exceptionThrown( SymbolicSimulationException e ) {
    //override if needed
  }

  /**
   * Skipped elements still get one action: in the backward direction a method-entering element
   * applies alias information for its call, and the cast requires such elements to be
   * MethodCallPathElement. Otherwise each accessed value has its region looked up; the results are
   * not used here, only the lookups' effect on the state matters.
   */
  protected void prepareElementForSimulation() {
    //prepare accessed values unless exiting a method or element shouldn't be preprocessed
    if( _simulationDirection.isMethodExiting( _element ) || _simulationDirection.shouldntBePreprocessed( _element ) ) {
      if( _simulationDirection.isMethodEntering( _element ) ) {
        if( _simulationDirection instanceof BackwardSimulationDirection ){
          BackwardMethodEnteringSimulator.applyAliasesInformation( _context, ((MethodCallPathElement)_element).getMethodCall() );
        }
      }
    }else {
      // prepare not only l-values but also r-values
      ISimpleExpression[] arrLValue = _element.getCfgElement().getAccessedValues();
      for( ISimpleExpression lValue : arrLValue ) {
        // For an array length, the array reference's region is dereferenced, which requires that
        // region to be a ScalarRegion; accessed values that are neither this nor an ILValue are
        // skipped.
        if( lValue instanceof ArrayLengthAccess ) {
          Region refArrayRegion = USimulationState.getRegion( _context, ((ArrayLengthAccess)lValue).getArray() );
          _context.getSimulationState().getRegionValueForDereference( _context,
                                                                      (ScalarRegion)refArrayRegion );
        } else if( lValue instanceof ILValue ) {
          USimulationState.getRegion( _context, (ILValue)lValue );
        }
      }
    }
  }


  /**
   * @param pe path element
   * @param context simulation context
   * @param t throwable
   * @throws SimulationRuntimeException
   */
  private static void rethrowException( IPathElement pe, ISimulationContext context, Throwable t )
    throws SimulationRuntimeException {

    // updated signaling simulation error
    if( UTesting.isUnitTesting() ) {
      // Lets unit tests detect that a simulation error happened even though it is rethrown.
      UTesting.setSimulationErrorOccured( true );
    }

    // With neither verbose option on, the message holds the throwable's class name, its message
    // and one stack line chosen by Util, and no cause is attached; with either on, the throwable
    // is logged and attached as cause to a message naming the path element.
    if( !FALoggingOptions.INSTANCE.isDebugVerboseLogging() &&
         !FALoggingOptions.INSTANCE.isDebugVerboseSimulationErrorLogging() ) {
      String s = UFormat.format( "Simulation error ({0}): {1}", new Object[] { t.getClass().getName(), t.getMessage() } );
      // An empty stack trace leaves the message without the extra line.
      if( t.getStackTrace().length > 0 ) {
        s += IStringConstants.LINE_SEPARATOR + Util.getFirstParasoftStackTraceLine( t.getStackTrace() );
      }

      throw new SimulationRuntimeException( s, context, null );
    }
    Logger.INSTANCE.debug( t );
    String s = "Simulation error. Path element: " + UPathElement.elementToString( pe );
    throw new SimulationRuntimeException( s, context, t );
  }


  /******************************** inner classes ***********************************/

  protected abstract class ElementExecutor extends PathElementVisitorAdapter {

    /**
     * Final so no subclass can drop the listener's postSimulation call for the element.
     */
    @Override
    public final void postVisit( IPathElement pe ) {
      _context.getListener().postSimulation( _element );
    }

    @Override
    public void visit( IReturnStatement stmt ) {
      // A return without a value is skipped entirely, including postReturnStatementProcessing.
      if( stmt.getReturnedValue() == null ) {
        return;
      }

      MethodSimulator.processReturnStatement( _context, stmt, _simulationDirection );
      postReturnStatementProcessing();
    }

    protected void postReturnStatementProcessing() {
      //put hook here if needed
    }

  }

  protected class ForwardElementExecutor extends ElementExecutor {

    /**
     * @see #postVisit(IPathElement)
     */
    @Override
    public void visit( MethodEntering methodEntering ) {
      ForwardMethodEnteringSimulator.INSTANCE.enter( methodEntering, _context );
    }

    /**
     * @see #postVisit(IPathElement)
     */
    @Override
    public void visit( IThrowStatement stmt ) {

      // The thrown value gets a fresh region of its type, is simulated into it as a right-hand
      // side, and that region is then stored as the environment's thrown region.
      ITyped value = stmt.getThrownValue();
      PathSimulationState state = _context.getSimulationState();
      Region region = USimulationState.createRegion( state, value.getType() );

      IAssignmentSimulator simulator =
        USimulationState.processRhsSimpleExpression( _context, value );

      simulator.simulate( _context, region, _simulationDirection );
      state.getEnvironment().setThrownRegion( region );
    }

    @Override
    public void visit( IScopeEnd scopeEnd ) {
      VariableVisibilityScope scope = scopeEnd.getScope();

      // For a method's parameter scope, formal and actual parameter regions are paired by position
      // up to the shorter array; e.g. 3 actual regions and 2 formal parameters give len 2.
      // Tracking is copied for every non-scalar formal region, and for a scalar one only when its
      // value equals the actual's.
      if( scope instanceof MethodParameterScope ) {
        MethodVariables variables =
          (MethodVariables)_context.getSimulationState().getEnvironment().peekCallStackVariables();

        Region[] regs = variables.getActualParameterRegions();
        IParameter[] params = ((MethodParameterScope)scope).getParameters();
        int len = Math.min( regs.length, params.length );
        for( int i = 0; i < len; i++ ) {
          IParameter formalParam = params[i];
          Region formalParamReg = USimulationState.getRegion( _context, formalParam );
          if( !( formalParamReg instanceof ScalarRegion )
              || USimulationState.getRegionValue( _context, formalParamReg ).equalValue( USimulationState.getRegionValue( _context, regs[i] ) ) ) {
            // marking as alias only if scalar value is the same
            _context.getListener().copyTracking( formalParamReg, regs[i] );
          }
        }
      }
      // The scope ends only after the formal parameter regions above have been looked up.
      ScopeBoundaryExecutor.endScope( _context, scope );
    }

    @Override
    public void visit( MethodExit methodExit ) {
      // The extension sees the state for this CFG before the exit is simulated; errno and volatile
      // values become unknown after it.
      _extension.updateSimulationStateForCfg( _context.getSimulationState(), methodExit.getCfgElement().getCfg() );

      ForwardMethodExitingSimulator.INSTANCE.exit( methodExit, _context );
      UErrno.setErrnoToUnknown( _context );
      UVolatile.setVolatileToUnknown( _context );
    }

    @Override
    protected void visitDefinitionCfe( IDefinitionCfe definition ) {
      UDefinitionSimulator.simulateForward( definition, _context );
    }

    @Override
    public void visit( IJumpInFlow element ) {
      // A jump with no next element leaves loop counters untouched.
      if( element.getNextFlowElement() != null ) {
        LoopDescriptor descriptor = element.getLoopDescriptor();
        LoopDescriptor nextDescriptor = element.getNextFlowElement().getLoopDescriptor();

        // After jump in flow is processed the counter for the loop found in it should be removed.
        // Counters are not removed when the next element belongs to the same loop.
        if( descriptor != null && !descriptor.equals( nextDescriptor ) ) {
          // E.g. a jump from inside loop L to an element with no loop descriptor compares L with
          // null, so the counters for L's header are dropped.
          _context.removeLoopCounters( descriptor.getLoopHeader() );
        }
      }
    }
  }

  /**
   * Mirrors the forward executor for backward simulation: a MethodEntering element exits the
   * method, a MethodExit enters it, a scope end starts the scope and a scope start is passed to
   * BackwardSimulationDirection.
   */
  protected class BackwardElementExecutor extends ElementExecutor {

    @Override
    protected void postReturnStatementProcessing() {
      MethodVariables methodVariables = (MethodVariables)_context.getSimulationState().getEnvironment().peekCallStackVariables();
      /*
       * Remove returned region after return statement.
       */
      Region returnedRegion = methodVariables.setNullReturnedRegion();
      // setNullReturnedRegion hands back the region it cleared; null means none was set, so
      // nothing is removed.
      if( returnedRegion != null ) {
        SimulationState.removeRegion( returnedRegion, _context );
      }
    }

    @Override
    public void visit( MethodEntering methodEntering ) {
      // As with the forward MethodExit, the extension updates the state for this CFG before the
      // method boundary is simulated.
      _extension.updateSimulationStateForCfg( _context.getSimulationState(), methodEntering.getCfgElement().getCfg() );

      BackwardMethodExitingSimulator.INSTANCE.exit( methodEntering, _context );
    }

    @Override
    public void visit( IScopeEnd scopeEnd ) {
      ScopeBoundaryExecutor.startScope( _context.getSimulationState(), scopeEnd.getScope() );
    }

    @Override
    public void visit( IScopeStart scopeStart ) {
      BackwardSimulationDirection.visitScopeStart( _context, scopeStart.getScope() );
    }

    @Override
    public void visit( MethodExit methodExit ) {
      BackwardMethodEnteringSimulator.INSTANCE.enter( methodExit, _context );
    }

    @Override
    protected void visitDefinitionCfe( IDefinitionCfe definition ) {
      UDefinitionSimulator.simulateBackward( definition, _context );
    }

  }

  /**
   * Decorator that pins the listener taken from the decorated context at construction and reports
   * the given direction in place of the decorated one; toString appends the simulation state.
   */
  private static final class InternalSimulationContext extends SimulationContextAdapter {

    private final ISimulationListener _listener;
    private final SimulationDirection _simulationDirection;

    private InternalSimulationContext( ISimulationContext decorated, SimulationDirection simulationDirection ) {
      super( decorated );
      _listener = decorated.getListener();
      _simulationDirection = simulationDirection;
    }

    @Override
    public ISimulationListener getListener() {
      return _listener;
    }

    @Override
    public SimulationDirection getDirection() {
      return _simulationDirection;
    }

    @Override
    public String toString() {

      return super.toString() + IStringConstants.LINE_SEPARATOR + "Simulation state:"
             + IStringConstants.LINE_SEPARATOR + getSimulationState();
    }
  }
}
