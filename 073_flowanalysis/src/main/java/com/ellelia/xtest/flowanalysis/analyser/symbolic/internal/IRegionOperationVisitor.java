/*
 * Double-dispatch target for region operations: field selection through an object or pointer,
 * pointer dereference, and array access and arithmetic, each split by known or unknown operand.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

public interface IRegionOperationVisitor {
  void visit(ObjectFieldSelection selection);

  void visit(PointerFieldSelection selection);

  void visit(PointerDereference dereference);

  void visit(KnownIndexArrayElementAccessOperation arrayElement);

  void visit(UnknownIndexArrayElementAccessOperation arrayElement);

  void visit(KnownSecondOperandArithmeticOperation operation);

  void visit(UnknownSecondOperandArithmeticOperation operation);
}
