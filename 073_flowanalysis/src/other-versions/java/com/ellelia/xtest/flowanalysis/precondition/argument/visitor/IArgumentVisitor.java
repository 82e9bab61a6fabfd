/*
 * Declares one callback per kind of precondition argument, forming the visitor half of a double
 * dispatch in which each argument type calls the method that matches it. Implementations include
 * an all-empty base and traversing visitors that collect or match what they find. Adding a new
 * argument kind means adding a method here and to every direct implementation.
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
 * Callbacks return nothing, so any result must be kept as state on the visitor and read after the
 * visit, as the collector and matcher subclasses do.
 */
public interface IArgumentVisitor {

  /**
   * Called for a composite argument; whether its parts are then visited is up to the
   * implementation.
   */
  void visitComplexArgument(ComplexArgument arg);

  void visitNullReferenceArgument(NullReferenceArgument arg);

  void visitArrayInitArgument(ArrayInitArgument arg);

  void visitBooleanConstantArgument(BooleanConstantArgument arg);

  void visitDecimalConstantArgument(DecimalConstantArgument arg);

  void visitIntegerConstantArgument(IntegerConstantArgument arg);

  void visitStringConstantArgument(StringConstantArgument arg);

  /**
   * Named visitTypeArgument although it receives a TypeConstantArgument, so searches by the
   * argument class name will not find it by method name.
   */
  void visitTypeArgument(TypeConstantArgument arg);

  /**
   * Two separate callbacks cover the older and newer array element access forms; an implementation
   * must handle both to cover all element accesses.
   */
  void visitArrayElementAccessArgumentOld(ArrayElementAccessArgumentOld arg);

  void visitArrayElementAccessArgumentNew(ArrayElementAccessArgumentNew arg);

  void visitPointerDerefArgument(PointerDerefArgument arg);

  void visitAllocationArgument(AllocationArgument arg);

  void visitArrayLengthArgument(ArrayLengthArgument arg);

  void visitClassTypeArgument(ClassTypeArgument arg);

  void visitFieldAccessArgument(FieldAccessArgument arg);

  /**
   * Shared by visitors that collect, match or check method calls; the call's target object is
   * reached through its parent, as the array init checker does.
   */
  void visitMethodCallArgument(MethodCallArgument arg);

  void visitSimpleLValueArgument(SimpleLValueArgument arg);

  void visitThisReferenceArgument(ThisReferenceArgument arg);

  void visitAddressOfArgument(AddressOfArgument arg);

  void visitComplementUnaryOperatorArgument(ComplementUnaryOperatorArgument arg);

  void visitMinusUnaryOperatorArgument(MinusUnaryOperatorArgument arg);

  /**
   * Receives arguments marked invalid, letting a visitor react to them instead of the caller
   * having to screen them out.
   */
  void visitInvalidArgument(InvalidArgument arg);
}
