package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Reports reads of memory that was never initialized, on all paths from the method leader. The
 * memory allocated without an initial value (variables, structures, arrays) is tracked from its
 * allocation; an assignment initializes it, the assignment of a field or element only partly. A
 * read of tracked memory is reported with the propagation of the region from its allocation.
 * Subclasses decide which reads are reported: of scalar ("atomic") or compound memory, copies of
 * compound memory, elements of arrays written at unknown indexes, memory passed to pointer to
 * const parameters.
 */
public abstract class NotInitializedUsageRuleEnforcerNew extends RegionPropagationTraverseAllRuleEnforcer {

  /**
   * How far the memory read was initialized.
   */
  public enum InitializationStatus {
    /** Nothing of the memory was initialized. */
    NOT_INITIALIZED,
    /** Some of the fields or elements of the memory were initialized. */
    PARTIALY_INITIALIZED,
    /** Elements of the array were written at unknown indexes: the element may be initialized. */
    ARRAY_ELEMENT_UNKNOWN_INIT_STATUS,
    /** The memory is initialized. */
    INITIALIZED
  }

  protected NotInitializedUsageRuleEnforcerNew( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Hooks.

  /**
   * @return <code>true</code> when reads of scalar memory are reported
   */
  protected boolean shouldReportOnAtomicType() {
    return true;
  }

  /**
   * @return <code>true</code> when reads of the fields and elements of structures and arrays are
   *         reported
   */
  protected boolean shouldReportOnNonAtomicType() {
    return true;
  }

  /**
   * @return <code>true</code> when memory passed to a pointer to const parameter is reported (the
   *         called function can only read it)
   */
  protected boolean reportOnConstParam() {
    return false;
  }

  /**
   * @return <code>true</code> when a copy of partly initialized memory is reported
   */
  protected boolean reportOnPartialNotInitCopied() {
    return false;
  }

  /**
   * @return <code>true</code> when reads of array elements that may have been written are
   *         reported
   */
  protected boolean reportOnPotentiallyNonInitArrayElement() {
    return false;
  }

  /**
   * @return <code>true</code> when a copy of a structure nothing of which was initialized is
   *         reported
   */
  protected boolean reportWhenNonInitStructureIsCopied() {
    return true;
  }

  /**
   * @return message creator of the reads through pointer to const parameters
   */
  protected IViolationMessageCreator getViolationMessageCreatorForReportingOnConstParam( String sMethodName ) {
    return DEFAULT_MSG_CREATOR;
  }

  /**
   * @return the message creator of a read with the status (a copy or not)
   */
  protected IViolationMessageCreator changeMsgCreatorIfNecessary( InitializationStatus status, boolean bIsCopied,
                                                                  IViolationMessageCreator currentMsgCreator ) {
    return currentMsgCreator;
  }

  @Override
  protected String[] getTrackedVariableMessages() {
    return getDescriptor().getTrackedVariablesMessages().values().toArray( new String[0] );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new NotInitializedUsageRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected RegionPropagationTraverseAllVD createViolationDetector( RuleState state ) {
    return new NotInitializedUsageDetector( state );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // State.

  /**
   * Rule state: the parts of the tracked memory that were initialized, and the arrays written at
   * unknown indexes.
   */
  protected class NotInitializedUsageRuleState extends RuleState {

    private Set<Region> _initializedParts = new HashSet<Region>();
    private Set<Region> _unknownIndexWrittenArrays = new HashSet<Region>();

    public NotInitializedUsageRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      NotInitializedUsageRuleState clone = (NotInitializedUsageRuleState)super.deepClone( clones );
      clone._initializedParts = cloneRegions( clones, _initializedParts );
      clone._unknownIndexWrittenArrays = cloneRegions( clones, _unknownIndexWrittenArrays );
      return clone;
    }

    @SuppressWarnings( "rawtypes" )
    private Set<Region> cloneRegions( IdentityHashMap clones, Set<Region> regions ) {
      Set<Region> result = new HashSet<Region>();
      for( Region region : regions ) {
        Object clone = clones.get( region );
        result.add( clone instanceof Region ? (Region)clone : region );
      }
      return result;
    }
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Detector.

  /**
   * Tracks the memory allocated without initial value, and reports its reads.
   */
  protected class NotInitializedUsageDetector extends RegionPropagationTraverseAllVD {

    public NotInitializedUsageDetector( RuleState state ) {
      super( state );
    }

    private NotInitializedUsageRuleState getRuleState() {
      return (NotInitializedUsageRuleState)getState();
    }

    @Override
    public void scalarAllocation( ScalarRegion region, IValueProvider valueProvider ) {
      trackIfNotInitialized( region, valueProvider );
    }

    @Override
    public void structureAllocation( StructureRegion region, IValueProvider valueProvider ) {
      trackIfNotInitialized( region, valueProvider );
    }

    @Override
    public void arrayAllocation( ArrayRegion region, IValueProvider valueProvider ) {
      trackIfNotInitialized( region, valueProvider );
    }

    private void trackIfNotInitialized( Region region, IValueProvider valueProvider ) {
      if( USimulationState.isUnknown( valueProvider ) && getState().getFirstContainsTrackedSet( region ) == null ) {
        track( region );
      }
    }

    /**
     * An assignment initializes the region: fully when it is tracked itself, partly when it is a
     * field or element of tracked memory.
     */
    @Override
    public void regionAssignment( Region region, Value previousValue, RegionAssignmentInfo assignmentInfo ) {
      super.regionAssignment( region, previousValue, assignmentInfo );
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
      if( trackedSet == null ) {
        return;
      }
      if( trackedSet.getContainer().contains( region ) ) {
        trackedSet.remove( region );
        return;
      }
      getRuleState()._initializedParts.add( region );
      SubRegionBinding binding = getState().getSimulationState().getSubRegionBinding( region );
      if( binding instanceof ArrayElementBinding && ((ArrayElementBinding)binding).getIndex() instanceof UnknownValue ) {
        getRuleState()._unknownIndexWrittenArrays.add( ((ArrayElementBinding)binding).getContainingArrayRegion() );
      }
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodEntering ) {
        checkConstParameters( (MethodEntering)element );
      } else {
        checkReads( element );
      }
      return super.preSimulation( element );
    }

    private void checkReads( IPathElement element ) {
      ISimpleExpression copiedValue = element instanceof ISimpleAssignment
                                      && ((ISimpleAssignment)element).getDefiningExpression() instanceof ISimpleExpression
        ? (ISimpleExpression)((ISimpleAssignment)element).getDefiningExpression() : null;
      for( ISimpleExpression accessed : element.getCfgElement().getAccessedValues() ) {
        if( accessed instanceof ILValue ) {
          checkRead( (ILValue)accessed, accessed.equals( copiedValue ), DEFAULT_MSG_CREATOR );
        }
      }
    }

    private void checkConstParameters( MethodEntering methodEntering ) {
      if( !reportOnConstParam() ) {
        return;
      }
      IMethodCall methodCall = methodEntering.getMethodCall();
      ISimpleExpression[] aParameters = methodCall.getParameters();
      for( int i = 0; i < aParameters.length; i++ ) {
        IModelGeneralType type = UControlFlowElement.getFormalParameterType( methodCall, i );
        if( !( aParameters[i] instanceof ILValue ) || type == null || !UModelGeneralType.isPointerToConstant( type ) ) {
          continue;
        }
        Region reference = USimulationState.getRegionNoListening( getSimulationContext(), (ILValue)aParameters[i] );
        Region target = reference == null ? null
          : USimulationStateReading.getReferenceTarget( getState().getSimulationState(), reference );
        if( target != null ) {
          report( target, UExpressionDumper.getPresentationForExpression( getPath(), aParameters[i] ), false,
                  getViolationMessageCreatorForReportingOnConstParam( methodEntering.getTargetMethod().getName() ) );
        }
      }
    }

    private void checkRead( ILValue lvalue, boolean bIsCopied, IViolationMessageCreator messageCreator ) {
      Region region = USimulationState.getRegionNoListening( getSimulationContext(), lvalue );
      if( region != null ) {
        report( region, UExpressionDumper.getPresentationForExpression( getPath(), lvalue ),
                bIsCopied && region instanceof CompoundRegion, messageCreator );
      }
    }

    private void report( Region region, String sExprName, boolean bIsCopied, IViolationMessageCreator messageCreator ) {
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
      if( trackedSet == null ) {
        return;
      }
      InitializationStatus status = getStatus( region, trackedSet );
      if( !shouldReport( status, bIsCopied, trackedSet ) ) {
        return;
      }
      violateAndRunRegionPropagationSimulation( sExprName, changeMsgCreatorIfNecessary( status, bIsCopied, messageCreator ),
                                                region, trackedSet, null );
    }

    private InitializationStatus getStatus( Region region, TrackedSet trackedSet ) {
      NotInitializedUsageRuleState state = getRuleState();
      if( trackedSet.getContainer().contains( region ) ) {
        for( Region part : state._initializedParts ) {
          if( isContainedIn( part, region ) ) {
            return InitializationStatus.PARTIALY_INITIALIZED;
          }
        }
        return InitializationStatus.NOT_INITIALIZED;
      }
      Region current = region;
      Set<Region> visited = new HashSet<Region>();
      while( current != null && visited.add( current ) ) {
        if( state._initializedParts.contains( current ) ) {
          return InitializationStatus.INITIALIZED;
        }
        SubRegionBinding binding = state.getSimulationState().getSubRegionBinding( current );
        if( binding == null ) {
          break;
        }
        if( binding instanceof ArrayElementBinding
            && state._unknownIndexWrittenArrays.contains( ((ArrayElementBinding)binding).getContainingArrayRegion() ) ) {
          return InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS;
        }
        current = binding.getContainingRegion();
      }
      for( Region part : state._initializedParts ) {
        if( isContainedIn( part, region ) ) {
          return InitializationStatus.PARTIALY_INITIALIZED;
        }
      }
      return InitializationStatus.NOT_INITIALIZED;
    }

    private boolean isContainedIn( Region part, Region container ) {
      Region current = part;
      Set<Region> visited = new HashSet<Region>();
      while( current != null && visited.add( current ) ) {
        SubRegionBinding binding = getState().getSimulationState().getSubRegionBinding( current );
        current = binding == null ? null : binding.getContainingRegion();
        if( container.equals( current ) ) {
          return true;
        }
      }
      return false;
    }

    private boolean shouldReport( InitializationStatus status, boolean bIsCopied, TrackedSet trackedSet ) {
      switch( status ) {
        case INITIALIZED:
          return false;
        case ARRAY_ELEMENT_UNKNOWN_INIT_STATUS:
          return reportOnPotentiallyNonInitArrayElement();
        case PARTIALY_INITIALIZED:
          return bIsCopied && reportOnPartialNotInitCopied();
        default:
          break;
      }
      if( bIsCopied ) {
        return reportWhenNonInitStructureIsCopied();
      }
      boolean bAtomic = true;
      for( Region tracked : trackedSet.getContainer() ) {
        bAtomic &= !( tracked instanceof CompoundRegion );
      }
      return bAtomic ? shouldReportOnAtomicType() : shouldReportOnNonAtomicType();
    }
  }
}
