/*
 * Simulates assigning the address of an operand to a target region. After the address is assigned,
 * if the target refers to an array region, it also applies the direction's empty string assignment
 * to that array and, while the array length is still unknown, fixes that length from the operand's
 * size. A field operand is measured from the field's offset to the end of its declaring type. Any
 * other typed operand has its type converted into a count of target component elements.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;

public final class AddressOfAssignmentSimulator extends AbstractValueAssignmentSimulator {

  private final ISimpleExpression _operand;

  public AddressOfAssignmentSimulator(ISimpleExpression operand) {
    super(RegionAssignmentInfo.getOrCreate(1L));
    _operand = operand;
  }

  @Override
  public void simulate(ISimulationContext context, Region targetRegion, SimulationDirection simulationDirection) {
    super.simulate(context, targetRegion, simulationDirection);
    // String constants and operands without a type are left with only the plain address
    // assignment.
    if (!(_operand instanceof StringConstant) && _operand instanceof ITyped) {
      PathSimulationState simulationState = context.getSimulationState();
      Region targetReferenceTarget = USimulationStateReading.getReferenceTarget(simulationState, targetRegion);
      if (targetReferenceTarget instanceof ArrayRegion) {
        ArrayRegion arrayRegion = (ArrayRegion)targetReferenceTarget;
        simulationDirection.executeEmptyStringAssignment(context, arrayRegion);
        Value length = arrayRegion.getLength();
        // A length that is already known is left unchanged.
        if (length instanceof UnknownValue) {
          if (_operand instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess)_operand;
            IModelField field = fieldAccess.getField();
            // Bytes from the field to the end of its enclosing type. Example: type size 16 and
            // field offset 4 give 12.
            long size = field.getDeclaringType().toGeneralType().getSize() - field.getOffset();
            long targetComponentTypeSize = UModelGeneralType.getArrayComponentSize(arrayRegion.getGeneralType()
                .getInitialComponentType());
            // A component size of -1 gives no divisor, so the length stays unknown. Otherwise
            // integer division counts whole elements: 12 bytes over 4-byte components binds the
            // length to 3, and over 8-byte components to 1.
            if (targetComponentTypeSize != -1L) {
              USimulationStateMerging.setEquals(length, UConstant.get(BigInteger.valueOf(size / targetComponentTypeSize), context.getLanguageDialect()), context);
            }
          } else {
            // Array length follows from the operand type measured in target component elements.
            int targetArraySize = UModelGeneralType.convertArrayDimension(1, ((ITyped)_operand).getType(), arrayRegion.getGeneralType().getInitialComponentType());
            // Binds the unknown length to the element count computed from the operand type.
            USimulationStateMerging.setEquals(length, UConstant.get(targetArraySize, context.getLanguageDialect()), context);
          }
        }
      }
    }
  }

  @Override
  protected Value getValueToAssign(ISimulationContext context, Region targetRegion) {
    return USimulationState.getAddressOf(context, _operand);
  }
}
