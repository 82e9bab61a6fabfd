/*
 * Walks an argument tree depth-first through accept(this). Each composite visit sends the visitor
 * into its child arguments in a fixed order, and leaf visits do nothing. Subclasses override
 * individual visits, calling the inherited method to keep descending or omitting it to prune that
 * subtree. Parameters of method calls and allocations are traversed only when a global
 * flow-analysis property is set, and that property is read on every such visit. Being abstract,
 * the class is used only through subclasses.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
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
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.ComplementUnaryOperatorArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.MinusUnaryOperatorArgument;

public abstract class ArgumentTraverserVisitor implements IArgumentVisitor {

	public ArgumentTraverserVisitor() {
		super();
	}

	/**
	 * Descends into the operand, which is dereferenced unconditionally and so must be non-null.
	 */
	public void visitAddressOfArgument( AddressOfArgument argument ) {

		argument.getArgument().accept( this );

	}

	/**
	 * First is visited before second, which fixes the order in which subclasses see the two
	 * operands.
	 */
	public void visitComplexArgument( ComplexArgument argument ) {
		argument.getFirst().accept( this );
		argument.getSecond().accept( this );
	}

	/**
	 * Old-style accesses expose the array as a separate argument and new-style ones as the parent;
	 * either way the array side is visited before the index.
	 */
	public void visitArrayElementAccessArgumentOld( ArrayElementAccessArgumentOld argument ) {
		argument.getArrayArgument().accept( this );
		argument.getIndexArgument().accept( this );
	}

	public void visitArrayElementAccessArgumentNew( ArrayElementAccessArgumentNew argument ) {
		argument.getParent().accept( this );
		argument.getIndexArgument().accept( this );
	}

	public void visitPointerDerefArgument( PointerDerefArgument argument ) {
		argument.getParent().accept( this );
	}

	public void visitArrayLengthArgument( ArrayLengthArgument argument ) {
		argument.getParent().accept( this );
	}

	public void visitFieldAccessArgument( FieldAccessArgument argument ) {
		argument.getParent().accept( this );
	}

	public void visitMethodCallArgument( MethodCallArgument argument ) {
		// A call can have no target object, so a null parent is skipped instead of visited.
		TypedArgument targetObjArg = argument.getParent();
		if( targetObjArg != null ) {
			targetObjArg.accept( this );
		}

		// The flag is checked on each call, so changing the property alters which parameters later
		// traversals reach.
		if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
			for( Argument param : argument.getParams() ) {
				param.accept( this );
			}
		}
	}

	public void visitArrayInitArgument( ArrayInitArgument argument ) {
		// Elements are visited by index from 0 to getLength() - 1, so an empty initialiser visits
		// nothing.
		for( int i = 0; i < argument.getLength(); i++ ) {
			Argument arrayLenghtArg = argument.get( i );
			arrayLenghtArg.accept( this );
		}
	}

	public void visitComplementUnaryOperatorArgument( ComplementUnaryOperatorArgument argument ) {
		argument.getArgument().accept( this );
	}

	public void visitMinusUnaryOperatorArgument( MinusUnaryOperatorArgument argument ) {
		argument.getArgument().accept( this );
	}

	/**
	 * Only the allocation's parameters are visited, and only under the same flag as method calls.
	 */
	public void visitAllocationArgument( AllocationArgument argument ) {
		if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
			for( Argument param : argument.getParams() ) {
				param.accept( this );
			}
		}
	}

	public void visitNullReferenceArgument( NullReferenceArgument argument ) {
		// do nothing;
	}

	public void visitBooleanConstantArgument( BooleanConstantArgument argument ) {
		// do nothing;
	}

	public void visitDecimalConstantArgument( DecimalConstantArgument argument ) {
		// do nothing;
	}

	public void visitIntegerConstantArgument( IntegerConstantArgument argument ) {
		// do nothing;
	}

	public void visitStringConstantArgument( StringConstantArgument argument ) {
		// do nothing;
	}

	public void visitTypeArgument( TypeConstantArgument argument ) {
		// do nothing;
	}

	public void visitClassTypeArgument( ClassTypeArgument argument ) {
		// do nothing;
	}

	/**
	 * Simple lvalues, this references and invalid arguments are treated as leaves, so nothing
	 * beneath them is reached.
	 */
	public void visitSimpleLValueArgument( SimpleLValueArgument argument ) {
		// do nothing;
	}

	public void visitThisReferenceArgument( ThisReferenceArgument argument ) {
		// do nothing;
	}

	public void visitInvalidArgument( InvalidArgument argument ) {
		// do nothing;
	}

}
