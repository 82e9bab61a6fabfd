/*
 * Checks along each flow path that a lock release or condition wait names a lock region acquired
 * earlier on that path, and reports the call when it does not. The enforcer builds acquire,
 * release and wait matchers from the mutex models. The detector keeps held regions in the rule
 * state's tracked sets: it adds them on entering an acquire, and removes them (release) or only
 * looks them up (wait) on entering those calls. For each element, preSimulation first rolls back
 * an acquire the lock simulator judges failed, then flushes any pending message, then handles the
 * call. postSimulation records lock constraints on leaving an acquire, and the next rollback check
 * reads them through the state's extension.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgFlags;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.ILockSimulatorRuleStateExtension;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.LockSimulator;
import com.ellelia.xtest.flowanalysis.rules.LockSimulatorRuleStateExtension;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The class implements rules enforcement for reverse lock rules.
 */
public class ReverseLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Recognises methods whose entry adds the affected regions to a tracked set; leaving such a
   * method also triggers LockSimulator.setConstraints.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher;
  /**
   * Consulted only when the release matcher has no descriptor for the method; a match then
   * requires the region to be held but leaves it held.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _waitCondLockMatcher;
  /**
   * Nesting depth of ReverseLockRuleState.deepClone, kept on the enforcer so every state it
   * creates shares it; only a call at level 1 clones the extension.
   */
  int _deepClonelevel = 0;

  /**
   * Destructors declared by this type are the only destructors in which a violation may still be
   * reported at call depth 2.
   */
  private static final String _LOCK_GUARD = "std::lock_guard";
  /**
   * When a pending message is rewritten on leaving a method declared by this type, the object the
   * first argument points to is shown instead of the call's target object.
   */
  private static final String _CONDITION_VARIABLE
    = "std::condition_variable";

  /**
   * Constructor.
   * @param multiThreadingParams parameters
   * @param parameters parameters map
   * @param descriptor rule descriptor
   */
  public ReverseLockRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
      ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );

    // All three matchers come from one builder over the mutex XML models, so acquire, release and
    // wait are recognised from the same model set.
    IModelersBuilder<ModelMethodDescriptor> builder
      = multiThreadingParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );

    _lockAcquireMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _lockReleaseMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
    _waitCondLockMatcher = builder.getModeler( ModelAspectId.WAIT_COND_LOCK_MODEL );
  }

  /**
   * The method returns class implementing function of violation detecting for the rule.
   * @param state analyzer state
   * @return violation detector
   */
  @Override
  protected ViolationDetector createViolationDetector( final SimulationBasedRuleEnforcer.RuleState state ) {
    return new ReverseLockViolationDetector( state );
  }

  /**
   * Creates new rule state.
   * @param startingPath starting path
   * @param fact factory
   * @return rule state
   */
  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
      SimulationBasedRuleEnforcer.ITrackedSetFactory fact ) {
    // The state must be a ReverseLockRuleState, because the detector casts getState() to it to
    // reach the extension and the pending message.
    return new ReverseLockRuleState( startingPath, fact );
  }

  /**
   *  Extension of violation detector specific for revlock rule.
   */
  private class ReverseLockViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected ReverseLockViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {

      super( ruleState );
    }

    /**
     * Undoes the previous acquire when the lock simulator decides, from the extension and the
     * current path, that it did not succeed. The extension forgets its last path and the last
     * tracked set in the list is emptied, so its regions no longer count as held. Assumes the list
     * holds at least one set.
     */
    private void handlePossibleUnsuccessfulLock() {

      final ReverseLockRuleState state = (ReverseLockRuleState)getState();
      if( new LockSimulator().wasLastLockUnsuccessful( state._extension, getPath(), getPathBuildingEnvironment() ) ) {
        // we must roll back our last transition
        state._extension.setLastPath( null );

        (state.getTrackedSetsArrayList().
            get( state.getTrackedSetsArrayList().size() - 1 ) ).clear();
      }
    }

    /**
     * Decides whether a missing lock may be reported at the current element, judged by the method
     * that contains it and the depth of the simulated call stack.
     */
    private boolean isItGoodPlaceToViolate() {
      final IModelMethod method = getPath().getLastPathElement().getCfgElement().getCfg().getMethod();
      // Inside a method that is itself a release, nothing is reported.
      if( _lockReleaseMatcher.match( method ) ) {
        return false;
      } else {
        final int callStackSize = getPath().getSimulationState().getEnvironment().getCallsStackVariables().size();
        // Depth 1 is the analysed method itself and always allows a report. Depth 2 allows one
        // only in a CodeModel CFG that is not a destructor of a class other than std::lock_guard.
        // Deeper calls never do, so an unmatched unlock three calls down is silently ignored.
        if( callStackSize == 1 ) {
          return true;
        } else if( callStackSize == 2 ) {
          // separate condition for CodeModel
          if( !UCfgFlags.isCodeModel( getPath().getLastPathElement().getCfgElement().getCfg() ) ) {
            return false;
          } else {
            if( isCodeModelMethodWithImpossibleRevlockViolation( method ) ) {
              return false;
            } else {
              return true;
            }
          }
        } else {
          return false;
        }
      }
    }

    /**
     * True for destructors, except those whose declaring type's fully qualified name is
     * std::lock_guard.
     */
    private boolean isCodeModelMethodWithImpossibleRevlockViolation( IModelMethod method ) {
      /*
       * No revlock violation is reported inside destructors other than the one of std::lock_guard
       */
      return UFlags.isDestructor( method.getFlags() ) && !_LOCK_GUARD.equals(
          UModelType.getFullyQualifiedName( method.getDeclaringType() ) );
    }

    /**
     * Rewrites the pending message with the second error pattern so it names the object of the
     * call being left. With no target object, the message stays as it was.
     */
    private void setMessageForCodeModelViolation( MethodExit methodExit ) {
      final IMethodCall call = methodExit.getMethodCall();
      final ITyped targetObject = call.getTargetObject();
      final ReverseLockRuleState state = (ReverseLockRuleState)getState();
      /*
       * We need to check exit of that method which is from condition_variable
       */
      if( targetObject != null ) {
        if( _CONDITION_VARIABLE.equals( UModelType.getFullyQualifiedName(
            call.getTargetMethod().getDeclaringType() ) ) ) {
          // The first parameter is cast to ILValue, so a condition_variable call reaching this
          // line is expected to have at least one argument of that kind.
          final ILValue paramOne = (ILValue)call.getDescriptor().getParameters()[0];
          state._sMessage = UFormat.format(
              getDescriptor().getErrorMessagePatterns()[1],
              UExpressionDumper.getPresentationForExpression(
                  getPath(), paramOne.getPointerDeref() ) );
        } else {
          state._sMessage = UFormat.format(
              getDescriptor().getErrorMessagePatterns()[1],
              UExpressionDumper.getPresentationForExpression( getPath(), targetObject ) );
        }
      }
    }

    /**
     * Order matters: the rollback runs first so a failed acquire is not counted while checking
     * this element, and a pending message is reported before the new checks below can set another
     * one.
     */
    @Override
    public boolean preSimulation( IPathElement element ) {
      handlePossibleUnsuccessfulLock();

      final ReverseLockRuleState state = (ReverseLockRuleState)getState();

      // A message deferred from modelled code is reworded at a non-CodeModel method exit, so it
      // names the object of the call being left.
      if (state._sMessage != null && element instanceof MethodExit &&
          !UCfgFlags.isCodeModel( element.getCfgElement().getCfg() ) ) {
        setMessageForCodeModelViolation( (MethodExit)element );
      }

      if (state._sMessage != null) {
        // The message is reported only at an element with a source location, and then cleared so
        // it is reported once; elements without a location keep it pending.
        if (element.getCfgElement().getSourceLocation() != null) {
          violateAndContinueFlow( state._sMessage);
          state._sMessage = null;
        }
      }

      // Only method entries can acquire, release or wait; every other element goes straight to the
      // base handling.
      if( !(element instanceof MethodEntering) ) {
        return super.preSimulation( element );
      }

      MethodEntering methodEntering = (MethodEntering)element;
      IModelMethod targetMethod = methodEntering.getTargetMethod();
      ModelMethodDescriptor methodDescriptor
        = _lockAcquireMatcher.getAssociatedObject( targetMethod );

      // Regions go into the first empty tracked set, so each acquire occupies its own set; an
      // acquire with no resolvable region adds nothing.
      if( methodDescriptor != null ) {
        List<ISimpleExpression> expressions
          = UAffectedElement.getAffectedElements( methodDescriptor, methodEntering.getMethodCall(), getState() );
        Set<Region> regions
          = UAffectedElement.getRegions( expressions, getState() );
        if( regions.size() > 0 ) {
          state.getFirstEmptyTrackedSet().addAll( regions );
        }
      }

      // When the method is not a release, the wait matcher is tried and newAcquire is set even if
      // that lookup also fails; the flag matters only when a descriptor was found.
      methodDescriptor = _lockReleaseMatcher.getAssociatedObject( targetMethod );
      boolean newAcquire = false;
      if( methodDescriptor == null ) {
        methodDescriptor = _waitCondLockMatcher.getAssociatedObject( targetMethod );
        newAcquire = true;
      }

      if( methodDescriptor != null ) {
        List<ISimpleExpression> expressions
          = UAffectedElement.getAffectedElements( methodDescriptor, methodEntering.getMethodCall(), getState() );
        // Each affected expression is checked on its own, and those without a region are skipped.
        // For example, a release naming two locks where only one is held reports only the other
        // one.
        for( ISimpleExpression expression : expressions ) {
          Region region = UAffectedElement.getRegion( expression, state );
          if( region != null) {
            boolean bViolate = true; // violate unless the region is found among tracked locks
            for( TrackedSet set : getState().getTrackedSetsArrayList() ) {
              // A release removes the region from the first set holding it, so two releases after
              // one acquire leave the second unmatched. A wait only checks membership, so the
              // region stays held.
              if( !newAcquire ) {
                if( set.remove( region ) ) {
                  bViolate = false; // All this unlock was ok!
                  break; // ...and there is no need to both error and to continue..
                }
              } else {
                if( set.contains( region ) ) {
                  bViolate = false; // the region is held, so waiting on it is ok
                  break; // ...and there is no need to both error and to continue..
                }
              }
            }

            // Even an unmatched region is not reported when isItGoodPlaceToViolate rejects the
            // current method.
            if( ! isItGoodPlaceToViolate() ) {
              bViolate = false;
            }

            if( bViolate ) {
              String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                  UExpressionDumper.getPresentationForExpression( getPath(), expression ) );
              // Without a source location, the message is kept pending, replacing any earlier
              // pending one, and is reported at the next element that has a location.
              if (element.getCfgElement().getSourceLocation() == null) {
                //Modelled variable is set within external method.
                state._sMessage = sMessage;
              } else {
                //Modelled variable is set within source code.
                violateAndContinueFlow( sMessage );
              }
            }
          }
        }
      }

      return super.preSimulation( element );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );

      // Constraints are recorded on leaving an acquire, using a path clone, and
      // handlePossibleUnsuccessfulLock reads them on the following elements through the shared
      // extension.
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        IModelMethod targetMethod = methodExit.getTargetMethod();
        ModelMethodDescriptor methodDescriptor
          = _lockAcquireMatcher.getAssociatedObject( targetMethod );

        if( methodDescriptor != null ) {
          LockSimulator.setConstraints( methodExit, methodDescriptor, ( (ReverseLockRuleState)getState() )._extension, getPath().cloneForLockExtension( this ) );
        }
      }
    }
  }

  /**
   * The class defines state for rules mentioned in class description.
   */
  private class ReverseLockRuleState extends SimulationBasedRuleEnforcer.RuleState {

    /**
     * Lock simulator data written by postSimulation and read by handlePossibleUnsuccessfulLock.
     */
    private ILockSimulatorRuleStateExtension _extension = new LockSimulatorRuleStateExtension();
    /**
     * Message waiting for an element with a source location; null when nothing is pending.
     */
    private String _sMessage = null;

    public ReverseLockRuleState( FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory fact ) {
      super( path, fact );
    }

    /**
     * Deep clones this object
     * @param clones deep copies
     * @return a deep copy of this object
     * @throws CloneNotSupportedException not supported
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      ReverseLockRuleState result = (ReverseLockRuleState)super.deepClone( clones );
      _deepClonelevel++;
      // The level rises only after super.deepClone returns. A state clone reached while the
      // extension itself is being cloned therefore sees level 2 and keeps whatever extension
      // super.deepClone gave it, which stops the recursion there.
      if( _deepClonelevel == 1 ) {
        result._extension = (ILockSimulatorRuleStateExtension)_extension.deepClone( clones );
      }
      // Restores the level so the next top-level clone starts again from zero.
      _deepClonelevel--;

      return result;
    }
  }
}
