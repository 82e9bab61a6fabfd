/*
 * Decides whether one condition can be dropped on its own, without looking at other conditions. It
 * checks in order: a presentation without "{", an array-init argument, and an ExternalUseNonNull
 * condition in "testinput" mode whose first argument is not a parameter, this or global. After
 * that the binary operator decides: == between equal arguments, != between different constants of
 * one kind or a null check on a value treated as non-null, and <, <=, >, >= between two constants
 * of one kind that already holds. Any other operator keeps the condition.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ClassTypeArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.unary.AddressOfArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionBinaryOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.utils.UCondition;
import com.ellelia.xtest.language.api.FakeModelField;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SingleConditionReducer {

    /**
     * Taken from the settings once and reused for every call; its answer is read right after
     * accept.
     */
    private NonNullMethodArgumentMatcher _nonNullMethodArgumentMatcher;
    private final PreconditionRuleState _state;

    public SingleConditionReducer( IPreconditionSettings settings, PreconditionRuleState state ) {
        _nonNullMethodArgumentMatcher = settings.getNonNullMethodArgumentMatcher();
        _state = state;
    }

    public boolean canRemove( Condition condition ) {
        // Any condition whose presentation lacks "{" is dropped before any other check.
        if( !condition.getPresentation().contains( "{" ) ) {
            return true;
        }

        if( UCondition.containsArrayInitArgument( condition ) ) {
            return true;
        }

        // The global mode is read again on every call and compared with "testinput" exactly.
        if( condition.getKind() instanceof ExternalUseNonNull
          && FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode()
            .equals( "testinput" )
          && isExternalUseNonNullOutsideTestInput( condition ) ) {
            return true;
        }

        ConditionOperator operator = condition.getConditionOperator();
        // Operators that are not binary give null and keep the condition.
        BinaryOperator binaryOperator = operator instanceof ConditionBinaryOperator
          ? ((ConditionBinaryOperator)operator).getBinaryOperator()
          : null;

        if( binaryOperator == null ) {
            return false;
        }
        if( binaryOperator.equals( BinaryOperator.EQUAL ) ) {
            return canRemoveEqualCondition( condition );
        }
        if( binaryOperator.equals( BinaryOperator.NOT_EQUAL ) ) {
            return canRemoveNotEqualCondition( condition );
        }
        if( binaryOperator.equals( InequalityOperator.LESS_THAN ) ) {
            // compareArguments returns -2 for anything but two constants of the same kind, so that
            // case never matches; for example 3 < 5 compares to -1 and is dropped, while 5 < 3
            // gives 1 and is kept.
            return compareArguments( condition ) == -1;
        }
        if( binaryOperator.equals( InequalityOperator.LESS_THAN_OR_EQUAL ) ) {
            int compareResult = compareArguments( condition );
            return compareResult == -1 || compareResult == 0;
        }
        if( binaryOperator.equals( InequalityOperator.GREATER_THAN ) ) {
            return compareArguments( condition ) == 1;
        }
        if( binaryOperator.equals( InequalityOperator.GREATER_THAN_OR_EQUAL ) ) {
            int compareResult = compareArguments( condition );
            return compareResult == 1 || compareResult == 0;
        }
        return false;
    }

    private boolean isExternalUseNonNullOutsideTestInput( Condition condition ) {
        if( condition.getKind() instanceof ExternalUseNonNull ) {
            Argument first = condition.getFirstArgument();
            String sFirstKind = UArgument.getKindWithParent( first );
            // A null kind string, or one starting with Parameter, this or Global, keeps the
            // condition.
            if( sFirstKind != null && !sFirstKind.startsWith( "Parameter" )
              && !sFirstKind.startsWith( "this" ) && !sFirstKind.startsWith( "Global" ) ) {
                return true;
            }
        }
        return false;
    }

    private boolean canRemoveEqualCondition( Condition condition ) {
        final Argument first = condition.getFirstArgument();
        final Argument second = condition.getSecondArgument();
        // An equality whose two sides are equal arguments always holds, so x == x is dropped.
        return first.equals( second );
    }

    private boolean canRemoveNotEqualCondition( Condition condition ) {
        final Argument first = condition.getFirstArgument();
        final Argument second = condition.getSecondArgument();
        // Two constants of one kind that differ make != always true, for example 1 != 2; equal
        // constants keep the condition.
        if( first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument ) {
            return !first.equals( second );
        }
        if( first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument ) {
            return !first.equals( second );
        }
        // In a null comparison, each branch below names a kind of first argument that this reducer
        // treats as never null, so the check is dropped.
        if( isNullComparisonCondition( condition ) ) {
            if( UArgument.isLocalArrayInit( first ) ) {
                return true;
            } else if( UArgument.isPointerDerefOfIntegerConstant( first ) ) {
                // to be able to reduce conditions like: ptr!=0 where ptr=((*((int*)123)))
                return true;
            } else if( first instanceof AllocationArgument ) {
                return true;
            } else if( first instanceof FieldAccessArgument
              && ((FieldAccessArgument)first).getFieldAccess().getField() instanceof FakeModelField ) {
                return true;
            } else if( UArgument.isEnumValueArgument( first ) ) {
                return true;
            } else if( first instanceof AddressOfArgument ) {
                return true;
            } else if( first instanceof ClassTypeArgument ) {
                return true;
            } else if( first instanceof ThisReferenceArgument ) {
                return true;
            } else if( first instanceof MethodCallArgument ) {
                // A method call that the matcher does not accept falls through to the
                // primitive-type and null-safe checks.
                first.accept( _nonNullMethodArgumentMatcher );
                if( _nonNullMethodArgumentMatcher.isNonNullMethodArgument() ) {
                    return true;
                }
            }
            if( UArgument.isPrimitiveTypeArgument( first ) ) {
                return true;
            }
            else if( first instanceof SimpleLValueArgument && _state.isNullSafe( ((SimpleLValueArgument)first).getValue() ) ) {
                return true;
            }
        }
        return false;
    }

    private boolean isNullComparisonCondition( Condition condition ) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();

        // Unlike the reducer's version, this does not test the operator; it is only reached after
        // the operator is known to be !=.
        if( second instanceof NullReferenceArgument ) {
            return true;
        } else if( UArgument.isPointerType( first ) && UArgument.isZeroConstant( second ) ) {
            return true;
        }
        return false;
    }

    /**
     * Lies outside -1..1, so no comparison branch in canRemove accepts it.
     */
    private static final int UNKNOWN_COMPARE_RESULT = -2;

    private int compareArguments( Condition condition ) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
        if( first instanceof DecimalConstantArgument && second instanceof DecimalConstantArgument ) {
            BigDecimal firstValue = ((DecimalConstantArgument)first).getValue();
            BigDecimal secondvalue = ((DecimalConstantArgument)second).getValue();
            // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 give 0 and satisfy <= and >=.
            return firstValue.compareTo( secondvalue );
        }
        if( first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument ) {
            BigInteger firstValue = ((IntegerConstantArgument)first).getValue();
            BigInteger secondvalue = ((IntegerConstantArgument)second).getValue();
            return firstValue.compareTo( secondvalue );
        }
        // A mix of integer and decimal constants, or any non-constant, gives the unknown result.
        return UNKNOWN_COMPARE_RESULT;
    }
}
