/*
 * Checks that the calls named in the rule follow one another on the object produced by the first
 * call, using one method-call matcher per model aspect. The suspicious point matcher reacts to a
 * method exit matched by matcher 0: it records the call's target as the main variable and puts the
 * matched region into tracked set 0. The violation detector then watches method enterings, and a
 * call matched by matcher i on a region in set i-1 triggers moveTrackedRegions. If the object
 * escapes into an argument or into a captured or dynamic-typed local, every tracked set is
 * cleared. When the last tracked region is removed from the simulation state,
 * handleMainTrackedVariableScopeEnd lets the subclass decide whether to report.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.CallMethodsSequencePresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rule enforcer responsible for checking whether the methods named in the rule are called in sequence on the
 * variable returned by the first one before its scope ends. This class contains logic needed for storing sets of
 * regions on which the concrete rule operates.
 */
public abstract class CallMethodsSequenceRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Descriptor of rule.
   */
  private IRuleDescriptor _descriptor = null;
  
  /**
   * One matcher per model aspect, in constructor argument order. Index 0 finds the call that
   * starts tracking, and index i (i ≥ 1) finds the call that advances regions out of tracked set
   * i-1.
   */
  private List<IMethodCallMatcher<ModelMethodDescriptor>> _methodCallMatchers = null;
  
  /**
   * Variable to track.
   */
  private ITyped _mainVariable = null;
  
  /**
   * Creates new instance of <code>CallMethodsSequenceRuleEnforcer</code> supporting forward
   * simulation.
   *
   * @param params         rule engine parameters.
   * @param desc           rule descriptor.
   * @param modelUrls      model resources URLs.
   * @param aModelAspectIds model aspect identifiers.
   * @param asAttributes   model xml attributes names.
   */
  protected CallMethodsSequenceRuleEnforcer( ParameterizableMap params, IRuleDescriptor desc, InputStream[] modelUrls, ModelAspectId[] aModelAspectIds, String[] asAttributes ) {
    super( params );
    _descriptor = desc;
    // aModelAspectIds and asAttributes are paired by index, so asAttributes needs at least as many
    // entries as aModelAspectIds.
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[aModelAspectIds.length];
    for( int i = 0; i < aModelInterpreters.length; ++i ) {
      aModelInterpreters[i] = new SingleAffectedValueInterpreter( aModelAspectIds[i], asAttributes[i] );
    }
    // All models go into one modelers builder, and each matcher below takes the modeler registered
    // under its own aspect id.
    final IModelersBuilder<ModelMethodDescriptor> modelersBuilder = UModels.buildModel( modelUrls, aModelInterpreters );
    _methodCallMatchers = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>();
    for( int i = 0; i < aModelAspectIds.length; ++i ) {
      _methodCallMatchers.add( new MethodCallMatcher<ModelMethodDescriptor>( 
          modelersBuilder.getModeler( aModelAspectIds[i] ) ) );
    }
  }

  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  /**
   * Set from the target object of the call matched by matcher 0. It is null until the first match
   * and is overwritten by every later match.
   */
  protected ITyped getMainVariable() {
    return _mainVariable;
  }

  /**
   * New regions always enter the first set; later sets are filled only through moveTrackedRegions.
   */
  private void addTrackedRegion( SimulationBasedRuleEnforcer.RuleState state, Region r ) {
    state.getTrackedSetsArrayList().get( 0 ).add( r );
  }

  /**
   * Empties every tracked set. The detector calls it when a tracked region is reached through a
   * call argument or a captured or dynamic-typed local; subclasses may extend it.
   */
  protected void clearTrackedRegions( SimulationBasedRuleEnforcer.RuleState state ) {
    for( TrackedSet trackedSet : state.getTrackedSetsArrayList() ) {
      trackedSet.clear();
    }
  }

  @Override
  protected String[] getTrackedSetsKeys() {
    // n matchers give n-1 sets, since matcher 0 only starts tracking. For 3 matchers the keys are
    // "Tracked variables" and "Tracked variables 1", and a single matcher yields an empty array.
    String[] trackedSetKeys = new String[_methodCallMatchers.size()-1];
    for(int i=0; i<trackedSetKeys.length; i++){
      trackedSetKeys[i] = "Tracked variables";
      if( i > 0 ) trackedSetKeys[i] += " " + i;
    }
    return trackedSetKeys;
  }

  /**
   * A null region is never tracked, which lets callers pass the possibly null result of
   * getViolationRegion directly.
   */
  private static boolean isTrackedRegion( SimulationBasedRuleEnforcer.RuleState enforcerState, Region r, int trackedSetIndex ) {
    return r != null && enforcerState.getTrackedSetsArrayList().get( trackedSetIndex ).contains( r );
  }

  /**
   * Scans the sets in index order and stops at the first one holding the region.
   */
  private static boolean isTrackedRegion( SimulationBasedRuleEnforcer.RuleState state, Region r ) {
    for(int i=0; i<state.getTrackedSetsArrayList().size(); i++)
      if( isTrackedRegion( state, r, i ) )
        return true;
    return false;
  }
  
  /**
   * Sums snapshot sizes over all sets. regionRemoval uses a total of exactly one to recognise that
   * the region being removed is the only tracked one.
   */
  private static int getNumberOfTrackedRegions( SimulationBasedRuleEnforcer.RuleState state ) {
    int sum = 0;
    for( TrackedSet trackedSet : state.getTrackedSetsArrayList() ) {
      sum += trackedSet.getSnapshotSet().size();
    }
    return sum;
  }
  
  /**
   * Called when the region being removed is the only region still tracked, meaning the object
   * leaves scope without the sequence clearing or completing it.
   */
  protected abstract void handleMainTrackedVariableScopeEnd( ViolationDetector violationDetector, Region region );
  
  /**
   * Receives the index of the set holding the region whose next sequence call was just entered;
   * the implementation decides where those regions go.
   */
  protected abstract void moveTrackedRegions( SimulationBasedRuleEnforcer.RuleState state, int setNumber );

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state ) {
    return new CallMethodsSequenceSuspiciousPointMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new CallMethodsSequenceViolationDetector( state );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new CallMethodsSequencePresentationProvider( violation, getTrackedSetsKeys() );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // Only method exits can start tracking, which matches the suspicious point matcher, whose
    // preSimulation looks only at MethodExit elements.
    return element instanceof MethodExit;
  }

  private final class CallMethodsSequenceSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

    private CallMethodsSequenceSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        SimulationBasedRuleEnforcer.RuleState state = getState();
        ISimulationContext context = state.getSimulationContext();
        // Asks the first matcher for a region visited by this call. A null result means the call
        // does not open the sequence, and nothing is tracked.
        Region r = ExpressionValueRegionsCollector.getFirstVisitedRegion( _methodCallMatchers.get( 0 ), methodExit, context );
        if( r != null ) {
          IMethodCall methodCall = methodExit.getMethodCall();
          // The main variable comes from the call's target object, not from the returned region.
          _mainVariable = methodCall.getTargetObject();
          addTrackedRegion( state, r );
        }
      }
      // Always returns true, so simulation continues whether or not this element matched.
      return true;
    }
  }

  private final class CallMethodsSequenceViolationDetector extends ForwardViolationDetector {

    /**
     * Previous element seen by preSimulation, so that a MethodExit is handled only when it
     * directly follows a MethodEntering.
     */
    private IPathElement _lastElement = null;

    private CallMethodsSequenceViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
      super( state );
    }


    @Override
    public boolean preSimulation( IPathElement element ) {
      final SimulationBasedRuleEnforcer.RuleState state = getState();
      if( element instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)element;

        
        // Starts at matcher 1 because matcher 0 only opens tracking. With matchers A, B and C,
        // entering B advances set 0 and entering C advances set 1. Every matcher is tried on the
        // same call, so one call can advance several sets.
        for( int i=1; i<_methodCallMatchers.size(); i++ ) {
          Region r = ExpressionValueRegionsCollector.getFirstVisitedRegion( _methodCallMatchers.get( i ), methodEntering, state.getSimulationContext() );
          // Resolves the matched region to a tracked region, either directly or through its
          // reference target. Anything else becomes null and fails the check below.
          r = getViolationRegion( r );
          if( isTrackedRegion( state, r, i-1 ) ) {
            moveTrackedRegions( state, i-1 );
          }
        }
        
      }
      else if( element instanceof MethodExit && _lastElement instanceof MethodEntering ) {
        // Reached only when the exit directly follows the entering. The lvalue arguments are
        // collected, plus the target when it does not resolve to a tracked region, and any of them
        // reaching a tracked region clears all tracking.
        MethodExit methodExit = (MethodExit)element;
        IMethodCall methodCall = methodExit.getMethodCall();
        List<ILValue> methodValues = new ArrayList<ILValue>();
        ISimpleExpression[] aParams = methodCall.getParameters();
        for( int i = 0; i < aParams.length; ++i ) {
          if( aParams[i] instanceof ILValue ) {
            methodValues.add( (ILValue)aParams[i] );
          }
        }
        if( methodCall.getTargetObject() instanceof ILValue ) {
          ILValue targetValue = (ILValue)methodCall.getTargetObject();
          Region targetRegion = USimulationState.getRegionNoListening( state.getSimulationContext(), targetValue );
          targetRegion = getViolationRegion( targetRegion );
          // A target that resolves to a tracked region is left out, so calling a method on the
          // tracked object itself does not clear tracking.
          if( targetRegion == null ) {
            methodValues.add( targetValue );
          }
        }
        for( ILValue methodValue : methodValues ) {
          Region currentRegion = USimulationState.getRegionNoListening( state.getSimulationContext(), methodValue );
          // A fresh visited set per argument means regions reachable from two arguments are walked
          // once for each.
          clearIfRegionInTracked( currentRegion, new HashSet<Region>() );
        }
      }
      // Updated after the checks above, so the MethodExit test always sees the element that
      // preceded the current one.
      _lastElement = element;
      return super.preSimulation( element );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      // After a definition is simulated, a local flagged as captured or dynamic-typed whose region
      // resolves to a tracked one is treated as an escape and clears all tracking.
      if( element instanceof ISingleDefinition ) {
        ISingleDefinition instruction = (ISingleDefinition)element;
        ILValue instrVar = instruction.getDefinedVariable();
        if( instrVar instanceof LocalVariable ) {
          if( UFlags.isCaptured( ((LocalVariable)instrVar).getFlags() ) || UFlags.isDynamicType( ((LocalVariable)instrVar).getFlags() ) ) {
            Region trackedRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), instrVar );
            //check if tracked region exist to check if we worked with object created in this instruction
            if( trackedRegion != null ) {
              clearIfRegionInTracked( trackedRegion, new HashSet<Region>() );
            }
          }
        }
      }
    }

    @Override
    public void regionRemoval( Region region ) {
      final SimulationBasedRuleEnforcer.RuleState state = getState();
      Region r = getViolationRegion( region );
      // Only removing the single remaining tracked region reaches the subclass hook; while two or
      // more regions are tracked, nothing is reported here.
      if( isTrackedRegion(state, r) && getNumberOfTrackedRegions( state ) == 1 ) {
        handleMainTrackedVariableScopeEnd( this, r );
      }
      super.regionRemoval( region );
    }

    /**
     * Returns r when r is tracked, otherwise its reference target when that target is tracked,
     * otherwise null. For example, a local that points at a tracked object resolves to the
     * object's region.
     */
    private Region getViolationRegion( Region r ) {
      if( r == null ) {
        return null;
      }
      final SimulationBasedRuleEnforcer.RuleState state = getState();
      if( isTrackedRegion( state, r ) ) {
        return r;
      }
      else {
        Region refTarget = USimulationStateReading.getReferenceTarget( state.getSimulationState(), r );
        if( isTrackedRegion( state, refTarget ) ) {
          return refTarget;
        }
      }
      return null;
    }

    private void clearIfRegionInTracked( Region currentRegion, Set<Region> regions ) {
      // The visited set ends the recursion when subregion bindings lead back to a region already
      // examined.
      if( !regions.add( currentRegion ) ) {
        return;
      }
      final SimulationBasedRuleEnforcer.RuleState state = getState();
      Region violationRegion = getViolationRegion( currentRegion );
      // Reaching any tracked region clears every set, not only the set holding that region.
      if( violationRegion != null ) {
        CallMethodsSequenceRuleEnforcer.this.clearTrackedRegions( state );
      }
      //check if region is a target for subRegion, to check if we can iterate over its
      //orphaned subRegions
      final SimulationState simulationState = state.getSimulationState();
      // Follows the value stored in the region to the region it references. When that is a
      // compound region, its subregions' bindings are followed recursively, so a tracked object
      // held inside a field of an argument also clears tracking.
      Value targetReferenceValue = simulationState.getValue( currentRegion );
      Region subRegionTarget = simulationState.getReferenceTarget( targetReferenceValue );
      if( subRegionTarget instanceof CompoundRegion ) {
        CompoundRegion<?> containingRegion = (CompoundRegion<?>)subRegionTarget;
        for( Region subRegion : containingRegion.getSubRegions() ) {
          final Set<SubRegionBinding> subRegionBindings = simulationState.getSubRegionBindings( subRegion );
          for( SubRegionBinding subRegionBinding : subRegionBindings ) {
            Region orphanedSubRegion = subRegionBinding.getRegion();
            // Bindings whose region equals their containing region are skipped; only regions bound
            // under another container are followed.
            if( !orphanedSubRegion.equals( subRegionBinding.getContainingRegion() ) ) {
              clearIfRegionInTracked( orphanedSubRegion, regions );
            }
          }
        }
      }
    }

    @Override
    public PresentationInformation getPresentation() {
      // "P" marks a path on which this detector has a violation and "N" one without, shown
      // together with the current tracked sets.
      String sResult = hasViolation() ? "P" : "N";
      return new PresentationInformation( sResult, getState().getTrackedSetsArrayList() );
    }
  }

}
