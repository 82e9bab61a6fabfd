package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.State;

import java.util.Collection;

/**
 * A simplified depth-first path builder that grows paths only while check points remain. <br>
 * The builder is initialized with one starting path and performs the same following steps for each path:
 * <ul>
 * <li>Checks whether the path should be cancelled.</li>
 * <li>If the check points for the path have a next element, obtains the following flow elements
 * and pushes an iterator over them onto the stack.</li>
 * <li>Passes the path to the path acceptor.</li>
 * </ul>
 */
public abstract class SimplifiedDepthFirstPathBuilder extends AbstractPathBuilder {

   /**
    * Stack containing iterators, each of which as its top
    * element has a path that will be processed in the next building iteration.
    */
   private DepthFirstPathBuilder.MaxSizePriorityStack<ExtendedPathsIterator> _stack = null;

   /**
    * Starting path for path builder.
    */
   private final FlowPath _path;

   /**
    * Path acceptor that decides whether path that was built
    * by this builder should be returned as a result of {@link #buildNext}.
    */
   private final DepthFirstPathBuilder.IPathAcceptor _pathAcceptor;

   // Maximal number of paths that can be stored in the stack.
   private final int _maxPathsCount;

   /**
    * symbolic simulator that is responsible for maintaining of
    * simulation context for path built by this builder and
    * for checking paths that break rules encoded in simulation itself.
    */
   private final PathElementSimulator _simulator;

   protected SimplifiedDepthFirstPathBuilder(IPathContinuator pathContinuator,
      FlowPath startingPath,
      DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
      PathBuildingEnvironment environment,
      int maxPathsCount) {

      super(pathContinuator);

      // Paths are simulated backward, matching the previous-element growth of the continuator.
      _simulator = new PathElementSimulator(BackwardSimulationDirection.INSTANCE);

      _path = startingPath;
      _pathAcceptor = pathAcceptor;
      _maxPathsCount = maxPathsCount;

      // attach backward simulation here
      IPathGrowthListener simulatorContainer = new IPathGrowthListener() {
         @Override
         public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            boolean result;
            try {
               // A simulator exception is treated like a failed simulation: the path is cancelled
               // as invalid, not propagated.
               result = _simulator.process(event.getPath().getSimulationContext(), event.getLastAdded());
            } catch (ElementSimulatorException e) {
               result = false;
            }
            if (result)
               return PathBuildingInstruction.CONTINUE_PATH;
            else
               return PathBuildingInstruction.CANCEL_PATH_INVALID;
         }

         @Override
         public boolean isNotNull() {
            // Presumably marks this listener as a real validator and not a null placeholder.
            return true;
         }
      };
      addPathValidator(simulatorContainer);

      // attach path length validator
      IPathGrowthListener lengthValidator = new PathLengthValidator(100,
         PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH);
      addPathValidator(lengthValidator);
   }

   public final FlowPath buildNext(ITimeValidator timeValidator) {
      _PROFILER_BUILDNEXT.start();
      try {

         // The stack is created lazily, so the first call checks the starting path before anything
         // from the stack is taken.
         if (_stack == null) {
            _stack = new DepthFirstPathBuilder.MaxSizePriorityStack<ExtendedPathsIterator>(_maxPathsCount);
            notifyBuilderStarted(_path);

            // On the first call the starting path is checked first.
            if (checkPath(_path, timeValidator))
               return _path;
         }

         while (true) {
            // Null is returned once no iterators remain; the finished notification is sent each
            // time this happens.
            if (_stack.isEmpty()) {
               notifyBuilderFinished();
               return null;
            }

            FlowPath path = getNextPath();

            if (checkPath(path, timeValidator)) {
               return path;
            }
         }
      } finally {
         _PROFILER_BUILDNEXT.stop();
      }
   }

   private FlowPath getNextPath() {
      // The iterator is peeked, not popped, so the remaining siblings of a path stay on the stack
      // for later calls.
      ExtendedPathsIterator element = _stack.peek();

      // get the path
      final FlowPath path = element.next();

      // if iterator is exhausted, pop it from the stack
      if (!element.hasNext()) {
         // Popped only after taking its last path, so the iterator on top is never exhausted.
         _stack.pop();
      }

      return path;
   }

   /**
    * Entry point for processing newly obtained path from the stack. Per each path processes the same steps. <br>
    * See also the class description for the list of steps that are done per path. <br>
    *
    * @param path newly obtained path from the stack.
    * @param timeValidator time validator that is used for checks according to time limit.
    * @return <code>true</code> to return path from {@link #buildNext} method, <code>false</code> to get the next path.
    */
   private boolean checkPath(FlowPath path, ITimeValidator timeValidator) {
      _PROFILER_CHECKPATH.start();
      try {

         // check if path should be canceled
         PathBuildingInstruction res = shouldProcessFurther(path, false);
         if (res.isCancelingInstruction()) {
            // A building-level cancel, such as the length limit, discards every pending branch,
            // not only this path.
            if (res.isBuildingCancelingInstruction())
               _stack.clear();
            return false;
         }

      } finally {
         // Meters record the starting path, not the path being checked.
         _PROFILER_CHECKPATH.stop(_path);
      }

      _PROFILER_GROWPATH.start();
      try {

         // grow path
         growPath(path, timeValidator);

         // Growth runs before acceptance, so rejected paths still have their successors queued.
         return _pathAcceptor.acceptPath(path);
      } finally {
         _PROFILER_GROWPATH.stop(_path);
      }
   }

   /**
    * Get check point for check point builder.
    *
    * @param path current path that was just obtained from the stack.
    * @return corresponding work check point for the given traversal path.
    */
   protected abstract CheckPoints getCheckPoints(FlowPath path);

   private void growPath(FlowPath path, ITimeValidator timeValidator) {

      CheckPoints checkPoints = getCheckPoints(path);
      // When the checkpoints are exhausted the path becomes a leaf and nothing is pushed.
      if (checkPoints.hasNext()) {
         Collection<PathBuildingContext> followingFlowElements = getFollowingFlowElements(path, timeValidator);
         if (!followingFlowElements.isEmpty()) {
            ExtendedPathsIterator iterator = new ExtendedPathsIterator(path,
               followingFlowElements,
               getPathContinuator());

            State state = path.getState();
            // The state is cast to RuleState, so any non-null state here must be of that type.
            if (state != null && ((SimulationBasedRuleEnforcer.RuleState) state).isSimulationErrorFound()) {
               // Branches where simulation already found an error are pushed at the higher ERROR
               // level, so the priority stack favours them.
               _stack.push(iterator, DepthFirstPathBuilder.Level.ERROR);
            } else {
               _stack.push(iterator, DepthFirstPathBuilder.Level.NORMAL);
            }
         }
      }
   }

   /**
    * Get the next available path elements from the following elements builder of the path continuator.
    *
    * @param path current path
    * @param timeValidator time validator that is used for checks according to time limit
    * @return following flow elements for the path
    */
   protected Collection<PathBuildingContext> getFollowingFlowElements(FlowPath path, ITimeValidator timeValidator) {
      IPathContinuator pathContinuator = getPathContinuator();
      FollowingElementsBuilder followingElementsBuilder = pathContinuator.getFollowingElementsBuilder(path);
      Collection<PathBuildingContext> followingFlowElements = followingElementsBuilder.getFollowingFlowElements();
      return followingFlowElements;
   }

   private static final PerformanceMeter _PROFILER_BUILDNEXT = UProfiler.getMeter("AAAADepthFirstPathBuilderSimple.buildNext");
   private static final PerformanceMeter _PROFILER_CHECKPATH = UProfiler.getMeter("AAAADFPB.getNextSimple:checkPath");
   private static final PerformanceMeter _PROFILER_GROWPATH = UProfiler.getMeter("AAAADFPB.getNextSimple:growPath");

}
