/*
 * Specializes the resource-leak rule for locks, building its modelers from the mutex model and
 * treating a lock acquisition as an opened resource. When a lock is opened, the shared
 * path-building environment gets an exiting guide that lets a path leave a method to an unknown
 * caller only a limited number of times. That budget is read from the parameters and stored in
 * each path's rule state. The violation detector treats regions reached only through global
 * references as reachable, and it always enters method bodies that match the force-analysis
 * aspect. finalizeEnforce puts back the guide that allows all exitings.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.ReachabilityChecker;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.Collection;

/**
 * Base class for unreleased lock(mutex) rule enforcers.
 */
public abstract class UnreleasedLockRuleEnforcer extends ResourceLeaksRuleEnforcer {
   private final int _allowedExitingsParameterValue;
   
   private IMethodCallMatcher<MultiAspectModelDescriptor> _alwaysEnterMethodsMatcher = null;
   
   protected UnreleasedLockRuleEnforcer(ResourceParameters params, ParameterizableMap parameters) {
      super(params.getModelersBuilder(UModels.getXmlModels(ModelAspectId.MUTEX_MODEL, 0), UModels.getResourceProviderForLanguageModel(0)), 
          params, parameters);
      
      // A missing value falls back to the default of 1, and "3" gives 3. A non-numeric string
      // makes parseInt throw NumberFormatException, which fails construction.
      String allowedExitingsString = parameters.getStringValue(ALLOWED_EXITINGS_KEY_NAME);
      _allowedExitingsParameterValue = allowedExitingsString != null ? Integer.parseInt(allowedExitingsString) :
                  _ALLOWED_EXITINGS_DEFAULT_VALUE;
      
      // Builds a second modeler from the same mutex model, narrowed to the FORCEANALYSIS_METHOD
      // aspect, for use by shouldProcessMethodBody.
      AbstractMethodMatcher alwaysEnterMethodMatcher = UModels.getModeler(params.getModelersBuilder(UModels.getXmlModels(ModelAspectId.MUTEX_MODEL, 0), UModels
            .getResourceProviderForLanguageModel(0)), new ModelAspectId[] { ModelAspectId.FORCEANALYSIS_METHOD });
      _alwaysEnterMethodsMatcher =  new MethodCallMatcher<MultiAspectModelDescriptor>(alwaysEnterMethodMatcher);
   }
   
   @Override
   protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
      return new UnreleasedLockRuleState(startingPath, trackedSetFactory);
   }

   @Override
   protected OpenResourceMethodMatcher createOpenResourceMatcher(
         RuleState state,
         @SuppressWarnings("rawtypes") IMethodCallMatcher resourceMatcher) {
      return new OpenResourceMethodMatcher(state, resourceMatcher) {
         
         // Replaces the guide in the shared environment rather than in the state, so the limit
         // applies to all path building until finalizeEnforce resets it.
         @Override
         protected void onResourceOpened(IMethodCall catchedMethodCall,
               MultiAspectModelDescriptor catchedMethod,
               RuleState state) {
            //inform path builder to control number of exitings for lock
            UnreleasedLockRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(_LIMITED_NUMBER_EXITINGS_GUIDE);
         }
      };
   }

   @Override
   protected ViolationDetector createViolationDetector(RuleState state) {
      return new ResourceLeaksDetector(state) {
         @Override
         protected ReachabilityChecker createParametersReachabilityChecker(AbstractSimulationState simulationState,
               Collection<Region> registers) {
            //regions reaching only global references are treated as reachable
            return new GlobalsDetectingReachabilityChecker(simulationState, registers);
         }

         /**
          * If last method entered is marked with en-force analysis, always enter this method's body.
          */
         @Override
         public Boolean shouldProcessMethodBody() {
            // Only a path whose last element is a MethodEntering can be forced; any other element
            // falls through to the inherited decision.
            IPathElement lastEntered = getPath().getLastPathElement();
            if (lastEntered instanceof MethodEntering) {
               MethodEntering entered = (MethodEntering)lastEntered;
               if (_alwaysEnterMethodsMatcher.match(entered.getMethodCall(),
                        entered.getTargetMethod(),
                        getPath().getSimulationState())) {
                  return Boolean.TRUE;
               }
            }
            // TRUE is returned only on a match; otherwise the base detector decides, so the
            // force-analysis aspect can widen but never narrow which bodies are processed.
            return super.shouldProcessMethodBody();
         }
         
      };
   }

   @Override
   public void finalizeEnforce() {
      super.finalizeEnforce();
      // Runs after the base finalization so the limited guide installed on lock opening does not
      // remain in effect once this enforcement ends.
      getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.ALL_METHODS);
   }
   
   @Override
   protected boolean shouldReportViolationWhenSearchFinished() {
      return true;
   }
   
   @Override
   protected boolean isApplicationTermination(FollowingElementsBuilder.FinishedPathIndicator finishingIndicator) {
      // Both the regular and the debug terminator count as the application ending; any other
      // finishing indicator does not.
      return FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_TERMINATOR.equals(finishingIndicator) 
         || FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_DEBUG_TERMINATOR.equals(finishingIndicator);
   }
   
   @Override
   protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new ResourceLeaksPresentationProvider(violation);
}
   
   //
   // Inner classes
   //
   private final class UnreleasedLockRuleState extends ResourceLeaksRuleState {

      private int _allowedExitings;

      public UnreleasedLockRuleState(FlowPath path,
            ITrackedSetFactory trackedSetFactory) {
         super(path, trackedSetFactory);
         // Each state starts from the configured budget, which the exiting guide decrements in
         // place as the path leaves methods.
         _allowedExitings = _allowedExitingsParameterValue;
      }
   }

   private static final class GlobalsDetectingReachabilityChecker extends ReachabilityChecker {

      private boolean _globalReferenceDetected = false;
      private boolean _notGlobalReferenceDetected = false;

      GlobalsDetectingReachabilityChecker(AbstractSimulationState simulationState,
            Collection<Region> registers) {
         super(simulationState, registers);
      }

      @Override
      public void localizedReferenceReached(LocalizedReference localizedReference, Region location) {
         // A simple l-value table identifier of -1 is counted as a global reference and any other
         // value as non-global. Both flags only ever go from false to true.
         if (localizedReference.getSimpleLValueTableIdentifier() == -1) {
            _globalReferenceDetected = true;
         } else {
            _notGlobalReferenceDetected = true;
         }
      }

      @Override
      public boolean isReachable(Iterable<Region> locations) {
         // The extra case makes a region reachable when every reference reached was global. For
         // example, one global and no non-global gives true, while one global plus one local gives
         // false unless the base check succeeds.
         return super.isReachable(locations) || onlyGlobalReferencesReached();
      }

      private boolean onlyGlobalReferencesReached() {
         return _globalReferenceDetected && !_notGlobalReferenceDetected;
      }
   }
   
   private static final IMethodExitingGuide _LIMITED_NUMBER_EXITINGS_GUIDE = new IMethodExitingGuide() {
      
      @Override
      /**
       * No known exit is provided for any method.
       */
      public IMethodCall getKnownExit(FlowPath path, IModelMethod method) {
         // Returning null means no method has a known exit here, so exiting always depends on
         // shouldExitToUnknownCallPoint.
         return null;
      }
      
      @Override
      /**
       * Allows exiting to an unknown call point only while the state's
       * number of allowed exitings has not been used up.
       */
      public boolean shouldExitToUnknownCallPoint(FlowPath path, IModelMethod method) {
         // The post-decrement compares before subtracting. With a budget of 1, the first call
         // tests 1 > 0 and is true, leaving 0. The second tests 0 > 0 and is false, leaving -1.
         // Later calls keep decreasing and stay false. The cast requires the path's state to be an
         // UnreleasedLockRuleState.
         return ((UnreleasedLockRuleState)path.getState())._allowedExitings-- > 0;
      }
   };

   public static final String ALLOWED_EXITINGS_KEY_NAME = "allowedExitings";
   /**
    * Used when the allowedExitings parameter is absent, giving each path one exit to an unknown
    * call point.
    */
   public static final int _ALLOWED_EXITINGS_DEFAULT_VALUE = 1;
   
   @Override
   public boolean usesSlices() {
      return true;
   }
}
