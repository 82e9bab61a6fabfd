/*
 * Replays flow path elements with forward symbolic simulation to tell whether a path stays valid.
 * simulate for two paths copies elements from a source path onto the main path until both have the
 * same size. Each element is appended through a PathAppender and then processed against the main
 * path's simulation context. process prepares the context and runs the loop executor around a
 * visit of the element. It turns any Throwable into false, so both simulate methods answer false
 * as soon as an element cannot be appended or simulated.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.NextFlowElementsProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.loops.ElementsLimitsLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.PathAppender;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;

/**
 * Simulates given flow path and checks its validity.
 */
public final class PathValiditySimulator extends PathElementSimulator {

	/**
	 * Simulation strategy
	 */
	private OneElementChecker _executor;

	public PathValiditySimulator() {
		super(ForwardSimulationDirection.INSTANCE);
		// The checker wraps the forward element executor and is also installed as the base
		// simulator's executor.
		_executor = new PathValidityElementChecker(createPathElementExecutor(ForwardSimulationDirection.INSTANCE));
		setExecutor(_executor);
	}

	@Override
	public boolean process(final ISimulationContext simulationContext_, final IFlowPathElementPointer element_) {
		final IPathElement pathElement = element_.getPathElement();
		try {
			ILoopExecutor loopExecutor = simulationContext_.getLoopExecutor();
			final LoopDescriptor loop = pathElement.getCfgElement().getLoopDescriptor();
			// Loop beginnings are recorded only with the elements-limits loop executor and only
			// for elements inside a loop.
			if (loopExecutor instanceof ElementsLimitsLoopSimulationExecutor && loop != null) {
				simulationContext_.setLoopBeginig(loop, pathElement);
			}
			// The context must point at the element and be initialized before the loop executor
			// and the visitor run; loop pre-simulation, visit and loop simulation follow in that
			// order.
			simulationContext_.setCurrentElement(element_);
			initializeSimulationContext(simulationContext_, element_);
			prepareElementForSimulation();
			loopExecutor.preSimulate(simulationContext_);
			_executor.visit(pathElement);
			loopExecutor.simulate(simulationContext_);

			return true;
		} catch (final Throwable e) {
			return false;
		}
	}

	public boolean simulate(FlowPath mainPath_, FlowPath pathToClone_, PathBuildingEnvironment environment_) {
		while (mainPath_.getSize() < pathToClone_.getSize()) {
			// The index from the end is source size minus main size minus one. With 5 source
			// elements and 2 already in the main path it is 2, the source's third element, the one
			// right after those already copied.
			IFlowPathElementPointer elementToAdd = pathToClone_.getElementPointerFromEnd(pathToClone_.getSize()
					- mainPath_.getSize() - 1);
			if (!simulate(mainPath_, elementToAdd.getPathElement(), environment_)) {
				return false;
			}
		}
		return true;
	}

	public boolean simulate(final FlowPath path_, final IPathElement elementToAppend_, final PathBuildingEnvironment environment_) {
		// A new appender is built for each element from the environment's next-element provider.
		final PathAppender pappender = new PathAppender(new NextFlowElementsProvider(environment_));
		if (!pappender.append(path_, elementToAppend_)) {
			return false;
		}

		// Only the newly appended last element is simulated; a failed append above returns before
		// any simulation.
		if (!process(path_.getSimulationContext(), path_.getLastElementPointer())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks validity of given one element.
	 */
	private static final class PathValidityElementChecker extends OneElementChecker {

		public PathValidityElementChecker(IPathElementVisitor visitor_) {
			super(visitor_);
		}

		@Override
		public void visit(IPathElement pathElement_) {
			// Passes the element to the wrapped visitor through accept.
			pathElement_.accept(getVisitor());
		}

	}
}
