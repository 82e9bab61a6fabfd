/*
 * Static helpers that query precondition arguments by their runtime type. They read names, kinds,
 * signatures and type strings, falling back to the argument's own value or "unknown" when the
 * argument lacks that capability. They also classify arguments as pointers, boolean or zero
 * constants, enum values, local array initialisers or primitives. The splitByParent methods climb
 * the parent links exposed by getParent and flatten each argument into its chain of ancestors,
 * root first. No state is kept, so every result depends only on the arguments passed in.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.utils;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.presentation.UPresentation;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class UArgument {

	/**
	 * Concatenates each input's chain in input order; an ancestor shared by two inputs appears
	 * once per chain, so the result can hold duplicates.
	 */
	public static List<VariableDescriptionArgument> splitByParent( List<VariableDescriptionArgument> arguments ) {
		List<VariableDescriptionArgument> result = new ArrayList<>();
		for( VariableDescriptionArgument arg : arguments ) {
			result.addAll( splitByParent( arg ) );
		}
		return result;
	}

	/**
	 * Returns the chain from the topmost ancestor down to the argument itself, e.g. c with parent
	 * b whose parent is a gives [a, b, c]; an argument without a parent gives a one-element list.
	 */
	public static List<VariableDescriptionArgument> splitByParent( VariableDescriptionArgument argument ) {
		List<VariableDescriptionArgument> result = new ArrayList<>();
		splitByParent( argument, result );
		return result;
	}

	/**
	 * Non-variable arguments have no name, so their presentation text stands in for it.
	 */
	public static String getName( Argument argument ) {
		if( argument instanceof VariableDescriptionArgument ) {
			return ((VariableDescriptionArgument)argument).getName();
		}
		return argument.getPresentation();
	}

	/**
	 * Only parentable arguments can prefix their parent; any other variable description falls back
	 * to its own unqualified value, and the next three methods follow the same pattern.
	 */
	public static String getNameWithParent( VariableDescriptionArgument argument ) {
		if( argument instanceof ParentableVariableArgument ) {
			return ((ParentableVariableArgument)argument).getNameWithParent();
		}
		return argument.getName();
	}

	public static String getKindWithParent( VariableDescriptionArgument argument ) {
		if( argument instanceof ParentableVariableArgument ) {
			return ((ParentableVariableArgument)argument).getKindWithParent();
		}
		return argument.getKind();
	}

	public static String getSignatureWithParent( VariableDescriptionArgument argument ) {
		if( argument instanceof ParentableVariableArgument ) {
			return ((ParentableVariableArgument)argument).getSignatureWithParent();
		}
		return argument.getSignature();
	}

	public static String getVarDescTypeWithParent( VariableDescriptionArgument argument ) {
		if( argument instanceof ParentableVariableArgument ) {
			return ((ParentableVariableArgument)argument).getVarDescTypeWithParent();
		}
		return argument.getVariableDescriptionType();
	}

	/**
	 * The cast selects the VariableDescriptionArgument overload rather than recursing into this
	 * one; anything else yields "unknown".
	 */
	public static String getKindWithParent( Argument argument ) {
		if( argument instanceof VariableDescriptionArgument ) {
			return getKindWithParent( (VariableDescriptionArgument)argument );
		}

		return "unknown";
	}

	public static String getSignature( Argument argument ) {
		if( argument instanceof VariableDescriptionArgument ) {
			return ((VariableDescriptionArgument)argument).getSignature();
		}

		return "unknown";
	}

	/**
	 * Unlike its neighbours this tests for TypedArgument, so any typed argument reports its
	 * description type and the rest yield "unknown".
	 */
	public static String getVariableDescriptionType( Argument argument ) {
		if( argument instanceof TypedArgument ) {
			return ((TypedArgument)argument).getVariableDescriptionType();
		}

		return "unknown";
	}

	/**
	 * A by-reference type is unwrapped once to its element type before const is stripped, so a
	 * reference to a const type presents as the bare element type.
	 */
	public static String getPresentationType( IModelGeneralType type ) {
		if( type.isByRef() ) {
			type = type.getElementType();
		}

		return UPresentation.getTypePresentation( UModelGeneralType.stripConst( type ) );
	}

	/**
	 * An address-of argument counts as a pointer before any type is consulted; other typed
	 * arguments defer to their type, and everything else is not a pointer.
	 */
	public static boolean isPointerType( Argument argument ) {
		if( argument instanceof AddressOfArgument ) {
			return true;
		}

		if( argument instanceof TypedArgument ) {
			return ((TypedArgument)argument).getType().isPointer();
		}

		return false;
	}

	public static boolean isTrueConstant( Argument argument ) {
		return argument instanceof BooleanConstantArgument && ((BooleanConstantArgument)argument).getValue();
	}

	public static boolean isFalseConstant( Argument argument ) {
		return argument instanceof BooleanConstantArgument && !((BooleanConstantArgument)argument).getValue();
	}

	/**
	 * Only integer constants qualify, so a boolean false or a decimal constant of zero gives
	 * false.
	 */
	public static boolean isZeroConstant( Argument argument ) {
		return argument instanceof IntegerConstantArgument && ((IntegerConstantArgument)argument).intValue() == 0;
	}

	/**
	 * True only when the dereference is applied directly to an integer constant, not to an
	 * expression that merely contains one.
	 */
	public static boolean isPointerDerefOfIntegerConstant( Argument argument ) {
		if( argument instanceof PointerDerefArgument &&
			((PointerDerefArgument)argument).getParent() instanceof IntegerConstantArgument ) {
			return true;
		}
		return false;
	}

	/**
	 * Holds only for a simple lvalue of enum type that is a global variable enclosed by that same
	 * enum type. A local, a global of enum type enclosed elsewhere, or a type with no simple type
	 * all yield false.
	 */
	public static boolean isEnumValueArgument( Argument argument ) {
		if( argument instanceof SimpleLValueArgument ) {
			SimpleLValueArgument argumentType = (SimpleLValueArgument)argument;
			ILValue value = argumentType.getValue();
			IModelGeneralType type = value.getType();
			IModelType simpleType = type.getSimpleType();
			if( simpleType != null && UFlags.isEnum( simpleType.getFlags() ) ) {
				if( !(value instanceof GlobalVariable) ) {
					return false;
				}
				IModelElement enclosingElement = ((GlobalVariable)value).getEnclosingElement();
				return enclosingElement.equals( simpleType );
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Follows old-style element accesses down through their array argument, so an access into an
	 * access into an array initialiser still counts; new-style accesses yield false.
	 */
	public static boolean isLocalArrayInit( Argument argument ) {
		if( argument instanceof ArrayInitArgument ) {
			return true;
		} else if( argument instanceof ArrayElementAccessArgumentOld ) {
			ArrayElementAccessArgumentOld access = (ArrayElementAccessArgumentOld)argument;
			return isLocalArrayInit( access.getArrayArgument() );
		} else {
			return false;
		}
	}

	public static boolean isPrimitiveTypeArgument( Argument argument ) {
		if( !(argument instanceof TypedArgument) ) {
			return false;
		}
		TypedArgument typedArgument = (TypedArgument)argument;
		IModelGeneralType type = typedArgument.getType();
		return type.isPrimitive();
	}

	/**
	 * Recurses into the parent before adding the argument, which places ancestors ahead of
	 * descendants in the output.
	 */
	private static void splitByParent( VariableDescriptionArgument argument, List<VariableDescriptionArgument> output ) {
		VariableDescriptionArgument parent = getParent( argument );
		if( parent != null ) {
			splitByParent( parent, output );
		}
		output.add( argument );
	}

	/**
	 * Returns null for anything not parentable, which is where splitByParent stops climbing.
	 */
	public static VariableDescriptionArgument getParent( VariableDescriptionArgument argument ) {
		if( argument instanceof ParentableVariableArgument ) {
			return ((ParentableVariableArgument)argument).getParent();
		}
		return null;
	}

}
