/*
 * Computes a symbolic length for a string value during path simulation and returns it as a
 * new-value assignment. process takes the string either from the target object's region or from
 * the first operand. A fresh StringLengthDetector then tries several sources in order: a string
 * constant, an array region holding the value, an existing LENGTH fact, and a pointer-arithmetic
 * fact linking the string to another string shifted by a constant. If none of these yields a
 * length, the detector creates a new unknown value, ties it to the string by a LENGTH fact and
 * asserts that it is non-negative. A synchronized static accessor lazily caches one shared unknown
 * integer value for use as an element count.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.ILanguageDialect;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Models the length of a zero-terminated string.
 */
public final class ZeroTerminatedStringLengthProcessor implements IModelProcessor {
    /** Singleton instance. */
    public static final IModelProcessor INSTANCE = new ZeroTerminatedStringLengthProcessor();

    /**
     * The processor keeps no instance state, so the single INSTANCE can serve every model call.
     */
    private ZeroTerminatedStringLengthProcessor() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAssignmentSimulator process( SimulationModelDescriptor descriptor, ISimulationContext context ) {
        // The top call-stack frame supplies both the target object region and the operands of the
        // modelled call.
        final PathSimulationState simulationState = context.getSimulationState();
        final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

        Value stringValue;
        // When the model affects the this value, the string is the value stored in the target
        // object's region; otherwise the descriptor must yield at least one operand, and the first
        // one is taken.
        if( descriptor.isThisValueIsAffected() ) {
            Region targetRegion = variables.getTargetObjectRegion();
            stringValue = USimulationStateReading.getRegionValue( simulationState, targetRegion );
        } else {
            Value[] aOperands = descriptor.getOperandValues( variables, context );
            stringValue = aOperands[ 0 ];
        }

        // A new detector is built for each call, so every length computation gets its own visited
        // set.
        Value length = new StringLengthDetector( context ).getStringLength( stringValue );

        return new NewValueAssignmentSimulator( length, RegionAssignmentInfo.getOrCreate( 4L ) );
    }

    /**
     * Computes lengths against one context and simulation state; each getStringLength call
     * replaces _visited, so one detector must not serve two lookups at once.
     */
    private static class StringLengthDetector {

        private final ISimulationContext _context;
        private final PathSimulationState _simulationState;
        /**
         * Holds the values already examined in the current top-level lookup; it stays null until
         * getStringLength runs, so getStringLength0 must only be reached through it.
         */
        private Set<Value> _visited = null;

        StringLengthDetector( ISimulationContext context ) {
            _context = context;
            _simulationState = context.getSimulationState();
        }

        /**
         * Returns a {@link Value} containing {@code String} length.
         * 
         * @param stringValue string value
         * @return {@link Value} containing {@code String} length.
         */
        Value getStringLength( Value stringValue ) {
            // Starting with an empty set means the top-level value itself is never rejected as
            // already visited.
            _visited = new HashSet<Value>();
            return getStringLength0( stringValue );
        }

        /**
         * Returns a {@link Value} containing {@code String} length.
         * 
         * @param stringValue string value
         * @return {@link Value} containing {@code String} length.
         */
        private Value getStringLength0( Value stringValue ) {
            // A repeated value ends that branch with null, which breaks cycles. For example, if
            // string A is found by shifting B and B by shifting A, the second visit to A returns
            // null and the caller moves on to its other sources.
            if( !_visited.add( stringValue ) ) {
                return null;
            }

            if( stringValue instanceof StringConstant ) {
                return UStringsSimulation.getStringLength( (StringConstant)stringValue );
            }

            // Array regions are tried before facts, so a concrete terminator position or region
            // length wins over a symbolic relation.
            Value length = findLengthFromElements( stringValue );
            if( length != null ) {
                return length;
            }

            if( stringValue instanceof UnknownValue ) {
                length = findLengthFromFact( (UnknownValue)stringValue );
                if( length != null ) {
                    return length;
                }
                length = findLengthFromShiftedStringFact( (UnknownValue)stringValue );
                if( length != null ) {
                    return length;
                }
            }

            // Fallback: the fresh unknown is linked to the string by a LENGTH n-ary fact, the same
            // kind of fact findLengthFromFact searches for.
            UnknownValue unknownLength = _simulationState.createUnknownValue();
            _simulationState.createNAryExpressionFact( unknownLength, new NAryExpression( StringOperator.LENGTH, stringValue ) );
            // Length >= 0
            _simulationState.assertInequality( _context, unknownLength, UConstant.get( BigInteger.ZERO, _context.getLanguageDialect() ),
                    InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT );
            // Listeners are notified only after the non-negative bound has been asserted, so they
            // see the new inequality.
            USimulationState.notifyInequalitiesGraphUpdated( unknownLength, _context );
            return unknownLength;
        }

        /**
         * It is possible that string length is remembered on {@link ArrayRegion}. It might not be {@code null}
         * terminated array, but then we know exactly string length based in region length.
         * 
         * @param stringValue unknown value describing string
         * @return string length
         */
        private Value findLengthFromElements( Value stringValue ) {
            // The first array region that gives an answer decides the result; a C++ array with no
            // zero element falls through to the next referring region, while for other dialects
            // the first array region always answers with its full length.
            for( Region ref : _simulationState.getReferringRegions( stringValue ) ) {
                if( ref instanceof ArrayRegion ) {
                    // For dialect id "cpp" the length is the key of the first zero-valued element
                    // in the sub-region iteration order. For example, elements 'h', 'i', 0 at keys
                    // 0, 1, 2 give length 2.
                    if( _context.getLanguageDialect().getId().equals( "cpp" ) ) {
                        // for C++ we need to find position of 0-terminating char within elements
                        for( Map.Entry<Value, Region> entry : ((ArrayRegion)ref).getSubRegionsEntrySet() ) {
                            Region element = entry.getValue();
                            Value elementValue = _simulationState.getValue( element );
                            if( UConstant.isZero( elementValue ) ) {
                                return entry.getKey();
                            }
                        }
                    } else {
                        // for other languages every element is populated
                        return ((ArrayRegion)ref).getLength();
                    }
                }
            }
            return null;
        }

        private Value findLengthFromShiftedStringFact( UnknownValue stringValue ) {
            // For each pointer that refers to the string, facts of the form p = q ± c or q = p ± c
            // with a numeric constant c let the length at p be derived from the length of the
            // string at q.
            for( Region referingRegion : _simulationState.getReferringRegions( stringValue ) ) {
                Value ref = _simulationState.getReference( referingRegion );
                // Only unknown pointer values can carry the arithmetic facts searched for here.
                if( !(ref instanceof UnknownValue) )
                    continue;
                for( IFact shiftedValuesFact : _simulationState.getFacts( (UnknownValue)ref ) ) {
                    if( !(shiftedValuesFact instanceof BinaryExpressionFact) )
                        continue;
                    BinaryExpressionFact shiftedValuesBinaryFact = (BinaryExpressionFact)shiftedValuesFact;

                    Operator operator = shiftedValuesBinaryFact.getOperator();
                    if( !UOperator.isAnyOf( operator, UOperator.POINTER_ARITHMETICS_OPERATORS ) ) {
                        continue;
                    }

                    BinaryExpression expression = shiftedValuesBinaryFact.getExpression();
                    NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant( expression );
                    if( numericConstant == null )
                        continue;

                    UnknownValue shifted;
                    NumericConstant shift;
                    // For p = q + c, p starts c characters later than q, so the shift is −c; for p
                    // = q − c the shift is +c.
                    if( shiftedValuesBinaryFact.getLeftHandSide().equals( ref ) ) {
                        shifted = BinaryExpression.getFirstUnknownValue( expression );
                        shift = UOperator.isAnyOf( operator, UOperator.PLUS )
                                ? (NumericConstant)numericConstant.negate()
                                : numericConstant; // minus
                    } else if( BinaryExpression.getFirstUnknownValue( expression ).equals( ref ) ) {
                        shifted = (UnknownValue)shiftedValuesBinaryFact.getLeftHandSide();
                        shift = UOperator.isAnyOf( operator, UOperator.MINUS )
                                ? (NumericConstant)numericConstant.negate()
                                : numericConstant;
                    } else {
                        // A pointer-arithmetic fact that has the pointer on neither side ends the
                        // whole search with null, so the remaining facts and regions are not
                        // examined.
                        return null;
                    }

                    // The lookup recurses through getStringLength0, so the visited set also guards
                    // this path; a null result moves on to the next fact.
                    Value length = getLengthForBasedOnShiftedString( shift, shifted );
                    if( length != null ) {
                        return length;
                    }
                }
            }
            return null;
        }

        /**
         * Resolves the region that the shifted pointer targets, takes the string stored there and
         * adds the shift to its length. For example, a length of 3 with a shift of −1 gives 2. A
         * missing region, value or length yields null.
         */
        private Value getLengthForBasedOnShiftedString( NumericConstant shift, UnknownValue shiftedString ) {
            Region shiftedStringRegion = _simulationState.getReferenceTarget( shiftedString );
            if( shiftedStringRegion != null ) {
                Value shiftedStringValue = _simulationState.getValue( shiftedStringRegion );
                if( shiftedStringValue != null ) {
                    Value lengthOfShiftedString = getStringLength0( shiftedStringValue );
                    if( lengthOfShiftedString != null ) {
                        // The sum is computed in the type of the shift constant.
                        return BinaryExpressionProcessor.processArithmeticOperation( _context,
                                lengthOfShiftedString, shift, BinaryOperator.PLUS, shift.getType() );
                    }
                }
            }
            return null;
        }

        /**
         * Returns the left-hand side of the first LENGTH n-ary fact on the string; the cast
         * requires that side to be an unknown value.
         */
        private UnknownValue findLengthFromFact( UnknownValue stringValue ) {
            Collection<IFact> facts = _simulationState.getFacts( stringValue );
            for( IFact fact : facts ) {
                if( fact instanceof NAryExpressionFact ) {
                    NAryExpressionFact formula = (NAryExpressionFact)fact;

                    if( formula.getExpression().getOperator() == StringOperator.LENGTH ) {
                        return (UnknownValue)formula.getLeftHandSide();
                    }
                }
            }
            return null;
        }
    }

    /** Returns a shared unknown integer value used as an unknown elements count. */
    public static synchronized Value getUnknownElementsCount( ILanguageDialect dialect ) {
        // The value is created once under the class lock, so all callers share one instance; only
        // the dialect of the first call decides its type, and later dialects are ignored.
        if( _UNKNOWN_ELEMENTS == null ) {
            _UNKNOWN_ELEMENTS = UValue.getUnknownIntegerValue( dialect );
        }
        return _UNKNOWN_ELEMENTS;
    }

    /**
     * The cached value behind getUnknownElementsCount; it is read and written only inside that
     * synchronized method.
     */
    private static UnknownTypedValue _UNKNOWN_ELEMENTS = null;

}
