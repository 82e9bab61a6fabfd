/*
 * Forwards every ISimulationContext call unchanged to a wrapped context, so a subclass can
 * override only the calls it wants to change while the rest keep the wrapped context's behaviour.
 * Loop counters, listeners, the current element and the other context state all stay in the
 * wrapped context, because the adapter keeps no state except the reference to it.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.ILanguageDialect;

public class SimulationContextAdapter implements ISimulationContext {

  /**
   * The wrapped context, set once in the constructor and never replaced. It is not checked for
   * null, so a null here fails on the first forwarded call.
   */
  private final ISimulationContext _adaptee;

  public SimulationContextAdapter( ISimulationContext decorated ) {
    _adaptee = decorated;
  }

  @Override
  public PathSimulationState getSimulationState() {
    return _adaptee.getSimulationState();
  }

  @Override
  public void setCurrentElement( IFlowPathElementPointer current ) {
    _adaptee.setCurrentElement( current );
  }

  @Override
  public IFlowPathElementPointer getCurrentElement() {
    return _adaptee.getCurrentElement();
  }

  @Override
  public long getLoopFlags() {
    return _adaptee.getLoopFlags();
  }

  /**
   * Loop flags, loop counters and stored loop data are all kept by the wrapped context. Calls made
   * through the adapter and calls made directly on the wrapped context therefore see and change
   * the same loop state.
   */
  @Override
  public long initalizeLoopFlags( IPathElement breakTarget ) {
    return _adaptee.initalizeLoopFlags( breakTarget );
  }

  @Override
  public void countLoopHeader( IIfStatement ifStatement ) {
    _adaptee.countLoopHeader( ifStatement );
  }

  @Override
  public int getLoopIteration( IIfStatement ifStatement ) {
    return _adaptee.getLoopIteration( ifStatement );
  }

  @Override
  public void removeLoopCounters( IIfStatement ifStatement ) {
    _adaptee.removeLoopCounters( ifStatement );
  }

  @Override
  public ISimulationListener getListener() {
    return _adaptee.getListener();
  }

  @Override
  public void apply( Modifications modifications ) {
    _adaptee.apply( modifications );
  }

  @Override
  public ISimulationGuide getGuide() {
    return _adaptee.getGuide();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _adaptee.getLanguageDialect();
  }

  /**
   * toString also delegates, so the adapter prints exactly as the wrapped context does. This
   * includes when a SimulationRuntimeException holding this adapter prints its context.
   */
  @Override
  public String toString() {
    return _adaptee.toString();
  }

  @Override
  public void addListener( ISimulationListener listener ) {
    // Listeners added here are registered on the wrapped context, since the adapter keeps no list
    // of its own.
    _adaptee.addListener( listener );
  }

  @Override
  public void removeListener( ISimulationListener listener ) {
    _adaptee.removeListener( listener );
  }

  @Override
  public void prepareForSimulation( IPathElement nextElementToSimulate,
                                    SimulationDirection direction ) {
    _adaptee.prepareForSimulation( nextElementToSimulate, direction );
  }

  /**
   * Getter to decorated context
   */
  protected final ISimulationContext getDecoratedContext() {
    // Lets subclasses reach the wrapped context directly, for instance to call the wrapped
    // behaviour from inside an override.
    return _adaptee;
  }

  @Override
  public SimulationDirection getDirection() {
    return _adaptee.getDirection();
  }

  @Override
  public ILoopExecutor getLoopExecutor() {
    return _adaptee.getLoopExecutor();
  }

  @Override
  public void storeLoopData() {
    _adaptee.storeLoopData();
  }

  @Override
  public void restoreLoopData() {
    _adaptee.restoreLoopData();
  }

  @Override
  public int getFlowPathSize() {
    return _adaptee.getFlowPathSize();
  }

  @Override
  public Pair<Integer,IPathElement> getLoopBeginigInfo( LoopDescriptor loopDescriptor) {
    return _adaptee.getLoopBeginigInfo( loopDescriptor );
  }

  @Override
  public void setLoopBeginig(LoopDescriptor loopDescriptor, IPathElement element) {
    _adaptee.setLoopBeginig(loopDescriptor, element);
  }
}
