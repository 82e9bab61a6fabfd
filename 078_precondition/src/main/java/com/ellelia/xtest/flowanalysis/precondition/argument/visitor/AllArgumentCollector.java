/*
 * Collects every argument node reachable from the argument it is applied to into one flat list.
 * Each override first calls the inherited traversal, which descends into the node's children, and
 * only then records the node. The list is therefore in post-order: children come before their
 * parent and the root comes last. The base traversal alone decides which children are reached,
 * including method call and allocation parameters.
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
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;

import java.util.ArrayList;
import java.util.List;

public class AllArgumentCollector extends ArgumentTraverserVisitor {

	/**
	 * Grows with each visit and is never cleared, so applying one collector to several roots
	 * accumulates all their nodes. Nothing de-duplicates, so an instance met twice is added twice.
	 */
	private List<Argument> _arguments;

	public AllArgumentCollector() {
		super();
		_arguments = new ArrayList<>();
	}

	/**
	 * Returns the live list rather than a copy, so callers see later additions and their changes
	 * affect the collector.
	 */
	public List<Argument> getArguments() {
		return _arguments;
	}

	@Override
	public void visitAddressOfArgument( AddressOfArgument argument ) {
		// Calling super before add is what yields post-order; swapping the two lines would put
		// parents ahead of their children.
		super.visitAddressOfArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitComplexArgument( ComplexArgument argument ) {
		// For a complex argument whose first is x and second is the constant 0, this records x,
		// then 0, then the complex argument.
		super.visitComplexArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitArrayElementAccessArgumentOld( ArrayElementAccessArgumentOld argument ) {
		super.visitArrayElementAccessArgumentOld( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitArrayElementAccessArgumentNew( ArrayElementAccessArgumentNew argument ) {
		super.visitArrayElementAccessArgumentNew( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitPointerDerefArgument( PointerDerefArgument argument ) {
		super.visitPointerDerefArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitArrayLengthArgument( ArrayLengthArgument argument ) {
		super.visitArrayLengthArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitFieldAccessArgument( FieldAccessArgument argument ) {
		super.visitFieldAccessArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitMethodCallArgument( MethodCallArgument argument ) {
		super.visitMethodCallArgument( argument );
		// Parameters are collected only when the base traversal visits them under the global
		// method-call output setting; a null call target contributes nothing.
		_arguments.add( argument );
	}

	@Override
	public void visitArrayInitArgument( ArrayInitArgument argument ) {
		super.visitArrayInitArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitComplementUnaryOperatorArgument( ComplementUnaryOperatorArgument argument ) {
		super.visitComplementUnaryOperatorArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitMinusUnaryOperatorArgument( MinusUnaryOperatorArgument argument ) {
		super.visitMinusUnaryOperatorArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitNullReferenceArgument( NullReferenceArgument argument ) {
		super.visitNullReferenceArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitBooleanConstantArgument( BooleanConstantArgument argument ) {
		// Constants have no children, so super adds nothing and only the constant itself is
		// recorded.
		super.visitBooleanConstantArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitDecimalConstantArgument( DecimalConstantArgument argument ) {
		super.visitDecimalConstantArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitIntegerConstantArgument( IntegerConstantArgument argument ) {
		super.visitIntegerConstantArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitStringConstantArgument( StringConstantArgument argument ) {
		super.visitStringConstantArgument( argument );
		_arguments.add( argument );

	}

	@Override
	public void visitTypeArgument( TypeConstantArgument argument ) {
		super.visitTypeArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitAllocationArgument( AllocationArgument argument ) {
		// As with method calls, allocation parameters appear only when that global setting is on,
		// but the allocation itself is always recorded.
		super.visitAllocationArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitClassTypeArgument( ClassTypeArgument argument ) {
		super.visitClassTypeArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitSimpleLValueArgument( SimpleLValueArgument argument ) {
		// The base traversal does not look inside simple lvalues, so only the argument itself is
		// recorded.
		super.visitSimpleLValueArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitThisReferenceArgument( ThisReferenceArgument argument ) {
		super.visitThisReferenceArgument( argument );
		_arguments.add( argument );
	}

	@Override
	public void visitInvalidArgument( InvalidArgument argument ) {
		// Invalid arguments are recorded like any other node; nothing here filters them out.
		super.visitInvalidArgument( argument );
		_arguments.add( argument );
	}

}
