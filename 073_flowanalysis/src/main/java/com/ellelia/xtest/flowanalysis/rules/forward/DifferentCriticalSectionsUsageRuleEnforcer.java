/*
 * Reports a value whose region is touched inside one critical section and then again inside a
 * later, separate critical section on the same flow path. A detector runs on every path element
 * before and after simulation, feeding lock releases and value uses into a per-path rule state.
 * That state keeps three tracked sets: regions used in the open section, regions from closed
 * sections, and regions excluded from checking. On a bad reuse, a transition builds a violation
 * that precomputes one presentation per path element, and the presentation provider only reads
 * those back. Values already reported are kept in an enforcer-wide set until enforcement finishes.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugs a detector, a rule state and a presentation provider into the shared lock-rule machinery,
 * and owns the set of values already reported.
 */
public class DifferentCriticalSectionsUsageRuleEnforcer extends CommonLockRuleEnforcer {

  public DifferentCriticalSectionsUsageRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                                     ParameterizableMap parameters,
                                                     IRuleDescriptor descriptor ) {
    super( multiThreadingParams, parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState ) {
    return new DifferentCriticalSectionsViolationDetector( ruleState );
  }

  /**
   * Names the three tracked sets the base class creates for each rule state; the state class reads
   * them back by list position.
   */
  @Override
  protected String[] getTrackedSetsKeys() {
    return new String[] { "lockedRegions", "objectsUsedInCurrentCriticalSection", "excludedObjects" };
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new CriticalSectionRuleState( startingPath, trackedSetFactory );
  }

  /**
   * Clears the reported values after each enforcement run, so the next run can report the same
   * lvalue again.
   */
  @Override
  public void finalizeEnforce() {
    super.finalizeEnforce();
    _violatedVariables.clear();
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new CriticalSectionViolationPresentationProvider( violation );
  }

  /**
   * Hook for subclasses that skips the violation check for some values; here no value is skipped.
   */
  protected boolean isExcludedLockStrategy( ILValue value ) {
    return false;
  }

  /**
   * Reads presentations prepared when the violation was built, indexed by element number, and
   * fills the rule's message patterns with the violated variable's text.
   */
  private class CriticalSectionViolationPresentationProvider extends AbstractPresentationProvider {

    private final CriticalViolation _violation;

    protected CriticalSectionViolationPresentationProvider( IViolation violation ) {
      super( violation.getPath() );
      _violation = (CriticalViolation)violation;
    }

    public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
      return _violation._elementPresentations.get( pathElement.getElementNumber() );
    }

    public String getPointMessage( IViolation violation ) {
      return UFormat.format( getDescriptor().getDefaultPointMessage(), _violation._sVariable );
    }

    public String getCauseMessage( IViolation violation ) {
      return UFormat.format( getDescriptor().getDefaultCauseMessage(), _violation._sVariable );
    }

    /**
     * Nothing is computed here because the violation's constructor already built every element
     * presentation.
     */
    @Override
    protected void calculatePresentations0() throws PresentationException {
      // Do nothing. Presentation was calculated before.
    }

  }

  /**
   * Checks each element twice, once before and once after simulation; duplicate reports are
   * avoided by the reported-values set and by not re-adding regions already in the current
   * section.
   */
  private class DifferentCriticalSectionsViolationDetector extends CommonLockRuleViolationDetector {

    protected DifferentCriticalSectionsViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      boolean bResult = super.preSimulation( element );

      CriticalSectionRuleState ruleState = (CriticalSectionRuleState)getState();
      checkPathElement( element, ruleState );
      return bResult;
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      CriticalSectionRuleState ruleState = (CriticalSectionRuleState)getState();
      checkPathElement( element, ruleState );
    }

    /**
     * A failed lock attempt while no other lock is held means no critical section is open, so uses
     * recorded for it are dropped.
     */
    @Override
    protected void unsuccessfullLockFound() {
      super.unsuccessfullLockFound();
      CriticalSectionRuleState state = (CriticalSectionRuleState)getState();
      if( state.getActualLocks().isEmpty() ) {
        state.objectsUsedInCurrentCriticalSection().clear();
      }
    }

    /**
     * Handles, in order, lock elements (ignored), unlock elements (release the unlocked regions),
     * and any other element (check its lvalues), but only for elements at the starting method's
     * own call level.
     */
    private void checkPathElement( IPathElement element, CriticalSectionRuleState ruleState ) {
      // The call-stack depth is the nesting level; when the top of the stack is this element, the
      // element is the call itself and belongs to the caller, so one level is subtracted.
      int level = getPath().getForwardContext().getCallStack().size();
      if( level > 0 && getPath().getForwardContext().getCallStack().peekElement().equals( element ) ) {
        level--;
      }
      // Elements that take a lock add no use of their own; the base class records the lock.
      if( getLockedObjects( element, getPath(), getState() ).size() > 0 ) {
        return;
      }
      List<ISimpleExpression> unlockedObjects = getUnlockedObjects(
        element,
        getPath(),
        getState() );
      // Every unlocked expression that is an lvalue with a known region is released, and the
      // element is not checked for uses.
      if( unlockedObjects.size() > 0 ) {
        for( ISimpleExpression expression : unlockedObjects ) {
          if( !(expression instanceof ILValue) ) {
            continue;
          }
          Region region = USimulationStateReading.getRegion(
            getPath().getSimulationState(),
            (ILValue)expression );
          if( region == null ) {
            continue;
          }
          ruleState.releasedLock( region );
        }
        return;
      }
      // Uses inside called methods are not checked; only locks and unlocks there affect the state.
      if( level > 0 ) {
        return;
      }
      // Visits every lvalue of the element and works out which region, if any, counts as used.
      LValueTraverser.DEFAULT_INSTANCE.traverse( element, new ILValueVisitor() {

        public void visit( ILValue value ) {
          // Compiler temporaries are never reported.
          if( value instanceof TemporaryVariable ) {
            return;
          }
          Region usedRegion = null;
          // A field counts as used only when it is reached through this; otherwise the field's
          // owner is visited instead and the field itself yields no region.
          if( value instanceof FieldAccess ) {
            usedRegion = checkField( (FieldAccess)value );
          }
          // Dereferences are judged by the pointer being dereferenced.
          if( value instanceof PointerDeref ) {
            value = ((PointerDeref)value).getPointer();
          }
          // Globals and by-reference or pointer parameters are used through their own region.
          if( value instanceof GlobalVariable
              || (value instanceof Parameter && (value.getType().isByRef() || value.getType().isPointer())) ) {
            usedRegion = USimulationStateReading.getRegion( getSimulationContext().getSimulationState(), value );
          } else if( value instanceof Parameter && !value.getType().isPrimitive() ) {
            if( element instanceof ISimpleAssignment
                && ((ISimpleAssignment)element).getDefinedVariable().equals( value ) ) {
              Region region = USimulationStateReading.getRegion(
                getSimulationContext().getSimulationState(),
                value );
              ((CriticalSectionRuleState)getState()).markObjectAsExcluded( region );
              region = getReferenceTargetIfCan( value );
              if( region != null ) {
                ((CriticalSectionRuleState)getState()).markObjectAsExcluded( region );
              }
            } else {
              usedRegion = getReferenceTargetIfCan( value );
            }
          }

          // A region is reported only if it was used in an earlier closed section, this value has
          // not been reported yet, and the subclass hook does not skip it.
          if( usedRegion != null
              && !((CriticalSectionRuleState)getState()).isObjectUsedCorrectly( usedRegion )
              && !_violatedVariables.contains( value ) && !isExcludedLockStrategy( value ) ) {
            String sPresentation = UExpressionDumper.getPresentationForExpression(
              getPath(),
              value );
            // Values with no printable presentation are neither reported nor recorded, so they can
            // be checked again later.
            if( sPresentation != null && !sPresentation.isEmpty() ) {
              _violatedVariables.add( value );
              violateAndContinue( new CriticalSectionViolationTransition( getState(),
                DifferentCriticalSectionsUsageRuleEnforcer. this, value ) );
            }
          }
        }

        // Returns the field's region only when the owner, after stripping a dereference, is this;
        // otherwise it checks the owner recursively through visit and returns null.
        private Region checkField( FieldAccess value ) {
          ILValue parent = value.getParent();
          if( parent instanceof PointerDeref ) {
            parent = ((PointerDeref)parent).getPointer();
          }
          if( parent instanceof ThisReference ) {
            return USimulationStateReading.getRegion(
              getSimulationContext().getSimulationState(),
              value );
          }
          visit( parent );
          return null;
        }

      } );
    }

    /**
     * Follows a scalar region to the region it references; compound or unknown regions give null.
     */
    private Region getReferenceTargetIfCan( ILValue value ) {
      Region region = USimulationStateReading.getRegion(
        getSimulationContext().getSimulationState(),
        value );
      if( region instanceof ScalarRegion ) {
        return USimulationStateReading.getReferenceTarget(
          getSimulationContext().getSimulationState(),
          region );
      }
      return null;
    }

  }

  /**
   * Violation that walks its finished path once, at construction, and stores a presentation per
   * element in path order.
   */
  private class CriticalViolation extends Violation {

    private static final long serialVersionUID = 1;

    private List<ElementPresentation> _elementPresentations = null;
    private final String _sVariable;

    public CriticalViolation( FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                              String sVariable, Set<Integer> trackedElements ) {
      // The beginning pointer comes from the flow path, and the last argument selects the marker
      // character for the violation.
      super( path, path.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P' );
      _sVariable = sVariable;
      analyzePath( path.getFlowPath(), trackedElements );
    }

    private void analyzePath( FlowPath path, Set<Integer> trackedElements ) {
      _elementPresentations = new ArrayList<ElementPresentation>();
      // Lock names currently held while walking the path; a name is added at its lock and removed
      // at its unlock, so nesting depth is not counted.
      Set<String> locks = new HashSet<String>();
      for( IFlowPathIterator it = path.iterator(); it.hasNext(); ) {
        it.next();
        IFlowPathElementPointer pathElement = it.getPointerToLastReturned();
        _elementPresentations.add( getPresentation( pathElement, (RuleState)path.getState(), locks, trackedElements ) );
      }
    }

    /**
     * Chooses the marker for one element: "N" for elements without source location or of no
     * interest, "P" for the last element, "!" for locks, unlocks and tracked uses outside any
     * lock, and "C" for tracked uses inside a lock.
     */
    private ElementPresentation getPresentation( IFlowPathElementPointer pathElementPointer, RuleState ruleState,
                                                 Set<String> locks, Set<Integer> trackedElements ) {
      String presentation = "N";
      String comment = null;
      // Lock and unlock names update the held set before the marker is chosen, so a tracked use on
      // the element that takes a lock is treated as inside that lock.
      String lockName = getLockName( pathElementPointer, ruleState );
      if( lockName != null ) {
        locks.add( lockName );
      }
      String unlockName = getUnlockName( pathElementPointer, ruleState );
      if( unlockName != null ) {
        locks.remove( unlockName );
      }
      // Elements without a source location get a bare presentation with no comment, even if they
      // lock, unlock or use the value.
      if( pathElementPointer.getPathElement().getCfgElement().getSourceLocation() == null ) {
        return new ElementPresentation( "N", "" ); //$NON-NLS-1$
      } else if( pathElementPointer.getElementNumberFromEnd() == 0 ) {
        presentation = "P";
      } else if( lockName != null ) {
        presentation = "!";
        comment = UFormat.format( Messages.DIFFCS_Locking, lockName );
      } else if( unlockName != null ) {
        presentation = "!";
        comment = UFormat.format( Messages.DIFFCS_Unlocking, unlockName );
      } else if( trackedElements.contains( pathElementPointer.getElementNumber() ) ) {
        presentation = locks.isEmpty() ? "!" : "C";
      }
      ElementPresentation result = new ElementPresentation( presentation,
        new LinkedHashMap<String, String>(),
        true,
        pathElementPointer.getPathElement().getCfgElement() );
      if( comment != null ) {
        result.appendComment( comment );
      }
      return result;
    }

    /**
     * Uses the first locked expression the base class returns; other locked expressions on the
     * same element are not shown.
     */
    private String getLockName( IFlowPathElementPointer pathElementPointer, RuleState ruleState ) {
      Map<ISimpleExpression, String> lockedObjects = getLockedObjects(
        pathElementPointer.getPathElement(),
        pathElementPointer.getFlowPath(),
        ruleState );
      return lockedObjects.size() > 0 ? UExpressionDumper.getPresentationForExpression(
        getPath().getFlowPath(),
        lockedObjects.entrySet().iterator().next().getKey() ) : null;
    }

    /**
     * Uses the first unlocked expression only, matching how the lock name is chosen.
     */
    private String getUnlockName( IFlowPathElementPointer pathElementPointer, RuleState ruleState ) {
      List<ISimpleExpression> unlockedObjects = getUnlockedObjects(
        pathElementPointer.getPathElement(),
        pathElementPointer.getFlowPath(),
        ruleState );
      return unlockedObjects.size() > 0 ? UExpressionDumper.getPresentationForExpression( getPath().getFlowPath(),
        unlockedObjects.get( 0 ) ) : null;
    }

  }

  /**
   * Deferred action that, when applied, turns the current path and the violated value into a
   * reported violation.
   */
  private class CriticalSectionViolationTransition extends RuleListener.ViolationTransition {

    private static final long serialVersionUID = 1;
    ILValue _violatedValue;

    protected CriticalSectionViolationTransition( RuleState ruleState, IRuleEnforcer enforcer, ILValue value ) {
      super( ruleState, enforcer );
      _violatedValue = value;
    }

    @Override
    public void apply( RuleState ruleState ) {

      // The path is cloned, so the finished path keeps the state of this moment while simulation
      // continues.
      FinishedFlowPath finishedFlowPath = new FinishedFlowPath( getState().getPath().clone() );
      Set<Integer> trackedElements = new HashSet<Integer>();
      // The index counts from zero in iteration order; a path of three elements yields indexes 0,
      // 1 and 2.
      int index = -1;
      for( IFlowPathIterator iterator = finishedFlowPath.getFlowPath().iterator(); iterator.hasNext(); ) {
        IPathElement element = iterator.next();
        index++;
        if( containsUsageOfTrackedVariable( element ) ) {
          // Method exits are not marked as uses, even when they mention the value.
          if( !(element instanceof MethodExit) ) {
            trackedElements.add( index );
          }
        }
      }
      String sVariable = UExpressionDumper.getPresentationForExpression(
        finishedFlowPath.getFlowPath(),
        _violatedValue );
      // The message uses the first error pattern of the rule descriptor with the variable's
      // presentation as its argument.
      CriticalViolation violation = new CriticalViolation( finishedFlowPath,
        DifferentCriticalSectionsUsageRuleEnforcer. this, UFormat.format(
        getDescriptor().getErrorMessagePatterns()[0],
        sVariable ), sVariable, trackedElements );
      ruleState.getRuleListener().getViolationCheckResult().setViolation( violation );
    }

    /**
     * True when any lvalue of the element equals the violated value, at any depth the traverser
     * reaches.
     */
    private boolean containsUsageOfTrackedVariable( IPathElement pathElement ) {
      LValueVisitor visitor = new LValueVisitor();
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, visitor );
      return visitor.result;
    }

    /**
     * Accumulating visitor: the flag only ever goes from false to true and stays set for the rest
     * of the traversal.
     */
    private class LValueVisitor implements ILValueVisitor {

      boolean result;

      public void visit( ILValue value ) {
        if( _violatedValue.equals( value ) ) {
          result = true;
        }
      }

    }

  }

  // Rule state tracking the regions used inside and outside of critical sections
  private class CriticalSectionRuleState extends CommonLockRuleState {

    public CriticalSectionRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    /* set of tracked objects */

    /** list of objects which are excluded from the check */
    private TrackedSet excludedObjects() {
      // Accessors rely on the list positions of the tracked sets; the rest of the state only goes
      // through these three methods.
      return getTrackedSetsArrayList().get( 0 );
    }

    /** list of objects used in current critical section */
    private TrackedSet objectsUsedInCurrentCriticalSection() {
      return getTrackedSetsArrayList().get( 1 );
    }

    /** list of objects which has been locked */
    private TrackedSet lockedRegions() {
      return getTrackedSetsArrayList().get( 2 );
    }

    /**
     * Releases given region locks
     *
     * @param region
     */
    private void releasedLock( Region region ) {
      // Removes the unlocked region from the current section's uses, then, when no lock is still
      // held, moves every remaining use into the closed-section set and starts an empty section.
      checkIfWasAddedToUsedObjects( region, new ArrayList<Region>() );
      if( getActualLocks().size() == 0 ) {
        lockedRegions().addAll( objectsUsedInCurrentCriticalSection().getContainer() );
        objectsUsedInCurrentCriticalSection().clear();
      }
    }

    /**
     * Recursively removes a region, the regions referring to it, and the compound regions
     * containing either of them from the current uses; checkedRegions stops the walk from
     * revisiting a compound on cyclic structures.
     */
    private void checkIfWasAddedToUsedObjects( Region region, List<Region> checkedRegions ) {
      // Nothing is left to remove, so the scan of all regions is skipped.
      if( objectsUsedInCurrentCriticalSection().isEmpty() ) {
        return;
      }
      objectsUsedInCurrentCriticalSection().remove( region );
      Collection<Region> refferingRegions = USimulationStateReading.getReferringRegions( getSimulationState(), region );
      objectsUsedInCurrentCriticalSection().removeAll( refferingRegions );
      if( objectsUsedInCurrentCriticalSection().isEmpty() ) {
        return;
      }
      // check referring
      for( Region parentRegion : getSimulationState().getRegions() ) {
        // Skips the region itself and compounds already walked, which keeps the recursion finite.
        if( parentRegion.equals( region ) || checkedRegions.contains( parentRegion ) ) {
          continue;
        }
        if( parentRegion instanceof CompoundRegion ) {
          CompoundRegion cmpRegion = (CompoundRegion)parentRegion;
          // A copy is filtered, so the compound's own sub-region collection is not changed.
          Collection<Region> subRegions = new ArrayList<Region>( cmpRegion.getSubRegions() );
          removeParentFromSubRegionList( cmpRegion, subRegions );
          // A compound that directly holds the region, or holds something referring to it, is
          // treated as containing it and is removed in turn.
          if( subRegions.contains( region ) || !Collections.disjoint( subRegions, refferingRegions ) ) {
            checkedRegions.add( cmpRegion );
            checkIfWasAddedToUsedObjects( cmpRegion, checkedRegions );
          }
        }
      }
    }

    /**
     * Drops the sub-region stored under the "#parent" fake field, so a child compound is not taken
     * as a container of its parent; only the first such key is used.
     */
    private void removeParentFromSubRegionList( CompoundRegion cmpRegion, Collection<Region> subRegions ) {
      Set keys = cmpRegion.getSubRegionKeys();
      for( Iterator it = keys.iterator(); it.hasNext(); ) {
        Object key = it.next();
        if( key instanceof FakeModelField ) {
          FakeModelField fakeField = (FakeModelField)key;
          if( fakeField.getIdentifier().equals( "#parent" ) ) {
            Region parent = cmpRegion.getSubRegion( key );
            subRegions.remove( parent );
            break;
          }
        }
      }
    }

    /**
     * Excluded regions always pass the usage check, whatever sections they appear in.
     */
    protected void markObjectAsExcluded( Region region ) {
      excludedObjects().add( region );
    }

    /**
     * Uses are recorded only while some lock is held, and each region is added at most once.
     */
    private void addObject( Region region ) {
      if( getActualLocks().size() > 0 ) {
        if( !objectsUsedInCurrentCriticalSection().contains( region ) ) {
          objectsUsedInCurrentCriticalSection().add( region );
        }
      }
    }

    /**
     * Uses outside any lock and excluded regions always pass; inside a lock, a region fails only
     * if it was used in an earlier closed section.
     */
    protected boolean isObjectUsedCorrectly( Region region ) {
      if( getActualLocks().isEmpty() ) {
        return true;
      }
      if( excludedObjects().contains( region ) ) {
        return true;
      }
      // Worked case: lock(a); use x; unlock(a) moves x to the closed set, so lock(b); use x finds
      // x there and fails.
      boolean bResult = !lockedRegions().contains( region );
      if( bResult ) {
        addObject( region );
      }
      return bResult;
    }

  }

  /**
   * Values already reported by this enforcer; shared by every path checked until finalizeEnforce
   * clears it.
   */
  private Set<ILValue> _violatedVariables = new HashSet<ILValue>();

}
