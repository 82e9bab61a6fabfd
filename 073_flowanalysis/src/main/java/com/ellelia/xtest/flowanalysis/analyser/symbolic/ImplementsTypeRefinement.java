/*
 * Records that a refineable type implements a given model type and uses that to settle instanceof
 * facts. A failed assignability check stops refinement by throwing TypeConflictException.
 * updateFact turns an instanceof fact into a constant or a non-null condition when the implemented
 * type decides the outcome. performTypeRefinement writes the implements relation into the
 * inherited _type.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Bridge object between region and type as is used in hiding information for interface types.
 */
public class ImplementsTypeRefinement extends TypeRefinement {

  /**
   * Constructor.
   * @param implementingType implementing type.
   * @param implementedType implemented type.
   */
  public ImplementsTypeRefinement( RefineableGeneralType implementingType,
      IModelGeneralType implementedType ) {
    super( implementingType, implementedType );
  }

  @Override
  protected void notifyIsAssignableTo( RefineableType.CheckResult isAssignableToFlag ) {
    // Any failed check counts as a conflict rather than being skipped, and the exception carries
    // both the check result and the implemented type.
    if( !isAssignableToFlag.isAssignableTo() ) {
      throw new TypeConflictException( isAssignableToFlag, _modelGeneralType );
    }
  }

  @Override
  protected boolean updateFact( InstanceofExpressionFact fact,
      Modifications modifications,
      SimulationState state ) {
    IModelGeneralType factTypeOperand = fact.getTypeOperand();
    // The fact's left-hand side must be an UnknownValue; any other value throws ClassCastException
    // here.
    UnknownValue unknownValue = (UnknownValue)fact.getLeftHandSide();

    Constant newLHSValue;
    // If the implemented type is assignable to the instanceof operand, the check can only fail for
    // null. When the state holds a value for _type, the result is therefore tied to that value
    // being != null instead of being forced to true.
    if( UModelGeneralType.isAssignableFrom( factTypeOperand, _modelGeneralType ) ) {
      UnknownValue valueOfType = (UnknownValue)state.getValueOfType( _type );
      if( valueOfType != null ) {
        BinaryExpressionFact binaryFact =
            state.createBinaryExpressionFact(
                unknownValue,
                new BinaryExpression( BinaryOperator.NOT_EQUAL, valueOfType, NullReference.INSTANCE ) );
        binaryFact.setLhsType( fact.getLhsType() );
        // Returns true without adding a ValueChange, because the new binary fact is made through
        // the state rather than through modifications.
        return true;
      }
      newLHSValue = UConstant.getLogicalConstant( fact.getLhsType(), true );
    } else if( !SubtypesProvider.getInstance().mayHaveCommonSubtypes( factTypeOperand,
        _modelGeneralType ) ) {
      newLHSValue = UConstant.getLogicalConstant( fact.getLhsType(), false );
    } else {
      // Neither case decides the outcome, so the fact is left unchanged and false reports that to
      // the caller.
      return false;
    }
    modifications.add( new ValueChange( unknownValue, newLHSValue ) );

    return true;
  }

  @Override
  protected void performTypeRefinement( SimulationState simulationState ) {
    _type.setImplements( _modelGeneralType, simulationState );
  }

}
