/*
 * Reports array element accesses whose index is tainted and not proven to stay within the array's
 * bounds. After each simulated path element, the detector collects the element's array accesses
 * and keeps those whose index region is in the default tracked set. It then looks up the array
 * length where it is a known constant and asks shouldViolate whether the index's bounds in the
 * inequalities graph could go out of range. Each hit becomes a violation whose message depends on
 * which bound failed. The enforcer keeps a set of already reported accesses for the duration of
 * one suspicious point's analysis.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraphVertexValue;
import com.ellelia.xtest.flowanalysis.graph.UnknownValueVertexValue;
import com.ellelia.xtest.flowanalysis.graph.Vertex;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaintedDataArrayRuleEnforcer extends TaintedDataRuleEnforcer {

  public TaintedDataArrayRuleEnforcer( TaintedDataMatchersBundle mathcers,
                                       ParameterizableMap parameters,
                                       IRuleDescriptor descriptor ) {
    super( mathcers, parameters, descriptor );
  }

  /**
   * Keys of array and index expression pairs already reported for the current suspicious point;
   * filled only while _analysis is true and emptied when that point's analysis finishes.
   */
  private Set<Integer> _violations = new HashSet<>();
  private boolean _analysis;

  @Override
  public void notifySuspiciousPointFound( IControlFlowElement suspiciousPoint, FlowPath suspiciousPath ) {
    // Set before delegating so deduplication is active from the start of this point's analysis.
    _analysis = true;
    super.notifySuspiciousPointFound( suspiciousPoint, suspiciousPath );
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    _analysis = false;
    // Clearing here lets the same access be reported again for the next suspicious point.
    _violations.clear();
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new TaintedDataArrayVD( ruleState );
  }

  public class TaintedDataArrayVD extends SecurityViolationDetector {
    public TaintedDataArrayVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean undefinedBehaviorAllowed() {
      return true;
    }

    /**
     * Looks up the index's vertex in the inequalities DAG, treating any outgoing edge as an upper
     * limit; a value absent from the graph has none.
     */
    private boolean hasAnyUpperLimit( UnknownValue index ) {
      Vertex<InequalitiesGraphVertexValue> vertex = getPath().getSimulationState().getInequalitiesGraph().getDag().
        getVertex( new UnknownValueVertexValue( index ) );

      if( vertex == null ) {
        return false;
      }

      return vertex.outgoing().size() > 0;
    }

    /**
     * Same lookup as hasAnyUpperLimit, but any incoming edge counts as a lower limit.
     */
    private boolean hasAnyLowerLimit( UnknownValue index ) {
      Vertex<InequalitiesGraphVertexValue> vertex = getPath().getSimulationState().getInequalitiesGraph().getDag().
        getVertex( new UnknownValueVertexValue( index ) );

      if( vertex == null ) {
        return false;
      }

      return vertex.incoming().size() > 0;
    }

    /**
     * length is the array length, or -1 when unknown. Only an unknown symbolic index can violate;
     * any other index value returns NO.
     */
    private ShouldViolate shouldViolate( Region index, int length, IModelGeneralType indexType ) {
      TypeRange indexRange = new TypeRange( indexType );

      // An unsigned index type whose largest value is below the length can never reach past the
      // end; for example, an index with max 255 into a 300-element array gives NO.
      if( UModelGeneralType.isUnsigned( indexType ) && length != -1
        && indexRange.getMax().compareTo( BigInteger.valueOf( length ) ) < 0 ) {
        return ShouldViolate.NO;
      }

      PathSimulationState state = getPath().getSimulationState();
      Value indexValue = USimulationStateReading.getRegionValue( state, index );

      if( !(indexValue instanceof UnknownValue) ) {
        return ShouldViolate.NO;
      }

      UnknownValue indexUnknown = (UnknownValue)indexValue;

      // With no upper limit at all, the upper side is bad unless the type's max is below the
      // length; with an unknown length of -1, this comparison holds for any non-negative max.
      boolean badUpperBound = !hasAnyUpperLimit( indexUnknown )
        && indexRange.getMax().compareTo( BigInteger.valueOf( length ) ) >= 0;
      // Any index with no lower limit counts as possibly negative, whatever its signedness.
      boolean badLowerBound = !hasAnyLowerLimit( indexUnknown );

      if( badUpperBound && badLowerBound ) {
        return ShouldViolate.BAD_UPPER_LOWER;
      }

      if( badUpperBound ) {
        return ShouldViolate.BAD_UPPER;
      }

      if( badLowerBound ) {
        return ShouldViolate.BAD_LOWER;
      }

      // Both kinds of limit exist, so the tightest bounds decide. For length 10, a lowest upper
      // bound of 10 gives BAD_UPPER and 9 passes, and a highest lower bound of -1 gives BAD_LOWER.
      // The upper check is dropped when the length is unknown or the bound is null.
      BigInteger upperBound = state.getInequalitiesGraph().getLowestUpperBound( indexUnknown );
      BigInteger lowerBound = state.getInequalitiesGraph().getHighestLowerBound( indexUnknown );

      badUpperBound = upperBound != null && length != -1 && upperBound.longValue() >= length;
      badLowerBound = lowerBound != null && lowerBound.longValue() < 0;

      if( badUpperBound && badLowerBound ) {
        return ShouldViolate.BAD_UPPER_LOWER;
      }

      if( badUpperBound ) {
        return ShouldViolate.BAD_UPPER;
      }

      if( badLowerBound ) {
        return ShouldViolate.BAD_LOWER;
      }

      return ShouldViolate.NO;
    }

    /**
     * Picks pattern 0 when the length is unknown, whichever bound failed, then 1 for both bounds,
     * 2 for lower and 3 for upper. The pattern receives the cause message, the index text, the
     * element type with typedefs and qualifiers stripped, and the length ("-1" when unknown).
     */
    private String constructMessage( ILValue array, ISimpleExpression index, int length, ShouldViolate violate ) {
      String indexPresentation = UExpressionDumper.getPresentationForExpression( getPath(), index );
      IModelGeneralType elementType;

      // Array types supply their component type; any other type supplies its element type.
      if( array.getType().isArray() ) {
        elementType = UModelGeneralType
          .stripTypedefsVolatileConstAndAtomic( array.getType().getComponentType() );
      }
      else {
        elementType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( array.getType().getElementType() );
      }

      int messageTemplate = 0;

      if( length == -1 ) {
        messageTemplate = 0;
      }
      else if( violate == ShouldViolate.BAD_UPPER_LOWER ) {
        messageTemplate = 1;
      }
      else if( violate == ShouldViolate.BAD_LOWER ) {
        messageTemplate = 2;
      }
      else if( violate == ShouldViolate.BAD_UPPER ) {
        messageTemplate = 3;
      }

      return UFormat.format( TaintedDataArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[messageTemplate],
        new Object[] {
          getState().getCauseMessage(),
          indexPresentation,
          elementType,
          Integer.toString( length )
        } );
    }

    @Override
    public void postSimulation( IPathElement pathElement ) {
      super.postSimulation( pathElement );

      // Elements flagged as macros are not checked.
      if( UCfeFlags.testFlag( pathElement.getCfgElement(), UCfeFlags.MACROS ) ) {
        return;
      }

      SimulationBasedRuleEnforcer.RuleState state = getState();

      LValueVisitor visitor = new LValueVisitor();
      // Collects every ArrayElementAccess lvalue in the element, in the order the traverser visits
      // them; the visitor ignores other lvalues.
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, visitor );

      for( ArrayElementAccess accessElement : visitor._arrayAccesses ) {
        Region indexRegion = USimulationStateReading.getRegion( (AbstractSimulationState)state.getSimulationState(),
          (IExpression)accessElement.getIndex() );

        // Only accesses whose index region is in the default tracked set, that is, tainted, are
        // checked.
        if( !state.getDefaultTrackedSet().contains( indexRegion ) ) {
          continue;
        }

        Region arrayRegion = USimulationStateReading.getRegion( state.getSimulationState(), accessElement.getArray() );
        // The array expression may be a reference, so the length is read from its target region.
        Region array = USimulationStateReading.getReferenceTarget( state.getSimulationState(), arrayRegion );

        // A one-element array, so the anonymous transition below can read the length; it stays -1
        // unless the target is an ArrayRegion with an integer constant length.
        int[] lengthContainer = new int[] { -1 };

        if( array instanceof ArrayRegion ) {
          Value lengthInArray = ((ArrayRegion)array).getLength();

          if( lengthInArray instanceof IntegerConstant ) {
            lengthContainer[0] = ((IntegerConstant)lengthInArray).getValue().intValue();
          }
        }

        final ShouldViolate violateResult = shouldViolate( indexRegion,
          lengthContainer[0],
          accessElement.getIndex().getType() );

        if( violateResult != ShouldViolate.NO ) {
          // The key comes from the hashCodes of the array and index expressions, so distinct
          // accesses whose keys collide are reported only once per suspicious point.
          int violationHashCode = Arrays.hashCode(
            new Object[] { accessElement.getArray(), accessElement.getIndex() } );

          // Outside a suspicious point's analysis every hit is reported; during it, a key already
          // in the set suppresses the report.
          if( _analysis && !_violations.add( violationHashCode ) ) {
            // we've already reported this violation
            continue;
          }

          // The message is built only when the transition asks for it, from the access, length and
          // result captured here.
          violateAndContinue( new TDArrayViolationTransition( getState(), TaintedDataArrayRuleEnforcer.this,
            accessElement ) {

            private static final long serialVersionUID = -2674926435726520310L;

            @Override
            protected String getErrorMessage() {
              return constructMessage( accessElement.getArray(),
                accessElement.getIndex(),
                lengthContainer[0],
                violateResult );
            }
          } );
        }
      }
    }
  }

  /**
   * A violation transition whose cause region is the access's index region, resolved against the
   * rule state's simulation state when requested.
   */
  private static class TDArrayViolationTransition extends RuleListener.ViolationTransition {

    private static final long serialVersionUID = 7634451211281008151L;

    private final ArrayElementAccess _access;

    protected TDArrayViolationTransition( SimulationBasedRuleEnforcer.RuleState ruleState, IRuleEnforcer ruleEnforcer,
                                          ArrayElementAccess access ) {
      super( ruleState, ruleEnforcer );
      _access = access;
    }

    @Override
    protected Region getCauseRegion( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      return USimulationStateReading.getRegion( (AbstractSimulationState)ruleState.getSimulationState(),
        (IExpression)_access.getIndex() );
    }

  }

  private static class LValueVisitor implements ILValueVisitor {
    List<ArrayElementAccess> _arrayAccesses = new ArrayList<>();

    @Override
    public void visit( ILValue lvalue ) {
      if( lvalue instanceof ArrayElementAccess ) {
        _arrayAccesses.add( (ArrayElementAccess)lvalue );
      }
    }
  }

  /**
   * The result of shouldViolate: NO, or which side of the array bounds the index may exceed.
   */
  private enum ShouldViolate {
    NO,
    BAD_UPPER,
    BAD_LOWER,
    BAD_UPPER_LOWER
  }
}
