/*
 * Forwards every IPathContinuator call to a wrapped continuator except
 * getFollowingElementsBuilder, which ignores the wrapped continuator's own builder and creates a
 * PreviousFlowElementsBuilder from the wrapped continuator's environment and the given path. That
 * builder's method analysis guide is replaced on each call by a private wrapper. The wrapper fixes
 * the method-call penalty to 0 and the virtual call targets analysis type to null. The two
 * method-entering decisions still go to the guide the builder would otherwise use.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PreviousFlowElementsBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;

/**
 * Wrapper for {@link IPathContinuator}. Can
 * be used in order to change the behavior of the wrapped delegate {@link IPathContinuator}
 */
public class PathContinuatorWrapper implements IPathContinuator {

   /**
    * Receives all delegated calls; it is stored exactly as passed to the constructor.
    */
   private final IPathContinuator _wrapped;

   public PathContinuatorWrapper(IPathContinuator wrapped) {
      _wrapped = wrapped;
   }

   @Override
   public void setMethodAnalysisGuide(IMethodAnalysisGuide methodAnalysisGuide) {
      _wrapped.setMethodAnalysisGuide(methodAnalysisGuide);
   }

   @Override
   public IMethodAnalysisGuide getMethodAnalysisGuide() {
      return _wrapped.getMethodAnalysisGuide();
   }

   @Override
   public void add(FlowPath path, PathBuildingContext context) {
      _wrapped.add(path, context);
   }

   @Override
   public PathGrowthEvent.Type getGrowthType() {
      return _wrapped.getGrowthType();
   }

   @Override
   public FlowPath createStartingPath(IControlFlowElement startingElement) {
      return _wrapped.createStartingPath(startingElement);
   }

   @Override
   public PathBuildingEnvironment getPathBuildingEnvironment() {
      return _wrapped.getPathBuildingEnvironment();
   }

   /**
    * Creates a {@link PreviousFlowElementsBuilder} whose method analysis guide is wrapped:
    * the wrapper gives no penalty for method calls and no virtual call targets analysis type,
    * and delegates the remaining decisions to the original guide.
    */
   @Override
   public FollowingElementsBuilder getFollowingElementsBuilder(FlowPath path) {

      // The environment is read through the delegating getter, so the previous-elements builder
      // uses the same environment as the wrapped continuator.
      final PathBuildingEnvironment env = getPathBuildingEnvironment();
      return new PreviousFlowElementsBuilder(env, path) {
         @Override
         protected IMethodAnalysisGuide getMethodAnalysisGuide() {
            // A new wrapper is made on every call around whatever guide the superclass returns, so
            // no wrapper state is kept between calls.
            return new MethodAnalysisGuideWrapper(super.getMethodAnalysisGuide());
         }
      };
   }

   private static class MethodAnalysisGuideWrapper implements IMethodAnalysisGuide {

      IMethodAnalysisGuide _wrapped;

      public MethodAnalysisGuideWrapper(IMethodAnalysisGuide toWrap) {
         _wrapped = toWrap;
      }

      @Override
      public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
         // Always 0, whatever the path or call, so entering a method never adds a penalty.
         return 0;
      }

      @Override
      public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType(FlowPath path) {
         // Returns null instead of consulting the wrapped guide, so callers receive no analysis
         // type from this wrapper.
         return null;
      }

      @Override
      public boolean allowPathWithoutMethodEntering(FlowPath path,
         MethodCallPathElement methodCallPathElement) {
         // Method-entering decisions are passed unchanged to the wrapped guide, as enterToMethods
         // below also does.
         return _wrapped.allowPathWithoutMethodEntering(path, methodCallPathElement);
      }

      @Override
      public boolean enterToMethods(FlowPath path,
         MethodCallPathElement methodCallPathElement) {
         return _wrapped.enterToMethods(path, methodCallPathElement);
      }

   }

}
