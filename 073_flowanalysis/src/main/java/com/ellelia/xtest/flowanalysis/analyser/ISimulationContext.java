package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * State and hooks shared by the listeners and guides during the symbolic simulation of one flow
 * path.
 */
public interface ISimulationContext {

  /**
   * Data state of the path being simulated.
   */
  PathSimulationState getSimulationState();
  
  /**
   * Sets current element 
   */
  void setCurrentElement( IFlowPathElementPointer stackPos );

  /** Gets current element */
  IFlowPathElementPointer getCurrentElement();
  
  /**
   * Returns loops flags at current position.
   * Note: when position changes or [storeLoopData] or [restoreLoopData] is called, previously returned
   * loop flags may be no longer valid.
   * @return value of loop flags
   */
  long getLoopFlags();

  /**
   * Used for initializing loop flags
   * @param currpathElement current element
   * @return current loop flags
   */
  long initalizeLoopFlags(IPathElement currpathElement);

  /**
   * Counts loop header 
   * @param ifStatement loop header object
   */
  void countLoopHeader( IIfStatement ifStatement );
  
  /**
   * Returns current iteration
   * @param ifStatement loop header object
   */
  int getLoopIteration(IIfStatement ifStatement);
  
  /**
   * Removes loop counters
   * @param ifStatement loop header object
   */
  void removeLoopCounters(IIfStatement ifStatement);
  
  /**
   * Stores all loop data (flag values, counters, etc.)
   * so that it can be later recovered whit [restoreLoopData] method.
   */
  void storeLoopData();

  /**
   * Recovers loop data saved whit [storeLoopData] method.
   */
  void restoreLoopData();
  
  /**
   * Provides access for one simulation listener. This enables adding additional listeners to given abstract engine. 
   */
  public ISimulationListener getListener();

  /**
   * Provides access to simulation guide.
   */
  public ISimulationGuide getGuide();

  /**
   * Returns current language dialect
   * @return dialect
   */
  public ILanguageDialect getLanguageDialect();

  /**
   * Adds listener to context. Engine will activate aListener after processing all other or earlier added listeners is done. 
   * @param listener Listener to be added
   */
  public void addListener(ISimulationListener listener);

  /**
   * Removes listener from context
   * @param listener Listener to be removed
   */
  public void removeListener(ISimulationListener listener);
  

  /**
   * Prepares simulation context for simulation of given element
   * @param pathElement Element to be simulated
   * @param simulationDirection Direction of simulation
   */
  public void prepareForSimulation(IPathElement pathElement, SimulationDirection simulationDirection);
  
  
  /**
   * Returns currently used simulation direction
   * @return used simulation direction
   */
  public SimulationDirection getDirection();

  /**
   * Applies modification on current dataatate
   * @param modification contains changes which should be done.
   */
  public void apply(Modifications modification);
  
  /**
   * Returns executor of loops
   * @return executor
   */
  ILoopExecutor getLoopExecutor();

  /**
   * Number of elements in the flow path being simulated.
   */
  int getFlowPathSize();

  /**
   * Returns a pair for the given loop, as recorded by setLoopBeginig; the code shown does not
   * state what the integer part holds.
   */
  Pair<Integer, IPathElement> getLoopBeginigInfo( LoopDescriptor loopDescription );

  /**
   * Records the path element where the given loop begins, for later lookup through
   * getLoopBeginigInfo.
   */
  void setLoopBeginig( LoopDescriptor loopDescription, IPathElement pathElement );
}
