package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports accesses through pointers with an index whose known value leads out of the pointed
 * memory: an index other than 0 on a pointer to a single object, an index before the beginning or
 * beyond the end of the pointed array (typically after an overflowed computation of the index).
 * <p>
 * Message patterns: single pointer, index before the array, index beyond the array (with legacy
 * messages one pattern for both). Arguments: the pointer, the index value, the array length.
 */
public class IntegerOverflowArrayRuleEnforcer extends ArrayOverflowRuleEnforcer {

  /**
   * Accesses already reported for the current suspicious point, so an access reached by several
   * paths is reported once. Cleared when the point is finished.
   */
  private final Set<Pair<IControlFlowElement, ArrayElementAccess>> _reported = new HashSet<Pair<IControlFlowElement, ArrayElementAccess>>();

  public IntegerOverflowArrayRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( null, parameters, descriptor, true );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new PointerIndexDetector( state );
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _reported.clear();
  }

  /**
   * Checks the accesses with known indexes.
   */
  private final class PointerIndexDetector extends ArrayOverflowViolationDetector {

    PointerIndexDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( final IPathElement element ) {
      // Every array element access of the element is checked before it is simulated, so the index
      // values are those before the element.
      LValueTraverser.DEFAULT_INSTANCE.traverse( element, new ILValueVisitor() {
        @Override
        public void visit( ILValue lvalue ) {
          if( lvalue instanceof ArrayElementAccess ) {
            check( element, (ArrayElementAccess)lvalue );
          }
        }
      } );
      return super.preSimulation( element );
    }

    private void check( IPathElement element, ArrayElementAccess access ) {
      ITyped index = access.getIndex();
      // Only indexes whose value is a known integer constant are checked; any other index is
      // skipped silently.
      if( !( index instanceof ISimpleExpression ) ) {
        return;
      }
      Value indexValue = USimulationState.getValue( getSimulationContext(), (ISimpleExpression)index );
      if( !( indexValue instanceof IntegerConstant ) ) {
        return;
      }
      BigInteger iIndex = ((IntegerConstant)indexValue).getValue();
      ILValue pointer = access.getArray();
      Region reference = USimulationState.getRegionNoListening( getSimulationContext(), pointer );
      Region target = reference == null ? null : USimulationStateReading.getReferenceTarget( getState().getSimulationState(), reference );
      int iPattern;
      String sLength = ""; //$NON-NLS-1$
      // A known target that is not an array is a single object, where only index 0 is allowed. An
      // unknown target falls through to the array check.
      if( target != null && !( target instanceof ArrayRegion ) ) {
        if( iIndex.signum() == 0 ) {
          return;
        }
        iPattern = 0;
      } else {
        Interval arrayInterval = getArrayInterval( pointer, true ).getFirst();
        // Both bounds must be constants, otherwise nothing is reported.
        if( !arrayInterval.isFullyDetermined() ) {
          return;
        }
        BigInteger low = ((IntegerConstant)arrayInterval._lowIndex).getValue();
        BigInteger high = ((IntegerConstant)arrayInterval._highIndex).getValue();
        // The bounds are inclusive: low 0 and high 9 give a length of 10.
        sLength = high.subtract( low ).add( BigInteger.ONE ).toString();
        boolean bLegacy = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getDescriptor().getRuleDescription().getRuleId() );
        if( iIndex.compareTo( low ) < 0 ) {
          iPattern = 1;
        } else if( iIndex.compareTo( high ) > 0 ) {
          // With legacy messages, indexes before and beyond the array share pattern 1.
          iPattern = bLegacy ? 1 : 2;
        } else {
          return;
        }
      }
      // Checked only after an out-of-bounds index is found, so in-bounds accesses never enter the
      // set.
      if( !_reported.add( new Pair<IControlFlowElement, ArrayElementAccess>( element.getCfgElement(), access ) ) ) {
        return;
      }
      String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[iPattern],
                                        _expressionDumper.getPresentationForExpression( getPath(), pointer ), iIndex.toString(),
                                        sLength );
      violateAndContinueFlow( sMessage, (ISimpleExpression)index, 0, null );
    }
  }
}
