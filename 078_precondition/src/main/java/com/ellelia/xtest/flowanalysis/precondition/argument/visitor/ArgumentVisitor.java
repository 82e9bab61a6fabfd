/*
 * Gives every callback of IArgumentVisitor an empty body, so a concrete visitor overrides only the
 * argument kinds it cares about and ignores the rest. Each of the 22 methods does nothing, visits
 * no other argument and keeps no state. A visitor extending this class directly, such as
 * NonNullMethodArgumentMatcher, therefore reacts only to the one argument it is handed. Visitors
 * that need nested arguments extend ArgumentTraverserVisitor instead, as ArrayInitArgumentChecker
 * and the two method call visitors do.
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

public abstract class ArgumentVisitor implements IArgumentVisitor {

  /**
   * Complex arguments are ignored here; a subclass that must inspect their contents has to
   * override this and reach them itself, since nothing in this class descends into any argument.
   */
  @Override
  public void visitComplexArgument( ComplexArgument argument ) {
    // empty
  }

  @Override
  public void visitNullReferenceArgument( NullReferenceArgument argument ) {
    // empty
  }

  @Override
  public void visitArrayInitArgument( ArrayInitArgument argument ) {
    // empty
  }

  @Override
  public void visitBooleanConstantArgument( BooleanConstantArgument argument ) {
    // empty
  }

  @Override
  public void visitDecimalConstantArgument( DecimalConstantArgument argument ) {
    // empty
  }

  @Override
  public void visitIntegerConstantArgument( IntegerConstantArgument argument ) {
    // empty
  }

  @Override
  public void visitStringConstantArgument( StringConstantArgument argument ) {
    // empty
  }

  /**
   * Despite its short name this handles TypeConstantArgument; ClassTypeArgument goes to
   * visitClassTypeArgument below, so overriding one does not cover the other.
   */
  @Override
  public void visitTypeArgument( TypeConstantArgument argument ) {
    // empty
  }

  /**
   * The old and new array element access kinds are separate types with separate no-ops, so a
   * subclass that handles element access must override both to see every case.
   */
  @Override
  public void visitArrayElementAccessArgumentOld( ArrayElementAccessArgumentOld argument ) {
    // empty
  }

  @Override
  public void visitArrayElementAccessArgumentNew( ArrayElementAccessArgumentNew argument ) {
    // empty
  }

  @Override
  public void visitPointerDerefArgument( PointerDerefArgument argument ) {
    // empty
  }

  @Override
  public void visitAllocationArgument( AllocationArgument argument ) {
    // empty
  }

  @Override
  public void visitArrayLengthArgument( ArrayLengthArgument argument ) {
    // empty
  }

  @Override
  public void visitClassTypeArgument( ClassTypeArgument argument ) {
    // empty
  }

  @Override
  public void visitFieldAccessArgument( FieldAccessArgument argument ) {
    // empty
  }

  /**
   * NonNullMethodArgumentMatcher overrides only this method, so with that visitor every other
   * argument kind leaves its result untouched.
   */
  @Override
  public void visitMethodCallArgument( MethodCallArgument argument ) {
    // empty
  }

  @Override
  public void visitSimpleLValueArgument( SimpleLValueArgument argument ) {
    // empty
  }

  @Override
  public void visitThisReferenceArgument( ThisReferenceArgument argument ) {
    // empty
  }

  @Override
  public void visitAddressOfArgument( AddressOfArgument argument ) {
    // empty
  }

  @Override
  public void visitComplementUnaryOperatorArgument( ComplementUnaryOperatorArgument argument ) {
    // empty
  }

  @Override
  public void visitMinusUnaryOperatorArgument( MinusUnaryOperatorArgument argument ) {
    // empty
  }

  /**
   * Invalid arguments are dropped without any signal; a subclass that must detect them has to
   * override this.
   */
  @Override
  public void visitInvalidArgument( InvalidArgument argument ) {
    // empty
  }

}
