/*
 * Enumerates flow paths depth first, returning one accepted path per buildNext call until
 * maxPathsCount paths have been returned. The entry path is checked on the first call. After that,
 * each call takes extended paths from a bounded, three-level stack of ExtendedPathsIterator.
 * checkPath either stops a path on a cancel instruction from the continuator, or grows it through
 * growPath, which pushes an iterator over its successors. Error-simulated paths go to level ERROR,
 * paths re-entered through a loop-condition element go to LOOP, and all others go to NORMAL. The
 * acceptor decides which checked paths are returned.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.collections.UnsynchronizedStack;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Depth first path builder.
 */
public class DepthFirstPathBuilder extends AbstractPathBuilder {

  /**
   * Times each getNext call; it is also handed out by getIncrementalPerformanceMeter.
   */
  private static final PerformanceMeter _PROFILER_GETNEXT =
    UProfiler.getMeter( "DepthFirstPathBuilder.getNext [inc0]" );
  private static final PerformanceMeter _PROFILER_BUILDNEXT =
    UProfiler.getMeter( "DepthFirstPathBuilder.buildNext" );

  /**
   * These two meters split checkPath time into the cancel check and the growing plus acceptance
   * part.
   */
  private static final PerformanceMeter _PROFILER_CHECKPATH =
    UProfiler.getMeter( "DFPB.getNext:checkPath" );
  private static final PerformanceMeter _PROFILER_GROWPATH =
    UProfiler.getMeter( "DFPB.getNext:growPath" );

  /**
   * Priority levels of the path stack. Paths of lower levels are taken first;
   * when the stack is full, paths of higher levels are dropped first.
   */
  protected static enum Level {
    /**
     * Declaration order matters: the EnumMap in MaxSizePriorityStack iterates in this order, so
     * NORMAL is served first and ERROR is evicted first.
     */
    NORMAL,
    LOOP,
    ERROR;
  }
  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------

  private MaxSizePriorityStack<ExtendedPathsIterator> _stack = null;

  /**
   * The entry path, checked before any stacked path; it is also passed to the meters' stop calls.
   */
  private final FlowPath _path;

  private final IPathAcceptor _pathAcceptor;

  /**
   * Once false it stays false; after that, error paths are neither pushed nor kept.
   */
  private boolean _pathsWithSimulationErrorsAllowed = true;

  /**
   * Caps both the number of paths returned and the stack's capacity.
   */
  private final int _maxPathsCount;
  private int _pathsReturned = 0;

  //---------------------------------------------------------------------------
  // Constructor
  //---------------------------------------------------------------------------

  public DepthFirstPathBuilder( IPathContinuator pathContinuator, FlowPath entryPath, IPathAcceptor acceptor,
                                PathBuildingEnvironment environment, int maxPathsCount ) {
    super( pathContinuator );
    _path = entryPath;
    _pathAcceptor = acceptor;
    _maxPathsCount = maxPathsCount;
  }

  //---------------------------------------------------------------------------
  // Public methods
  //---------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public final FlowPath getNext( ITimeValidator timeValidator ) {
    _PROFILER_GETNEXT.start();
    try{
      return buildNext( timeValidator );
    }
    finally{
      _PROFILER_GETNEXT.stop( _path );
    }
  }

  /**
   * {@inheritDoc}
   */
  public final FlowPath buildNext( ITimeValidator timeValidator ) {
    _PROFILER_BUILDNEXT.start();
    try{
      // Once the cap is reached, every later call notifies cancellation and returns null; with a
      // cap of 0, not even the entry path is returned.
      if( _pathsReturned  >= _maxPathsCount ){
        notifyPathBuildingCancelled( PathsNumberValidator.getInstance(), PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT, null );
        return null;
      }

      // A null stack marks the first call. If the entry path is rejected, the loop below continues
      // with whatever growPath pushed for it.
      if( _stack == null ) {
        _stack = new MaxSizePriorityStack<>( _maxPathsCount );
        notifyBuilderStarted( _path );
        if( checkPath( _path, timeValidator ) ) {
          _pathsReturned++;
          return _path;
        }
      }

      // A rejected path may still have pushed successors, so the loop runs until the stack is
      // empty.
      while( !_stack.isEmpty() ) {
        FlowPath path = getNextPath();
        if( checkPath( path, timeValidator ) ){
          _pathsReturned++;
          return path;
        }
      }

      notifyBuilderFinished();
      return null;
    }
    finally{
      _PROFILER_BUILDNEXT.stop();
    }
  }

  /**
   * Only the first call clears level ERROR; later calls do nothing.
   */
  public void disallowPathsWithSimulationErrors(){
    if( _pathsWithSimulationErrorsAllowed ){
      _pathsWithSimulationErrorsAllowed = false;
      _stack.clear( Level.ERROR );
    }
  }

  //---------------------------------------------------------------------------
  // Private methods
  //---------------------------------------------------------------------------

  private FlowPath getNextPath(){
    // The top iterator of the lowest non-empty level is left on the stack until it is exhausted.
    // Paths pushed while checking its output go on top and are served before its remaining
    // siblings.
    ExtendedPathsIterator element = _stack.peek();

    FlowPath path = element.next();

    if( !element.hasNext() ) {
      _stack.pop();
    }
    return path;
  }

  /**
   * Returns whether the path should be handed out. Growing happens before acceptance, so a
   * rejected path's successors are still explored.
   */
  private boolean checkPath( FlowPath path, ITimeValidator timeValidator ) {
    _PROFILER_CHECKPATH.start();
    try{
      //we should process paths with errors even if they are cancelled
      PathBuildingInstruction res =  shouldProcessFurther( path, false );

      // A cancelled path is never grown. A building-cancel also empties the stack, so buildNext's
      // loop ends after this path.
      if( res.isCancelingInstruction() ) {

        if( res.isBuildingCancelingInstruction() ) {
          _stack.clear();
        }

        // A cancelled path reaches the acceptor only if its rule listener recorded a violation or
        // the acceptor asks for cancelled paths; otherwise it is rejected. The path state must be
        // a RuleState.
        return ((SimulationBasedRuleEnforcer.RuleState) path.getState()).getRuleListener().hasViolation() ||
        _pathAcceptor.checkCancelledPaths()
          ? _pathAcceptor.acceptPath(path) : false;

      }

    }
    finally{
      _PROFILER_CHECKPATH.stop( _path );
    }
    _PROFILER_GROWPATH.start();
    try{
      growPath( path, timeValidator );
      return _pathAcceptor.acceptPath( path );
    }
    finally{
      _PROFILER_GROWPATH.stop( _path );
    }
  }

  private void growPath( FlowPath path, ITimeValidator timeValidator ) {
    // With check points still ahead the path is extended normally; with none ahead it is extended
    // only through an element carrying flag LOOP_CONDITION, and then on a clone with that element
    // added as a new check point.
    CheckPoints checkPoints = path.getForwardContext().getCheckPoints();

    if( checkPoints.hasNext() ) {
      Collection<PathBuildingContext> followingFlowElements = getFollowingFlowElements( path, timeValidator );

      if( !followingFlowElements.isEmpty() ) {
        ExtendedPathsIterator iterator = new ExtendedPathsIterator( path, followingFlowElements, getPathContinuator() );
        // The iterator is built first and is then discarded when the path carries a simulation
        // error while such paths are disallowed.
        if( ((SimulationBasedRuleEnforcer.RuleState) path.getState()).isSimulationErrorFound() ) {
          if( _pathsWithSimulationErrorsAllowed ){
            _stack.push( iterator, Level.ERROR );
          }
        }
        else{
          _stack.push( iterator, Level.NORMAL );
        }
      }

    } else {
      // With no check points ahead and no current one, the path simply ends here.
      IPathElement current = checkPoints.current();

      if( current == null ) {
        return;
      }

      if( UControlFlowElement.checkFlag( current.getCfgElement(), UCfeFlags.LOOP_CONDITION ) ) {
        // Cloning leaves the path being checked, which acceptPath receives next, without the added
        // check point.
        path = path.clone();
        checkPoints = new CheckPoints( checkPoints ); //the cloned path gets its own copy of the check points
        checkPoints.add( current );
        path.getForwardContext().setCheckPoints( checkPoints );

        Collection<PathBuildingContext> followingFlowElements = getFollowingFlowElements( path, timeValidator );

        if( !followingFlowElements.isEmpty() ) {
          _stack.push( new ExtendedPathsIterator( path, followingFlowElements, getPathContinuator() ), Level.LOOP );
        }
      }
    }
  }

  /**
   * Subclasses may override this; this version ignores timeValidator.
   */
  protected Collection<PathBuildingContext> getFollowingFlowElements( FlowPath path, ITimeValidator timeValidator ) {
    return getPathContinuator().getFollowingElementsBuilder( path ).getFollowingFlowElements();
  }

  /**
   * @return Returns the CallStack depth on which the last CheckPoint occurred.
   */
  public static int getDepthIndicator( FlowPath path ) {
    // For example, a call stack of size 5 with a check point stack size of 2 gives 3.
    CheckPoints checkPoints = path.getForwardContext().getCheckPoints();
    // Method call depth before the last seen check point
    int depth = path.getForwardContext().getCallStack().size() - checkPoints.getCheckPointsStackSize();

    return depth;
  }

  //---------------------------------------------------------------------------
  // Inner classes
  //---------------------------------------------------------------------------

  public static interface IPathAcceptor {

    /**
     * Checks whether given path should be accepted. Accepted path is returned from the iterator.
     *
     * @param path
     * @return {@code true} if path is accepted, {@code false} otherwise.
     */
    public boolean acceptPath( FlowPath path );

    /**
     * Checks whether acceptPath() should be called for all the paths,
     * even if they has already been cancelled.
     *
     * @return  {@code true} if cancelled paths should be checked, {@code false} otherwise.
     */
    public boolean checkCancelledPaths();
  }

  /**
   * Exposes the getNext meter so callers can read incremental timing.
   */
  public static PerformanceMeter getIncrementalPerformanceMeter() {
    return _PROFILER_GETNEXT;
  }


  /**
   * A priority stack capped at maxSize, with one stack per Level. The stacks are raw, hence the
   * unchecked casts.
   */
  protected static final class MaxSizePriorityStack<T>{
    private final Map<Level,UnsynchronizedStack> _bag = new EnumMap<>(Level.class);
    private final int _maxSize;

    public MaxSizePriorityStack( int maxSize ) {
      super();
      for( Level level : Level.values() ) {
        _bag.put(level, new UnsynchronizedStack());
      }
      _maxSize = maxSize;
    }

    @SuppressWarnings( "unchecked")
    public T peek(){
      // Levels are scanned NORMAL, LOOP, ERROR, so the first non-empty one supplies the element.
      for( UnsynchronizedStack s: _bag.values()) {
        if( !s.isEmpty() ) {
          return (T) s.peek();
        }
      }
      // Callers check isEmpty first; peek and pop on an empty stack throw.
      throw new IllegalStateException();
    }

    @SuppressWarnings( "unchecked")
    public T pop(){
      for( UnsynchronizedStack s: _bag.values()) {
        if( !s.isEmpty() ) {
          return (T) s.pop();
        }
      }
      throw new IllegalStateException();
    }

    public void push(T value, Level level ){
      // When full, the scan goes from ERROR downward and evicts the top of the first non-empty
      // level that is strictly above the new one. Reaching a level at or below the new one drops
      // the new value. For example, if the stack is full and ERROR is empty, pushing LOOP is
      // dropped, while pushing NORMAL evicts LOOP's top. With a cap of 0, nothing is ever stored.
      if( size() >= _maxSize ){
        Level[] levels = Level.values();
        //try to drop an element of the lowest-priority level above the given one
        for( int i= levels.length -1; i >=0;i-- ) {
          Level l = levels[i];
          if( level.compareTo( l ) >= 0 ) {
            return;
          }

          UnsynchronizedStack stack = _bag.get( l );
          //top of the stack
          if( !stack.isEmpty()){
            // Evicts the most recently pushed element of that level, and only one of them.
            stack.pop();
            break;
          }
        }
      }
      _bag.get( level ).push( value );
    }

    public void clear(){
      for( UnsynchronizedStack s: _bag.values() ) {
        s.clear();
      }
    }

    public void clear( Level l ){
      _bag.get( l ).clear();
    }

    public boolean isEmpty(){
      for( UnsynchronizedStack s: _bag.values() ) {
        if( !s.isEmpty() ) {
          return false;
        }
      }
      return true;
    }

    /**
     * Sums all levels, so the cap applies to the total, not to each level.
     */
    public int size(){
      int result = 0;
      for( UnsynchronizedStack s: _bag.values() ) {
        result += s.size();
      }
      return result;
    }
  }
}
