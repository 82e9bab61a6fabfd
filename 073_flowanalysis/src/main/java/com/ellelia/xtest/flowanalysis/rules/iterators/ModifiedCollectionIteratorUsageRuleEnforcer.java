/*
 * Reports use of an iterator after the collection it came from has been modified, checked during a
 * forward symbolic simulation. The constructor reads method models from the given streams and
 * builds one call matcher for each model aspect. The suspicious-point matcher starts tracking when
 * a modelled call yields a collection region. It stores that region in the collections tracked set
 * along with an error message index, and hands creation detectors the iterators tracked set.
 * CollectionModificationDetector watches for a modifying call on a tracked collection and then
 * activates an IteratorUsageDetector. That detector raises a violation when a modelled usage call
 * reaches a tracked iterator. Both sets live in the rule state's tracked-set list at fixed
 * positions.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.DummyStateTransition;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.RuleListenerActivation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.util.UModelsUtil;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.xtest.results.api.PathElementAnnotation;

import java.io.InputStream;

/**
 * Rule enforcer that controls collections and their iterators following these steps:<br>
 * 1. In case of iterator creation, collection's iterator is tracked <br>
 * 2. In case of collection modification, all tracked iterators are tainted and their usage is reported<br>
 *
 */
public class ModifiedCollectionIteratorUsageRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Supplies the error message patterns that tryToActivateIteratorUsageDetector picks from, and
   * the text of the info annotation shown when modification detection is inactive.
   */
  private final IRuleDescriptor _descriptor;

  /**
   * All are built once in the constructor from the same model builder, one per aspect; the
   * iterator getter, pointer getter, wrapper and references getter matchers are also passed to the
   * suspicious-point matcher.
   */
  protected final IMethodCallMatcher<ModelMethodDescriptor> _referencesToElementGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _pointerGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionWrapperMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionModificationMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorUsageMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _propagateParamsToReturn;

  /**
   * Positions in getTrackedSetsArrayList; they follow the order of getTrackedSetsKeys, where index
   * 0 is "Tracked variables" (iterators) and index 1 is "Tracked collections".
   */
  private static final int _ITERATORS_INDEX = 0;
  private static final int _COLLECTIONS_INDEX = 1;
  /**
   * Key under which the collections tracked set stores the index into the descriptor's error
   * message patterns.
   */
  protected static final String _ERROR_MESSAGE_INDEX = "errorMessageIndex";

  public ModifiedCollectionIteratorUsageRuleEnforcer( ParameterizableMap parametersMap, IRuleDescriptor descriptor,
                                                      InputStream[] modelUrls ) {
    super( parametersMap );
    _descriptor = descriptor;

    // _MODEL_INTERPRETERS is declared further down but is static, so it is already initialised
    // when any instance is constructed.
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( modelUrls, _MODEL_INTERPRETERS );

    _iteratorGetterMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.ITERATOR_GETTER_MODEL );
    _collectionWrapperMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.COLLECTION_WRAPPER_MODEL );
    _collectionModificationMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.COLLECTION_MODIFICATION_MODEL );
    _iteratorUsageMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.ITERATOR_USAGE_MODEL );
    _pointerGetterMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.POINTER_GETTER_MODEL );
    _referencesToElementGetterMatcher = UModelsUtil.createMatcher( builder, ModelAspectId.REFERENCES_GETTER_MODEL );
    _propagateParamsToReturn = UModelsUtil.createMatcher( builder, ModelAspectId.PROPAGATE_PARAM_TO_RETURN );
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }

  @Override
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state ) {
    // A new matcher is created for each rule state and shares this enforcer's matchers rather than
    // building its own.
    return new ModifiedCollectionIteratorSP( state, _iteratorGetterMatcher, _pointerGetterMatcher,
                                             _collectionWrapperMatcher, _referencesToElementGetterMatcher );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pathElement ) {
    // Every path element is accepted as a candidate; the real filtering happens in
    // PreliminarySuspiciousPointMatcher.getViolationCauseDetector, which returns null when no
    // model matches.
    return true;
  }

  protected class ModifiedCollectionIteratorSP extends PreliminarySuspiciousPointMatcher {

    public ModifiedCollectionIteratorSP( RuleState state, IMethodCallMatcher<ModelMethodDescriptor> iteratorGetterMatcher, IMethodCallMatcher<ModelMethodDescriptor> pointerGetterMatcher, IMethodCallMatcher<ModelMethodDescriptor> collectionWrapperMatcher, IMethodCallMatcher<ModelMethodDescriptor> referencesToElementGetterMatcher ) {
      super( state, iteratorGetterMatcher, pointerGetterMatcher, collectionWrapperMatcher, referencesToElementGetterMatcher );
    }

    @Override
    RuleListener getIteratorCreationDetector( RuleState ruleState, MethodEntering methodEntering ) {
      // The anonymous subclass binds the creation detector to the iterators set at
      // _ITERATORS_INDEX of the same rule state.
      return new IteratorCreationDetector( ruleState, methodEntering ) {

        @Override
        public TrackedSet getIteratorsTrackedSet( RuleState ruleState ) {
          return ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet( ruleState );
        }
      };
    }

    @Override
    RuleListener getCollectionTrackingIteratorCreationDetector( RuleState state ) {
      return new CollectionTrackingIteratorCreationDetector( state );
    }

    @Override
    TrackedSet getCollectionsTrackedSet( RuleState state, int errorMessageIndex ) {
      // The index is recorded on the set itself so that the modification detector can later choose
      // the message; for example, a pointer getter call passes 2 and a references getter call
      // passes 3.
      TrackedSet trackedSet = ModifiedCollectionIteratorUsageRuleEnforcer.getCollectionsTrackedSet( state );
      trackedSet.addValue( _ERROR_MESSAGE_INDEX,
                           Integer.valueOf( errorMessageIndex ) );
      return trackedSet;
    }
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    // The modification detector is the starting violation detector; usage is only checked once it
    // has activated an IteratorUsageDetector.
    return new CollectionModificationDetector( state );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new IterationPresentationProvider( violation );
  }

  @Override
  protected String[] getTrackedSetsKeys() {
    // The order of these keys must stay in line with _ITERATORS_INDEX and _COLLECTIONS_INDEX,
    // because the static getters read the list by position.
    String[] trackedSets = {"Tracked variables", "Tracked collections"};
    return trackedSets;
  }

  protected static TrackedSet getCollectionsTrackedSet( RuleState ruleState ) {
    return ruleState.getTrackedSetsArrayList().get( _COLLECTIONS_INDEX );
  }

  protected static TrackedSet getIteratorsTrackedSet( RuleState ruleState ) {
    return ruleState.getTrackedSetsArrayList().get( _ITERATORS_INDEX );
  }

  /**
   * Each interpreter pairs a model aspect with the name of the single affected value it reads for
   * that aspect; the names are used exactly as written here.
   */
  private static final IModelInterpreter[] _MODEL_INTERPRETERS = new IModelInterpreter[] {
    new SingleAffectedValueInterpreter( ModelAspectId.ITERATOR_GETTER_MODEL, "iteratedCollection" ),
    new SingleAffectedValueInterpreter( ModelAspectId.COLLECTION_WRAPPER_MODEL, "wrappedCollection" ),
    new SingleAffectedValueInterpreter( ModelAspectId.COLLECTION_MODIFICATION_MODEL, "modifiedCollection" ),
    new SingleAffectedValueInterpreter( ModelAspectId.ITERATOR_USAGE_MODEL, "modifiedIterator" ),
    new SingleAffectedValueInterpreter( ModelAspectId.POINTER_GETTER_MODEL, "pointereCollection" ),
    new SingleAffectedValueInterpreter( ModelAspectId.REFERENCES_GETTER_MODEL, "refrencesToElementOfCollection" ),
    new SingleAffectedValueInterpreter( ModelAspectId.PROPAGATE_PARAM_TO_RETURN, "propagateParamToReturn" )};

  /**
   * Listens for iterator getter calls on collections that are already tracked, after the
   * collection was first reached through a wrapper call.
   */
  private class CollectionTrackingIteratorCreationDetector extends CollectionTrackingDetector {

    public CollectionTrackingIteratorCreationDetector( RuleState ruleState ) {
      super( ruleState );
    }


    @Override
    public void preInitialization( IPathElement pathElement ) {
      // Only method entries can be iterator getter calls, so every other element is ignored here.
      if( pathElement instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)pathElement;
        RuleState ruleState = getState();
        Region returnValue = ExpressionValueRegionsCollector.getFirstVisitedRegion( _iteratorGetterMatcher, methodEntering, ruleState.getSimulationContext() );
        TrackedSet collectionsTrackedSet = getCollectionsTrackedSet( ruleState );
        // A null region means the call did not match the iterator getter model; a region outside
        // the collections set belongs to an untracked collection.
        if( returnValue != null && collectionsTrackedSet.contains( returnValue ) ) {
          IStateTransition activateStratetgy = new IteratorCreationRuleListenerActivation( methodEntering );
          // Forks the state into two branches: one takes DummyStateTransition.INSTANCE and the
          // other activates an IteratorCreationDetector for this call, so both outcomes are
          // simulated.
          ruleState.getStateTransitions().branch( ruleState, new IStateTransition[]{DummyStateTransition.INSTANCE,
                                                                                   activateStratetgy} );
        }
      }
    }


    @Override
    public PresentationInformation getPresentation() {
      // The "N" marker is shown only while this listener is the state's current rule listener;
      // otherwise the point contributes nothing.
      if( getState().getRuleListener().equals( this ) ) {
        return new PresentationInformation( "N", getState().getTrackedSetsArrayList() );
      }
      else {
        return PresentationInformation.EMPTY;
      }
    }
  }

  /**
   * Carries the method entry so that the IteratorCreationDetector can be built later, when the
   * branch is actually activated on a state.
   */
  private static class IteratorCreationRuleListenerActivation extends RuleListenerActivation {

    private static final long serialVersionUID = -5641359310327251941L;

    private final MethodEntering _methodEntering;

    public IteratorCreationRuleListenerActivation( MethodEntering methodEntering ) {
      _methodEntering = methodEntering;
    }


    @Override
    protected RuleListener createRuleListener( RuleState state ) {
      return new IteratorCreationDetector( state, _methodEntering ) {
        @Override
        public TrackedSet getIteratorsTrackedSet( RuleState ruleState ) {
          return ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet( ruleState );
        }
      };
    }
  }

  /**
   * Shared base that extends collection tracking through wrapper calls: a wrapper returning a
   * tracked collection makes the variable it defines tracked as well.
   */
  private abstract class CollectionTrackingDetector extends ForwardViolationDetector {

    protected CollectionTrackingDetector( RuleState ruleState ) {
      super( ruleState );
    }


    @Override
    public void postSimulation( IPathElement pathElement ) {
      // The wrapper's result is only known after the call has been simulated, which is why this
      // runs in postSimulation on MethodExit.
      if( pathElement instanceof MethodExit ) {
        MethodExit returnedPathElement = (MethodExit)pathElement;
        RuleState ruleState = getState();
        Region returnValue = ExpressionValueRegionsCollector.getFirstVisitedRegion( _collectionWrapperMatcher, returnedPathElement, ruleState.getSimulationContext() );
        TrackedSet collectionTrackedSets = ModifiedCollectionIteratorUsageRuleEnforcer.getCollectionsTrackedSet( ruleState );
        if( returnValue != null && collectionTrackedSets.contains( returnValue ) ) {
          // A call whose result is discarded defines no variable, so there is nothing new to
          // track.
          ILValue lvalue = returnedPathElement.getDefinedVariable();
          if( lvalue != null ) {
            // The region is read without listening so that this lookup does not itself count as a
            // simulated access.
            Region collectionTarget = USimulationState.getRegionNoListening( ruleState.getSimulationContext(), lvalue );
            getCollectionsTrackedSet( ruleState ).add( collectionTarget );
          }
        }
      }
    }

    @Override
    public boolean shouldProcessFurther() {
      // Tracking stops on a cancelling instruction or once no collection is tracked, because
      // nothing further can match on that path.
      return !isCancelingInstruction() && !ModifiedCollectionIteratorUsageRuleEnforcer.getCollectionsTrackedSet( getState() ).isEmpty();
    }
  }

  /**
   * Waits for a modifying call on a tracked collection and then hands the state over to an
   * IteratorUsageDetector.
   */
  public class CollectionModificationDetector extends CollectionTrackingDetector {

    public CollectionModificationDetector( RuleState ruleState ) {
      super( ruleState );
    }


    @Override
    public boolean preSimulation( IPathElement instruction ) {
      if( instruction instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)instruction;
        Region modifiedCollection = ExpressionValueRegionsCollector.getFirstVisitedRegion( _collectionModificationMatcher, methodEntering, getState().getSimulationContext() );
        boolean activated = tryToActivateIteratorUsageDetector( methodEntering, modifiedCollection );
        if( activated ) {
          // Returning true here skips super.preSimulation for this instruction once the usage
          // detector has been activated.
          return true;
        }
      }
      return super.preSimulation( instruction );
    }

    /**
     * Returns true only when the modifying call targets a tracked collection; in that case it
     * calls the subclass hook, selects an error message and activates the usage detector on the
     * state.
     */
    protected boolean tryToActivateIteratorUsageDetector( MethodEntering methodEntering, Region modifiedCollection ) {
      TrackedSet trackedSet = ModifiedCollectionIteratorUsageRuleEnforcer.getCollectionsTrackedSet( getState() );
      if( modifiedCollection != null && trackedSet.contains( modifiedCollection ) ) {
        updateIteratorTrackedSet( methodEntering );
        int errorMessageIndex = 0;
        if( trackedSet.containsKey( _ERROR_MESSAGE_INDEX ) ) {
          errorMessageIndex = (Integer)trackedSet.getValue( _ERROR_MESSAGE_INDEX );
        }
        String[] aErrorMessages = ModifiedCollectionIteratorUsageRuleEnforcer.this.getDescriptor().getErrorMessagePatterns();
        // An out-of-range index falls back to the first pattern; for example, index 3 with two
        // patterns uses pattern 0. A missing index also means 0.
        if( errorMessageIndex >= aErrorMessages.length ) errorMessageIndex = 0;
        getState().activate( getIteratorUsageDetector( aErrorMessages[errorMessageIndex] ) );
        return true;
      }
      return false;
    }

    /**
     * Empty hook: subclasses can add iterators to the tracked set at the moment of modification.
     */
    protected void updateIteratorTrackedSet( MethodEntering methodEntering ) {}

    protected RuleListener getIteratorUsageDetector( String errorMessage ) {
      return new IteratorUsageDetector( getState(), errorMessage );
    }

    @Override
    public boolean shouldProcessFurther() {
      // Modification only matters while there is also at least one iterator to report, so an empty
      // iterators set ends processing as well.
      return super.shouldProcessFurther() && !ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet( getState() ).isEmpty();
    }

    @Override
    public PresentationInformation getPresentation() {
      // While this detector is active the point shows "N"; otherwise it shows "!" with the
      // descriptor's additional important point message as an info annotation.
      if( getState().isActive( this ) ) {
        return new PresentationInformation( "N", getState().getTrackedSetsArrayList() );
      }
      else {
        return new PresentationInformation( "!", getState().getTrackedSetsArrayList(), new PathElementAnnotation( _descriptor.getDefaultRuleAdditionalImportantPointMessage(),
                                                                                                                  "info" ) );
      }
    }
  }

  /**
   * Active after a tracked collection has been modified; any modelled usage call on a tracked
   * iterator is reported with the message chosen at activation.
   */
  public class IteratorUsageDetector extends ForwardViolationDetector {

    private final String _errorMessage;

    protected IteratorUsageDetector( RuleState ruleState, String errorMessage ) {
      super( ruleState );
      _errorMessage = errorMessage;
    }

    @Override
    public boolean preSimulation( IPathElement instruction ) {
      // Once a violation has been raised for this instruction, the default preSimulation of the
      // base detector is skipped.
      boolean usageFound = matchIteratorUsagesFromXml( instruction );
      if( usageFound ) {
        return true;
      }
      return super.preSimulation( instruction );
    }

    protected boolean matchIteratorUsagesFromXml( IPathElement pathElement ) {
      if( pathElement instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)pathElement;
        RuleState ruleState = getState();
        Region region = ExpressionValueRegionsCollector.getFirstVisitedRegion( _iteratorUsageMatcher, methodEntering, ruleState.getSimulationContext() );
        // Resolves the matched region against the iterators set, either directly or through one
        // reference step; null when the call is not a usage of a tracked iterator.
        region = getViolationRegion( region, ruleState );
        if( region != null ) {
          violate( region, ModifiedCollectionIteratorUsageRuleEnforcer.this, getViolationMessage() );
          return true;
        }
      }
      return false;
    }

    protected String getViolationMessage() {
      return _errorMessage;
    }

    @Override
    public PresentationInformation getPresentation() {
      // "P" marks a point that produced a violation and "N" marks any other point.
      String pointDescription = hasViolation() ? "P" : "N";
      return new PresentationInformation( pointDescription, getState().getTrackedSetsArrayList() );
    }

  }

  /**
   * Returns the tracked iterator region for a usage, or null. The region is first checked as
   * given, then its reference target in the current simulation state, so a variable that refers to
   * a tracked iterator also counts.
   */
  protected static Region getViolationRegion( Region region, RuleState state ) {
    if( region == null ) return null;
    if( ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet( state ).contains( region ) ) {
      return region;
    }
    else {
      region = USimulationStateReading.getReferenceTarget( state.getSimulationState(), region );
      if( ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet( state ).contains( region ) ) {
        return region;
      }
    }
    return null;
  }

  @Override
  public boolean usesSlices() {
    // The rule reports that it works on slices.
    return true;
  }

}
