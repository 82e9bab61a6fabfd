package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.LoopExecutorChooser;
import com.ellelia.xtest.flowanalysis.analyser.loops.LoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.DefaultSimulationGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IModification;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.language.api.ILanguageDialect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The context class for simulation over a given flow trace. 
 * An instance holds the information relevant for a single simulation of a given path.
 */
public class PathSimulationContext implements ISimulationContext, IDeepCloneable {

  private FlowPath _path;

  /**
   * a pointer to the element that is being simulated at the moment
   */
  private IFlowPathElementPointer _current;

  /**
   * Caches the last formed flags based on the information about loops.
   */
  private long _loopFlags = 0;
  
  /**
   * a Map that keeps loop statements information about number of iterations incremented with each
   * revisiting an If loop statement value to be shown in record about an error
   */
  private Map<IIfStatement, Integer> _loopCounters = new HashMap<IIfStatement, Integer>();

  private CompositeSimulationListener _listener = 
    new CompositeSimulationListener();
  
  /**
   * This counts nested apply calls. Only the outermost call clears the set of applied
   * modifications.
   */
  private int _modificationApplyDepth = 0;
  private final HashSet<IModification> _appliedModifications = new HashSet<IModification>();

  /**
   * This is a stack of loop counter maps, pushed by storeLoopData and popped by restoreLoopData.
   */
  private List<Map<IIfStatement, Integer>> _storedLoopCounters =
    new ArrayList<Map<IIfStatement, Integer>>();

  /**
   * a Map that keeps loop statements information about position of the first iteration of the
   * loop backward search. Each loop descriptor has a corresponding index of the path element
   * being the first iteration of the loop expression.
   */
  private Map<LoopDescriptor, Pair<Integer, IPathElement>> _loopBeginnigs =
    new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
  
  /**
   * This is a stack that parallels the stored loop counters, holding the loop beginnings saved at
   * the same moments.
   */
  private List<Map<LoopDescriptor, Pair<Integer, IPathElement>>> _storedLoopBeginnigs =
    new ArrayList<Map<LoopDescriptor, Pair<Integer, IPathElement>>>();

  /** Mask of the element flags related to loops. */
  private static final long _LOOP_FLAGS_ =
    UCfeFlags.LOOP_ENTERING | UCfeFlags.LOOP_CONDITION | UCfeFlags.LOOP_BODY | UCfeFlags.LOOP_UPDATE | UCfeFlags.LOOP_BRANCH;

  /**
   * Constructor
   * @param path the path being simulated.
   */
  public PathSimulationContext( FlowPath path ) {
    _path = path;
  }

  /** 
   * {@inheritDoc}
   */
  public void prepareForSimulation( IPathElement firstElement, SimulationDirection simulationDirection ) {
    // The simulation state is prepared before the loop data is reset. The loop setup below then
    // starts from empty maps and zero flags.
    getSimulationState().prepareForSimulation( firstElement, simulationDirection, this );
    //clear loop data when a new simulation starts
    _loopCounters.clear();
    _loopBeginnigs.clear();
    _loopFlags = 0;
    final IControlFlowElement cfgElement = firstElement.getCfgElement();
    /*
     * Only for the beginnings of the loops we should initialize loop iteration map
     * to not handle them in the following LoopSimulationExecutor.
     * The exception is the first element in the Do-While loop. For such kind of loops
     * we wait for simulation of the first exit element of the loop.
     */
    if( !UControlFlowElement.checkFlag( cfgElement, UCfeFlags.LOOP_CONDITION ) &&
      cfgElement.getLoopDescriptor() != null ) {
      IIfStatement loopHeader = cfgElement.getLoopDescriptor().getLoopHeader();
      if( loopHeader != null && !UControlFlowElement.isDoWhile( loopHeader ) ) {
        initalizeLoopFlags( firstElement );
        countLoopHeader( loopHeader );
      }
    }
    // Loop condition executors from an earlier simulation are dropped. Removing while iterating is
    // possible because getListeners is read from the composite while remove changes that same
    // composite.
    for( ISimulationListener l : _listener.getListeners() ) {
      if( l instanceof LoopSimulationExecutor.LoopConditionExecutor ) {
        _listener.remove( l );
      }
    }
  }
  
  /**
   * Returns the current simulation state.
   * @return the current simulation state.
   */
  public PathSimulationState getSimulationState() {
    return _path.getSimulationState();
  }

  /**
   * Sets current element used in simulation.
   * @param current the pointer to the current element.
   */
  public void setCurrentElement( IFlowPathElementPointer current ) {
    _current = current;
  }

  /**
   * Returns current element used in simulation.
   * @return the pointer to the current element.
   */
  public IFlowPathElementPointer getCurrentElement() {
    return _current;
  }
  
  /**
   * Returns the cached loop structure flags, so they are not computed every time.
   * @return the cached loop flags
   */
  public long getLoopFlags() {
    return _loopFlags;
  }
  
  /**
   * Computes the flags to be consider for detecting and handling of a loop related element.
   * @param element initiated loop related element.
   */
  public long initalizeLoopFlags( IPathElement element ) {
    // Only the loop-related bits of the element's flags are kept, and the result is cached for
    // getLoopFlags.
    _loopFlags = element.getCfgElement().getFlags() & _LOOP_FLAGS_;
    return _loopFlags;
  }
  
  /**
   * Increases the number of iterations of the given loop. The initial value is equal{@code 0}
   * @param ifStatement the loop header to increase the value for
   */
  public void countLoopHeader( IIfStatement ifStatement ) {
    // The first call for a header stores 1, and each later call adds one.
    Integer counter = _loopCounters.get( ifStatement );
    if( counter == null ) {
      counter = Integer.valueOf(0);
    }
    
    counter = counter + 1;
    _loopCounters.put( ifStatement, counter );
  }  
  
  /**
   * Sets the loop beginning data
   * @param loopDescriptor
   * @param element
   */
  public void setLoopBeginig( LoopDescriptor loopDescriptor, IPathElement element ) {
    // Only the first recorded beginning of a loop is kept, because later visits do not overwrite
    // it. The stored index is the path size at the moment of the call.
    if( _loopBeginnigs.containsKey( loopDescriptor ) ) {
      return;
    }
    final Pair<Integer, IPathElement> value =
      new Pair<Integer, IPathElement>( _path.getSize(), element );
    _loopBeginnigs.put( loopDescriptor, value );
  }
  
  /**
   * Returns the actual iteration of the given loop
   * @param ifStatement the element to look for its loop. No result if this object is not associated with a loop.
   * @return the actual iteration
   */
  public int getLoopIteration( IIfStatement ifStatement ) {
    Integer counter = _loopCounters.get( ifStatement );
    if( counter == null ) {
      // -1 means the loop header was never counted. It is distinct from any real iteration, which
      // is at least 1.
      return -1;
    } else {
      return counter;
    }
  }
  
  /**
   * Returns the start position for the given loop
   * @param loopDescriptor the loop to look for. No result if the loop has no beginning stored.
   * @return the start position
   */
  public Pair<Integer, IPathElement> getLoopBeginigInfo( LoopDescriptor loopDescriptor ) {
    final Pair<Integer, IPathElement> value = _loopBeginnigs.get( loopDescriptor );
    if( value == null ) {
      return null;
    } else {
      return value;
    }
  }
  
  /**
   * Removes the loop counters on the given "if" statement.
   * @param ifStatement
   */
  public void removeLoopCounters( IIfStatement ifStatement ) {
    for( Iterator<IIfStatement> iterator = _loopCounters.keySet().iterator(); iterator.hasNext(); ) {
      IIfStatement loopHeader = iterator.next();
      if( loopHeader.equals( ifStatement ) ) {
        iterator.remove();
      }
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public ILanguageDialect getLanguageDialect() {
    IFlowPathElementPointer currentElement = getCurrentElement();
    return FAExtensions.getLanguageDialect(currentElement);
  }

  /**
   * A new composite is built before the listener is added, so any composite handed out earlier by
   * getListener is left unchanged.
   */
  public void addListener( ISimulationListener listener ) {
    _listener = new CompositeSimulationListener( _listener.getListeners() );
    _listener.add( listener );
  }

  /**
   * The composite is copied before the listener is removed, for the same reason as in addListener.
   */
  public void removeListener( ISimulationListener listener ) {
    _listener = new CompositeSimulationListener( _listener.getListeners() );
    _listener.remove( listener );
  }
  
  public ISimulationListener getListener() {
    return _listener;
  }
  
  public void apply( Modifications modifications ) {
    //_modificationApplyDepth used because _appliedModifications will be reused after the first pending
    //modifications are completed, and then reset - after that depth of the invocation stack
    //is decreased and we will know that we are the most outer invocation
    _modificationApplyDepth++;
    try {
      IModification next;
      while( (next = modifications.poll()) != null ) {
        // Each modification is applied at most once per outermost apply. A modification can add
        // more modifications to the same queue, so de-duplication stops repeated application.
        if( _appliedModifications.add( next ) ) {
          next.apply( this, modifications );
        }
      }
    } finally {
      _modificationApplyDepth--;
      if( _modificationApplyDepth == 0 ) {
        _appliedModifications.clear();
      }
    }
  }

  public ISimulationGuide getGuide() {
    return DefaultSimulationGuide.INSTANCE;
  }

  /** 
   * {@inheritDoc}
   */
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // This instance is registered in clones before its path is looked up. The path lookup only
    // works if the owning FlowPath was put in clones earlier, otherwise the clone's path is null.
    final PathSimulationContext clone = (PathSimulationContext)clone();
    clones.put( this, clone );
    clone._path = (FlowPath)clones.get( _path );
    clone._loopCounters = new HashMap<IIfStatement, Integer>( _loopCounters );
    
    clone._loopBeginnigs = new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
    // Each Pair is rebuilt so the clone never shares a mutable entry, while the keys and path
    // elements stay shared.
    for( Map.Entry<LoopDescriptor,Pair<Integer,IPathElement>> entry : _loopBeginnigs.entrySet() ) {
      clone._loopBeginnigs.put( entry.getKey(),
        new Pair<Integer, IPathElement>( entry.getValue().getFirst(), entry.getValue().getSecond() ) ); 
    }
    
    clone._storedLoopCounters = new ArrayList<Map<IIfStatement, Integer>>();
    for( Map<IIfStatement, Integer> map : _storedLoopCounters ) {
      clone._storedLoopCounters.add( new HashMap<IIfStatement, Integer>( map ) );
    }

    clone._storedLoopBeginnigs = new ArrayList<Map<LoopDescriptor, Pair<Integer, IPathElement>>>();
    for( Map<LoopDescriptor, Pair<Integer,IPathElement>> map : _storedLoopBeginnigs ) {
      final Map<LoopDescriptor, Pair<Integer, IPathElement>> clonedMap =
        new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
      for( Map.Entry<LoopDescriptor,Pair<Integer,IPathElement>> entry : map.entrySet() ) {
        clonedMap.put( entry.getKey(),
          new Pair<Integer, IPathElement>( entry.getValue().getFirst(), entry.getValue().getSecond() ) );
      }
      clone._storedLoopBeginnigs.add( clonedMap );  
    }
    
    // When a lock-extension listener is set for this thread, the clone gets only that listener,
    // cloned, instead of a copy of all current listeners.
    final ISimulationListener listener = FlowPath.SIMULATION_LISTENER_FOR_LOCK_EXTENSION_CLONE.get();
    if( listener == null ) {
      clone._listener = UDeepCloning.getClone( clones, _listener );
    } else {
      clone._listener = new CompositeSimulationListener( UDeepCloning.tryClone( clones, listener ) );
    }
    return clone;
  }
  
  /** 
   * {@inheritDoc}
   */
  public String toString() {
    return "Path: " + _path;
  }
  
  /** 
   * {@inheritDoc}
   */
  public SimulationDirection getDirection() {
    if( _path.getBackwardContext() != null ) {
      return BackwardSimulationDirection.INSTANCE;
    } else {
      return ForwardSimulationDirection.INSTANCE; 
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public ILoopExecutor getLoopExecutor() {
    return LoopExecutorChooser.getLoopExecutor( this );
  }

  /** 
   * {@inheritDoc}
   */
  public void storeLoopData() {
    // The current maps are pushed as copies and then cleared, so a nested simulation starts with
    // no loop data.
    _storedLoopCounters.add( new HashMap<IIfStatement, Integer>( _loopCounters ) );
    _loopCounters.clear();
    final Map<LoopDescriptor, Pair<Integer, IPathElement>> clonedMap =
      new HashMap<LoopDescriptor, Pair<Integer, IPathElement>>();
    for( Map.Entry<LoopDescriptor,Pair<Integer,IPathElement>> entry : _loopBeginnigs.entrySet() ) {
      clonedMap.put( entry.getKey(),
        new Pair<Integer, IPathElement>( entry.getValue().getFirst(), entry.getValue().getSecond() ) );
    }
    _storedLoopBeginnigs.add( clonedMap );
    _loopBeginnigs.clear();
  }

  /** 
   * {@inheritDoc}
   */
  public void restoreLoopData() {
    // Each stack is popped only when it is non-empty. A restore without a matching store leaves
    // the current data untouched.
    if( _storedLoopCounters.size() != 0 ) {
      _loopCounters = _storedLoopCounters.get( _storedLoopCounters.size() - 1 );
      _storedLoopCounters.remove( _storedLoopCounters.size() - 1 );
    }
    if( _storedLoopBeginnigs.size() != 0 ) {
      _loopBeginnigs = _storedLoopBeginnigs.get( _storedLoopBeginnigs.size() - 1 );
      _storedLoopBeginnigs.remove( _storedLoopBeginnigs.size() - 1 );
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  public int getFlowPathSize() {
    return _path.getSize();
  }
}
