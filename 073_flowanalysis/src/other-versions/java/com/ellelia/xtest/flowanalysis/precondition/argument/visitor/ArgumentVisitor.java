/*
 * Defines a base visitor over precondition argument kinds in which every callback does nothing. A
 * subclass overrides only the argument kinds it cares about and silently ignores the rest. The
 * argument classes call back into these methods, so which method runs is chosen by the runtime
 * type of the argument. Nothing here moves on to child arguments, so a subclass that needs nested
 * arguments visited must reach them itself.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayLengthArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.InvalidArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;

/**
 * Abstract only so that it is subclassed rather than used on its own: each of the 22 interface
 * methods has an empty body, so a new argument kind added to the interface needs a matching empty
 * method here, or every subclass must supply it.
 */
public abstract class ArgumentVisitor implements IArgumentVisitor {

  @Override
  public void visitComplexArgument(ComplexArgument arg) {
  }

  @Override
  public void visitNullReferenceArgument(NullReferenceArgument arg) {
  }

  @Override
  public void visitArrayInitArgument(ArrayInitArgument arg) {
  }

  @Override
  public void visitBooleanConstantArgument(BooleanConstantArgument arg) {
  }

  @Override
  public void visitDecimalConstantArgument(DecimalConstantArgument arg) {
  }

  @Override
  public void visitIntegerConstantArgument(IntegerConstantArgument arg) {
  }

  @Override
  public void visitStringConstantArgument(StringConstantArgument arg) {
  }

  @Override
  public void visitTypeArgument(TypeConstantArgument arg) {
  }

  @Override
  public void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld arg) {
  }

 /**
  * Old and new array element access forms get separate callbacks, so a subclass that cares about
  * element access must override both to see every form.
  */
 @Override
 public void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew arg) {
 }

  @Override
  public void visitPointerDerefArgument(PointerDerefArgument arg) {
  }

  @Override
  public void visitAllocationArgument(AllocationArgument arg) {
  }

  @Override
  public void visitArrayLengthArgument(ArrayLengthArgument arg) {
  }

  @Override
  public void visitClassTypeArgument(ClassTypeArgument arg) {
  }

  @Override
  public void visitFieldAccessArgument(FieldAccessArgument arg) {
  }

  @Override
  public void visitMethodCallArgument(MethodCallArgument arg) {
  }

  @Override
  public void visitSimpleLValueArgument(SimpleLValueArgument arg) {
  }

  @Override
  public void visitThisReferenceArgument(ThisReferenceArgument arg) {
  }

  @Override
  public void visitAddressOfArgument(AddressOfArgument arg) {
  }

  @Override
  public void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument arg) {
  }

  @Override
  public void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument arg) {
  }

  /**
   * Invalid arguments reach the visitor like any other kind, so callers do not need to filter them
   * out before visiting; this base ignores them.
   */
  @Override
  public void visitInvalidArgument(InvalidArgument invalidArg) {
  }

}
