/*
 * Decides how the right-hand side of a cast assignment is simulated symbolically. process
 * dispatches on the target type. Primitive targets go through processCastToPrimitive, which folds
 * constants, sends boolean conversions to two dedicated helpers, and may declare a cast fact that
 * ties a fresh unknown result to the unknown source. Pointer or by-ref targets either pass the
 * operand through, copy its region or produce a new value. Every other target first refines the
 * operand's reference-target type and then passes the operand through. The only state is a
 * system-property flag read once at class load, so the single INSTANCE is shared.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IModification;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.TypeConflictException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BooleanCastExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.IRhsProcessor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigInteger;

/**
 * Makes symbolic replays of cast expressions. The following types of cast are easy to follow for the logical
 * interpretation: - From some primitive type to another - From reference or pointer type to reference or
 * pointer When the cast is not upcast - we don't do any logical interpretation. The following types of cast
 * are hard for logical interpretation because of unknown value(s) on the right side: - From value type to the
 * reference type. - Without type - with null as the left side.
 */
public final class CastExpressionProcessor implements IRhsProcessor {
  /**
   * Enables setting referenced value to null if the cast may fail.
   */
  private static final boolean _SET_REFERENCE_TO_NULL_ON_POSSIBLY_BAD_CAST = Boolean
      .getBoolean( "setReferenceToNullOnPossiblyBadCast" );

  /**
   * Shared stateless instance; the private constructor keeps it the only one.
   */
  public final static IRhsProcessor INSTANCE = new CastExpressionProcessor();

  private CastExpressionProcessor() {}

  @Override
  public IAssignmentSimulator process( IExpression expression, ISimulationContext context ) {
    // A cast has one operand, read from index 0; the following cast to CastOperatorExpression
    // means only cast expressions may be passed in, otherwise a ClassCastException is thrown.
    ISimpleExpression castValue = expression.getValues()[0];
    IModelGeneralType typeOperand = ((CastOperatorExpression)expression).getTypeOperand();
    if( typeOperand.isPrimitive() ) {
      // Only extending casts carry an explicit extension kind; the other branch passes Unknown,
      // which later rules out the extension-aware integer constant cast.
      if( expression instanceof ExtendingCastOperatorExpression ) {
        return processCastToPrimitive( context,
                                       (ITyped)castValue,
                                       typeOperand,
                                       ((ExtendingCastOperatorExpression)expression).getExtensionType() );
      }
      return processCastToPrimitive( context,
                                     (ITyped)castValue,
                                     typeOperand,
                                     ExtendingCastOperatorExpression.Extension.Unknown );
    }
    // Pointer or by-ref targets other than the cases below fall through to refineType, which
    // returns at once for such types, so the operand is simply passed through.
    if( UModelGeneralType.isPointerOrByRef( typeOperand ) ) {
      IModelGeneralType fromType = ((ITyped)castValue).getType();
      // Pointer-to-pointer (or by-ref) casts keep the operand value unchanged, with no type
      // refinement.
      if( UModelGeneralType.isPointerOrByRef( fromType ) ) {
        return USimulationState.processRhsSimpleExpression( context, castValue );
      }
      IModelGeneralType pointerTargetType = typeOperand.getElementType();
      // A target pointing at an array, from a source that is not a void pointer, aliases the
      // operand's region when it is an lvalue; otherwise the result is a new value built from
      // null.
      if( pointerTargetType.isArray() && !isPointerToVoid( fromType ) ) {
        if( castValue instanceof ILValue ) {
          return new ValueCopyingSimulator( USimulationState.getRegion( context, (ILValue)castValue ) );
        }
        return new NewValueAssignmentSimulator( null );
      }
    }
    // Refinement must happen before the operand is read as the result, because refineType may
    // change the value (to null) or raise a type conflict.
    refineType( context, castValue, typeOperand );
    return USimulationState.processRhsSimpleExpression( context, castValue );
  }

  /**
   * True only for a pointer whose element type is known and is void; a pointer with a null element
   * type gives false.
   */
  private static boolean isPointerToVoid( IModelGeneralType type ) {
    return type.isPointer() && type.getElementType() != null && type.getElementType().isVoid();
  }

  /**
   * @param targetType cast operand type
   * @param extension cast modifier
   * @return value assignment simulator for target type
   */
  private static IAssignmentSimulator processCastToPrimitive( ISimulationContext context,
                                                              ITyped castValue,
                                                              IModelGeneralType targetType,
                                                              ExtendingCastOperatorExpression.Extension extension ) {
    // Checked before the source type, so bool-to-bool casts are handled by processCastToBoolean as
    // well.
    if( UModelGeneralType.isBoolean( targetType ) ) {
      return processCastToBoolean( context, castValue );
    }
    IModelGeneralType sourceType = castValue.getType();
    if( UModelGeneralType.isBoolean( sourceType ) ) {
      return processCastFromBooleanToOtherPrimitive( context, castValue, targetType );
    }
    // Constant folding: a known primitive constant is converted directly and no fact is needed.
    Value castedValue = USimulationStateReading.getValue( context.getSimulationState(), castValue );
    if( castedValue instanceof PrimitiveConstant ) {
      PrimitiveConstant constant = (PrimitiveConstant)castedValue;
      // The extension-aware cast is used only for integer constants with a known extension; every
      // other primitive constant, and integers with Unknown extension, use the plain cast.
      if( castedValue instanceof IntegerConstant && extension != ExtendingCastOperatorExpression.Extension.Unknown ) {
        return new NewValueAssignmentSimulator( ((IntegerConstant)constant).cast( targetType, extension ) );
      }
      return new NewValueAssignmentSimulator( constant.cast( targetType ) );
    }

    // Cast facts are made only when the listener asks for them and both sizes are known, since the
    // size checks below compare them and a size of -1 is excluded.
    if( context.getListener().shouldApplyNewCastFacts() && sourceType.getSize() != -1 &&
        targetType.getSize() != -1 ) {
      SimulationState simulationState = context.getSimulationState();
      Value value = USimulationState.getValue( context, castValue );

      // Fresh unknown for the cast result; it is created before it is known whether a fact will
      // use it, and is left unused when both helpers return null.
      UnknownValue lhsValue = simulationState.createUnknownValue();

      // Only unknown operands get facts; a known non-constant value falls through to the plain
      // pass-through at the end.
      if( value instanceof UnknownValue ) {
        // Floating-point casts are checked first, so they get a fact without the bounds check that
        // the integer path applies.
        IAssignmentSimulator floatDeclarationSimulator = checkForFloatingPointCastFact( sourceType,
                                                                                        targetType,
                                                                                        lhsValue,
                                                                                        value,
                                                                                        context );
        if( floatDeclarationSimulator != null ) {
          return floatDeclarationSimulator;
        }
        floatDeclarationSimulator = checkForPrimitiveCastFact( sourceType,
                                                               targetType,
                                                               lhsValue,
                                                               (UnknownValue)value,
                                                               context );
        if( floatDeclarationSimulator != null ) {
          return floatDeclarationSimulator;
        }
      }
    }
    // Fallback: the result is the operand itself, as if no cast happened.
    return USimulationState.processRhsSimpleExpression( context, castValue );
  }

  private static IAssignmentSimulator checkForPrimitiveCastFact( IModelGeneralType sourceType,
                                                                 IModelGeneralType targetType,
                                                                 UnknownValue lhsValue,
                                                                 UnknownValue value,
                                                                 ISimulationContext context ) {
    SimulationState simulationState = context.getSimulationState();
    boolean isSourceUnsigned = UModelGeneralType.isUnsigned( sourceType );
    boolean isTargetUnsigned = UModelGeneralType.isUnsigned( targetType );
    int sourceSize = sourceType.getSize();
    int targetSize = targetType.getSize();

    // no cast fact is needed when the known bounds of the value already fit in the target type range
    BigInteger highestLowerBound = simulationState.getInequalitiesGraph().getHighestLowerBound( value );
    // For example, with a target range of -128..127 and bounds 0 and 100, both checks pass and
    // null is returned, so the caller passes the value through unchanged.
    BigInteger lowestUpperBound = simulationState.getInequalitiesGraph().getLowestUpperBound( value );
    if( highestLowerBound != null && lowestUpperBound != null ) {
      TypeRange range = new TypeRange( targetType );
      if( highestLowerBound.compareTo( range.getMin() ) >= 0 &&
          lowestUpperBound.compareTo( range.getMax() ) <= 0 ) {
        return null;
      }
    }
    // Unsigned source: a fact is made for a narrower unsigned target, or for a signed target of
    // the same or smaller size; for example a 4-byte unsigned to a 4-byte signed cast gets a fact
    // because the ranges differ.
    if( isSourceUnsigned ) {
      if( isTargetUnsigned && targetSize < sourceSize || !isTargetUnsigned && targetSize <= sourceSize ) {
        return new FactDeclarationSimulator( simulationState.createPrimitiveCastExpressionFact( context,
                                                                                                lhsValue,
                                                                                                value,
                                                                                                sourceType,
                                                                                                targetType ) );
      }
    }
    else {
      // Signed source: any unsigned target gets a fact, since negatives change; so does a narrower
      // signed target. A signed target of the same or larger size does not.
      if( !isTargetUnsigned && targetSize < sourceSize || isTargetUnsigned ) {
        return new FactDeclarationSimulator( simulationState.createPrimitiveCastExpressionFact( context,
                                                                                                lhsValue,
                                                                                                value,
                                                                                                sourceType,
                                                                                                targetType ) );
      }
    }
    // Widening with no result fact: the fact relates the value to itself and the returned fact is
    // discarded; null still goes back, so the caller passes the operand through.
    if( targetSize > sourceSize ) {
      simulationState.createPrimitiveCastExpressionFact( context,
                                                         value,
                                                         value,
                                                         sourceType,
                                                         targetType );
    }
    return null;
  }

  private static IAssignmentSimulator checkForFloatingPointCastFact( IModelGeneralType sourceType,
                                                                     IModelGeneralType targetType,
                                                                     UnknownValue lhsValue,
                                                                     Value value,
                                                                     ISimulationContext context ) {
    // Returns null unless at least one side is floating point and the two types differ.
    if( (!UModelGeneralType.isFloatingPointType( targetType ) &&
         !UModelGeneralType.isFloatingPointType( sourceType )) || targetType.equals( sourceType ) ) {
      return null;
    }
    // The caller passes only UnknownValue operands here, which makes the cast on the value
    // argument hold.
    return new FactDeclarationSimulator( context.getSimulationState()
        .createPrimitiveCastExpressionFact( context,
                                            lhsValue,
                                            (UnknownValue)value,
                                            sourceType,
                                            targetType ) );

  }

  private static IAssignmentSimulator processCastFromBooleanToOtherPrimitive( ISimulationContext context,
                                                                              ITyped castValue,
                                                                              IModelGeneralType typeOperand ) {
    SimulationState simulationState = context.getSimulationState();
    Value value = USimulationState.getValue( context, castValue );
    // A constant operand here is treated as a BooleanConstant, and the result is the shared
    // simulator for true or false.
    if( value instanceof Constant ) {
      return LogicalValueAssignmentSimulator.getInstance( ((BooleanConstant)value).isTrue() );
    }
    // A non-constant operand is cast to UnknownValue and linked to a fresh result by a boolean
    // cast fact, which processCastToBoolean can later find again.
    UnknownValue lhsValue = simulationState.createUnknownValue();
    return new LogicalFactDeclarationSimulator( simulationState.createBooleanCastExpressionFact( lhsValue,
                                                                                                 (UnknownValue)value,
                                                                                                 typeOperand ) );
  }

  /**
   * Processes the cast of passed specified type to bool.
   */
  private static IAssignmentSimulator processCastToBoolean( ISimulationContext context, ITyped castValue ) {
    SimulationState simulationState = context.getSimulationState();
    Value value = USimulationState.getValue( context, castValue );
    // Any constant operand folds straight to its boolean value.
    if( value instanceof Constant ) {
      return new NewValueAssignmentSimulator( UConstant.getBooleanValueConstant( (Constant)value ) );
    }
    IModelGeneralType castType = castValue.getType();
    if( UModelGeneralType.isBoolean( castType ) ) {
      // An unknown bool-to-bool cast aliases the operand's region; the operand must be an ILValue
      // here.
      return new ValueCopyingSimulator( USimulationState.getRegion( context, (ILValue)castValue ) );
    }
    // True and false constants are taken in the source type's dialect, so the result matches that
    // dialect's boolean.
    BooleanConstant booleanFalse = UConstant.get( false, castType.getLanguageDialect() );
    BooleanConstant booleanTrue = UConstant.get( true, castType.getLanguageDialect() );
    if( value instanceof NullReference ) {
      return new NewValueAssignmentSimulator( booleanFalse );
    }
    // In the cpp dialect, a value known not to be null because it has a reference target converts
    // to true.
    if( simulationState.isNotNullBecauseOfReferenceTarget( value ) &&
        "cpp".equals( castType.getLanguageDialect().getId() ) ) {
      return new NewValueAssignmentSimulator( booleanTrue );
    }

    // The value the operand is compared with: false in the dotnet dialect, otherwise zero of the
    // source type.
    Constant constant = "dotnet".equals( castType.getLanguageDialect().getId() ) ? //$NON-NLS-1$
                                                                                  UConstant.get( false,
                                                                                        castType.getLanguageDialect() )
                                                                                  : UConstant.getZero( castType );
    // A recorded "value != constant" assertion proves the result is true.
    if( USimulationState.containsNotEqualAssertion( simulationState, value, constant ) ) {
      return new NewValueAssignmentSimulator( booleanTrue );
    }
    // Undoes an earlier bool-to-primitive cast. For example, int x = (int)b records a fact with
    // LHS x and type operand int; later (bool)x finds that fact and yields b itself instead of a
    // new unknown.
    if( value instanceof UnknownValue ) {
      for( IFact fact : simulationState.getFacts( (UnknownValue)value ) ) {
        if( !(fact instanceof BooleanCastExpressionFact) ) {
          continue;
        }
        BooleanCastExpressionFact booleanCastFact = (BooleanCastExpressionFact)fact;
        if( booleanCastFact.getLeftHandSide().equals( value ) &&
            booleanCastFact.getTypeOperand().equals( castType ) ) {
          return new NewValueAssignmentSimulator( booleanCastFact.getOperand() );
        }
      }
    }
    // Otherwise the result is a fresh unknown defined by the fact result = (value != constant);
    // the operand is cast to UnknownValue here.
    UnknownValue lhsValue = simulationState.createUnknownValue();
    return new FactDeclarationSimulator( simulationState.createBinaryExpressionFact( lhsValue,
                                                                                     new BinaryExpression( BinaryOperator.NOT_EQUAL,
                                                                                                           (UnknownValue)value,
                                                                                                           constant ) ) );
  }

  /**
   * Tries to refine type of the passed value if new type is a parent of existing type. Otherwise when types
   * are distinct, refining type of the value would lead to type conflict when equality relation occurs. In
   * those cases, if enabled by a system property, <code>null</code> value is assigned to the passed value to
   * break type/equality relations; otherwise an invalid cast is reported.
   */
  private static void refineType( ISimulationContext context,
                                  ISimpleExpression castValue,
                                  IModelGeneralType typeOperand ) {
    // This makes refineType a no-op for every pointer or by-ref target reaching it from process.
    if( UModelGeneralType.isPointerOrByRef( typeOperand ) ) {
      // avoid problems in case of pointer target types - types shouldn't be refined to pointer types
      return;
    }
    SimulationState simulationState = context.getSimulationState();
    Value value = USimulationState.getValue( context, castValue );
    RefineableGeneralType type = null;
    // A string constant carries its own type, so its type is built from the constant instead of
    // being looked up as a reference target.
    if( value instanceof StringConstant ) {
      StringConstant stringConstant = (StringConstant)value;
      type = RefineableGeneralType.create( stringConstant.getType(), true );
    }
    else {
      type = simulationState.getReferenceTargetType( value );
    }
    // With no known type, such as a value without a reference target, nothing is refined or
    // reported.
    if( type != null ) {
      // A value with a reference target is always refined; a conflict is reported and rethrown by
      // tryToApplyModification.
      if( simulationState.hasReferenceTarget( value ) ) {
        tryToApplyModification( context, new ImplementsTypeRefinement( type, typeOperand ) );
      }
      else {
        // A null check result means assignability is undecided, so the refinement is attempted; a
        // definite "not assignable" result is never applied as a refinement.
        RefineableType.CheckResult checkResult = type.isAssignableTo( typeOperand );
        if( checkResult != null ) {
          if( !checkResult.isAssignableTo() ) {
            // With the flag set, the value is replaced by null, which breaks its type and equality
            // links instead of reporting an error; the cast to UnknownValue assumes such a value
            // is unknown.
            if( _SET_REFERENCE_TO_NULL_ON_POSSIBLY_BAD_CAST ) {
              Modifications.apply( context, new ValueChange( (UnknownValue)value, NullReference.INSTANCE ) );
            }
            else {
              context.getListener().errorInvalidCast();
            }
          }
        }
        else {
          tryToApplyModification( context, new ImplementsTypeRefinement( type, typeOperand ) );
        }
      }
    }
  }

  /**
   * The listener hears of the invalid cast before the TypeConflictException is rethrown, so the
   * caller still sees the failure.
   */
  private static void tryToApplyModification( ISimulationContext context, IModification modification ) {
    try {
      Modifications.apply( context, modification );
    }
    catch( TypeConflictException e ) {
      context.getListener().errorInvalidCast();
      throw e;
    }
  }
}
