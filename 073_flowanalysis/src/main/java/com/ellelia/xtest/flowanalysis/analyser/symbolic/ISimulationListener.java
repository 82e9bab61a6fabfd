/*
 * Declares the callback contract for a simulation listener. It also inherits the error callbacks
 * of ISimulationErrorListener. Most methods return nothing and only receive regions, values,
 * formulas, types or path elements, so an implementation mainly observes. Three methods return a
 * boolean, which lets an implementation answer a question rather than just be told something.
 * Several callbacks are named as pre/post or pre/plain pairs.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public interface ISimulationListener extends ISimulationErrorListener {

  /**
   * Determines if listener wants to hear about new facts added to region due to a cast.
   */
  boolean shouldApplyNewCastFacts();

  void preInitialization( IPathElement pathElement );

  /**
   * This is one of the three callbacks that return a boolean, and its answer is given separately
   * for each path element.
   */
  boolean shouldPerformSimulation( IPathElement pathElement );

  boolean preSimulation( IPathElement pathElement );

  /**
   * The region's previous value arrives together with the assignment details, so an implementation
   * can compare old and new without tracking the old value itself.
   */
  void regionAssignment( Region region, Value previousValue, RegionAssignmentInfo assignmentInfo );

  /**
   * Allocation is reported by three callbacks, one each for structure, array and scalar regions,
   * and each one also receives the IValueProvider involved.
   */
  void structureAllocation( StructureRegion structureRegion, IValueProvider valueProvider );

  void arrayAllocation( ArrayRegion arrayRegion, IValueProvider valueProvider );

  void scalarAllocation( ScalarRegion region, IValueProvider valueProvider );

  void deallocation( Region region );

  void regionValueKnown( Region region, Value value );

  void regionCopy( Region sourceRegion, Region target );

  void copyTracking( Region source, Region target );

  void preRegionRemoval( Region region );

  void regionRemoval( Region region );

  /**
   * Method is invoked before a fact is recorded.
   */
  void preFormulaFactFound( Region region, Formula formula );

  /**
   * Method is invoked after a fact has been recorded.
   */
  void formulaFactFound( Region region, Formula formula );

  /**
   * The boolean separates loop-start calls from other calls made for the same left-hand region and
   * unknown-dependency fact.
   */
  void assignmentInLoopFound( Region leftHandSideRegion, UnknownDependencyInLoop currentFact,
      boolean isLoopStart );

  void postSimulation( IPathElement pathElement );

  void referenceIsAboutToBeDereferenced( Value value );

  /**
   * This method is overloaded: this form takes a plain model type on the left and the next takes a
   * RefineableGeneralType, so an implementation must handle both.
   */
  void instanceofCheck( IModelGeneralType lhsType, IModelGeneralType typeOperand );

  void instanceofCheck( RefineableGeneralType lhsType, IModelGeneralType typeOperand );

  void methodModelSimulation( MethodCallPathElement methodCall );

  void subRegionBindingRemoval( SubRegionBinding binding );

  void assertionFound( Value lhs, Operator op, Value rhs );

  /**
   * Only the old context is passed, but both the old and new path elements and cycle numbers are
   * given, with cycle numbers as long.
   */
  void loopContextChanged( ISimulationContext oldContext, IPathElement oldPathElement,
      IPathElement newPathElement, long oldCycleNumber, long newCycleNumber );

  void preDetachedSimulation();

  void postDetachedSimulation();

  void initializeReference( Region leftHandSide, Region rightHandSide );

  void inequalitiesGraphUpdated();

  void regionDereferenced( Region region );

  void simulationError();
}
