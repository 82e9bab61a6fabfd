/*
 * Declares one callback per argument kind, 22 in all, as the visitor half of a double dispatch
 * entered by calling accept with a visitor on an argument. ArgumentVisitor stubs every method with
 * an empty body, and the traversing and matching visitors build on it. A method added here needs a
 * matching no-op in ArgumentVisitor, or each concrete subclass of it fails to compile until it
 * implements the method.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayLengthArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ComplexArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.InvalidArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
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
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;

public interface IArgumentVisitor {

  public void visitComplexArgument( ComplexArgument argument );

  public void visitNullReferenceArgument( NullReferenceArgument argument );

  // Array Init
  public void visitArrayInitArgument( ArrayInitArgument argument );

  // Constants (boolean, decimal, integer, string/char)
  public void visitBooleanConstantArgument( BooleanConstantArgument argument );

  public void visitDecimalConstantArgument( DecimalConstantArgument argument );

  public void visitIntegerConstantArgument( IntegerConstantArgument argument );

  public void visitStringConstantArgument( StringConstantArgument argument );

  /**
   * Takes a TypeConstantArgument; ClassTypeArgument has its own callback, visitClassTypeArgument.
   */
  public void visitTypeArgument( TypeConstantArgument argument );

  // Array Elements
  public void visitArrayElementAccessArgumentOld( ArrayElementAccessArgumentOld argument );

  /**
   * Old and new element access are distinct types with distinct callbacks, so a visitor must
   * implement both to handle every array element access.
   */
  public void visitArrayElementAccessArgumentNew( ArrayElementAccessArgumentNew argument );

  public void visitPointerDerefArgument( PointerDerefArgument argument );

  // New
  public void visitAllocationArgument( AllocationArgument argument );

  public void visitArrayLengthArgument( ArrayLengthArgument argument );

  public void visitClassTypeArgument( ClassTypeArgument argument );

  // Named values - simple names, field accesses, methods calls
  public void visitFieldAccessArgument( FieldAccessArgument argument );

  /**
   * The visitors in this package read a MethodCallArgument through getParent for the target
   * object, which may be null, getMethodCall for the called method, and match for an
   * AbstractMethodMatcher.
   */
  public void visitMethodCallArgument( MethodCallArgument argument );

  public void visitSimpleLValueArgument( SimpleLValueArgument argument );

  public void visitThisReferenceArgument( ThisReferenceArgument argument );

  // Unary Operators
  public void visitAddressOfArgument( AddressOfArgument argument );

  public void visitComplementUnaryOperatorArgument( ComplementUnaryOperatorArgument argument );

  public void visitMinusUnaryOperatorArgument( MinusUnaryOperatorArgument argument );

  /**
   * ArgumentVisitor ignores invalid arguments, so they pass unnoticed unless a visitor overrides
   * this.
   */
  public void visitInvalidArgument( InvalidArgument invalidArgument );
}
