package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Base class for listeners of symbolic simulation.
 */
public abstract class AbstractSimulationListener implements ISimulationListener {

  @Override
  public void preInitialization( IPathElement pathElement ) {
    // Do nothing by default.
  }

  /**
   * By default every path element is simulated.
   */
  @Override
  public boolean shouldPerformSimulation( IPathElement newPathElement ) {
    return true;
  }

  /**
   * New cast facts are not applied unless a subclass asks for them.
   */
  @Override
  public boolean shouldApplyNewCastFacts() {
    return false;
  }

  /**
   * Returning true lets simulation of the element go ahead by default.
   */
  @Override
  public boolean preSimulation( IPathElement pathElement ) {
    return true;
  }

  @Override
  public void regionAssignment( Region region, Value lhsValue, RegionAssignmentInfo info ) {
    // Do nothing by default.
  }

  @Override
  public void structureAllocation( StructureRegion newRegion, IValueProvider valueProvider ) {
    // Do nothing by default.
  }

  @Override
  public void scalarAllocation( ScalarRegion newRegion, IValueProvider valueProvider ) {
    // Do nothing by default.
  }

  @Override
  public void arrayAllocation( ArrayRegion newRegion, IValueProvider valueProvider ) {
    // Do nothing by default.
  }

  @Override
  public void deallocation( Region region ) {
    // Do nothing by default.
  }

  @Override
  public void preFormulaFactFound( Region targetRegion, Formula formula ) {
    // Do nothing by default.
  }

  @Override
  public void formulaFactFound( Region targetRegion, Formula formula ) {
    // Do nothing by default.
  }

  @Override
  public void assignmentInLoopFound( Region rhsRegion, UnknownDependencyInLoop dep, boolean isPotentiallyFormula ) {
    // Do nothing by default.
  }

  @Override
  public void regionValueKnown( Region region, Value facts ) {
    // Do nothing by default.
  }

  @Override
  public void regionCopy( Region oldRegion, Region newRegion ) {
    // Do nothing by default.
  }

  @Override
  public void copyTracking( Region oldRegion, Region newRegion ) {
    // Do nothing by default.
  }

  @Override
  public void preRegionRemoval( Region region ) {
    // Do nothing by default.
  }

  @Override
  public void regionRemoval( Region region ) {
    // Do nothing by default.
  }

  @Override
  public void postSimulation( IPathElement pathElement ) {
    // Do nothing by default.
  }

  @Override
  public void referenceIsAboutToBeDereferenced( Value referenceToBeDereferenced ) {
    // Do nothing by default.
  }

  @Override
  public void instanceofCheck( IModelGeneralType evaluatedType,
                               IModelGeneralType instanceTypeOperand ) {
    // Do nothing by default.
  }

  @Override
  public void instanceofCheck( RefineableGeneralType evaluatedType,
                               IModelGeneralType instanceTypeOperand ) {
    // Do nothing by default.
  }

  @Override
  public void methodModelSimulation( MethodCallPathElement callPathElement ) {
    // Do nothing by default.
  }

  @Override
  public void subRegionBindingRemoval( SubRegionBinding binding ) {
    // Do nothing by default.
  }

  @Override
  public void assertionFound( Value lhs, Operator operator, Value rhs ) {
    // Do nothing by default.
  }

  @Override
  public void loopContextChanged( ISimulationContext context,
                                  IPathElement oldLoopEdge,
                                  IPathElement newLoopEdge,
                                  long oldLoopFlags,
                                  long newLoopFlags ) {
    // Do nothing by default.
  }

  @Override
  public void preDetachedSimulation() {
    // do nothing
  }

  @Override
  public void postDetachedSimulation() {
    // do nothing
  }

  /**
   * The class name alone identifies a listener, since the base class has no state.
   */
  @Override
  public String toString() {
    return getClass().getName();
  }

  //
  // Error processing methods
  //

  @Override
  public void errorArrayOutOfBounds() {
    //do nothing
  }

  @Override
  public void errorInvalidCast() {
    //do nothing
  }

  @Override
  public void errorDivisionByZero( ISimpleExpression divisor ) {
    //do nothing
  }

  @Override
  public void errorNullPointerDereference( Region reference ) {
    //do nothing
  }

  @Override
  public void errorNumberFormat() {
    //do nothing
  }

  @Override
  public void initializeReference( Region reference, Region dereferenced ) {
    //do nothing
  }

  @Override
  public void inequalitiesGraphUpdated() {
    //do nothing
  }

  @Override
  public void regionDereferenced( Region region ) {
    //do nothing
  }

  @Override
  public void simulationError() {
    //do nothing
  }

  /**
   * Shared listener that ignores every event, for callers that need a listener but have none to
   * notify.
   */
  public static final AbstractSimulationListener EMPTY_INSTANCE = new AbstractSimulationListener() {
  };
}
