/*
 * Derives INSTANCEOF conditions that a flow path needs for a value being cast. It recognises two
 * sources: a single definition whose defining expression casts one lvalue, and entry into a called
 * method, where the call's target object must be an instance of the method's declaring type. Each
 * found cast is then filtered by shouldCreateCondition. The same lookup runs in both
 * shouldCreateConditions and createConditionsForPointerToElement, so it is computed twice for each
 * accepted pointer.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class InstanceofConditionsCreator extends BaseConditionsCreator
{

  private IPreconditionSettings _settings;

  public InstanceofConditionsCreator( IPreconditionSettings settings )
  {
    _settings = settings;
  }

  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement )
  {
    return findCastedOperation( pointerToElement ) != null;
  }

  @Override
  protected List<Condition> createConditionsForPointerToElement(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack )
      throws PreconditionException
  {
    List<Condition> results = new ArrayList<>();

    // The cast is looked up again here; the guard in the base class already ensured a result, so
    // this null check is only defensive.
    final CastOperation castOperation = findCastedOperation( pointerToElement );
    if( castOperation == null ) {
      return results;
    }

    // The condition is placed at the current element's source location, even in the method-entry
    // case where the cast comes from the earlier call.
    final SourceLocation sourceLocation = pointerToElement.getPathElement().getCfgElement().getSourceLocation();
    results.add( castOperation.createCondition( sourceLocation, creatorDataPack, _settings,
        pointerToElement.getPathElement().getCfgElement() ) );

    return results;
  }

  /**
   * Rejects casts with an unknown target type, casts with primitive or pointer-to-primitive
   * operands, casts to the same type or a supertype, casts from a type parameter, and casts to
   * member pointer types.
   */
  private boolean shouldCreateCondition( CastOperation castOperation )
  {
    if( castOperation._castedToType == null ) {
      return false;
    }
    if( castOperation.isCastOnPrimitiveTypes() ) {
      return false;
    }
    if( castOperation.isCastToBaseOrSuperType() ) {
      return false;
    }
    if( castOperation.isCastFromGenericType() ) {
      return false;
    }
    if( castOperation.isCastToFunctionPointerType() ) {
      return false;
    }

    return true;
  }

  private CastOperation findCastedOperation( IFlowPathElementPointer pointerToElement )
  {
    final IPathElement currentElement = pointerToElement.getPathElement();

    // Looks back at most two elements; both stay null near the start of the path, and instanceof
    // on null is false, so neither branch below fires.
    IPathElement prevElement = null;
    IPathElement prevPrevElement = null;

    if( pointerToElement.hasPrevious() ) {
      IFlowPathElementPointer prevPointerToElement = pointerToElement.getPrevious();
      prevElement = prevPointerToElement.getPathElement();
      if( prevPointerToElement.hasPrevious() ) {
        prevPrevElement = prevPointerToElement.getPrevious().getPathElement();
      }
    }

    CastOperation castOperation = null;

    // The sequence method entering, then scope start, then the current element is checked first
    // and takes precedence over a definition at the current element.
    if( prevElement instanceof IScopeStart && prevPrevElement instanceof MethodEntering ) {
      castOperation = findCastedOperation( (MethodEntering)prevPrevElement );
    }
    else if( currentElement instanceof ISingleDefinition ) {
      castOperation = findCastedOperation( (ISingleDefinition)currentElement );
    }

    if( castOperation != null && shouldCreateCondition( castOperation ) ) {
      return castOperation;
    }

    return null;
  }

  /**
   * Builds the cast "target object instanceof declaring type" that calling the method on that
   * object implies.
   */
  private CastOperation findCastedOperation( MethodEntering methodEntering )
  {
    final IMethodCall methodCall = methodEntering.getMethodCall();
    final IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    ITyped targetObject = descriptor.getTargetObject();
    final IModelMethod modelMethod = methodEntering.getTargetMethod();
    final IModelType declaringType = modelMethod.getDeclaringType();

    // No condition when the receiver is not an lvalue, is this, or is a final field, or when the
    // method has no declaring type.
    if( !( targetObject instanceof ILValue )
        || ( ( targetObject instanceof ThisReference )
            || isFinalFieldAccess( targetObject ) )
        || declaringType == null ) {
      return null;
    }

    // Every object is a java.lang.Object, so such a condition would always hold.
    if( isJavaLangObjectType( declaringType ) ) {
      return null;
    }

    // For anonymous declaring types or lambda methods the condition is still built, but
    // IncorectCastOperation marks it incorrect.
    if( UFlags.isAnonymous( declaringType.getFlags() )
        || UFlags.isLambdaMethod( modelMethod.getFlags() ) ) {
      return new IncorectCastOperation( (ILValue)targetObject, declaringType.toGeneralType() );
    }
    else {
      return new CastOperation( (ILValue)targetObject, declaringType.toGeneralType() );
    }
  }

  private boolean isJavaLangObjectType( IModelType type )
  {
    // The type is compared by its fully qualified name rather than by identity.
    return type.getFullyQualifiedName().equals( "java.lang.Object" );
  }

  private boolean isFinalFieldAccess( ITyped typed )
  {
    if( !( typed instanceof FieldAccess ) ) {
      return false;
    }

    // Only field accesses whose field carries the final flag count.
    return UFlags.isFinal( ( (FieldAccess)typed ).getField().getFlags() );
  }

  private CastOperation findCastedOperation( ISingleDefinition singleDefinition )
  {
    IExpression expression = singleDefinition.getDefiningExpression();

    // Only a defining expression that is itself a cast counts; e.g. x = (B) y gives y instanceof
    // B, while x = foo((B) y) gives nothing here.
    if( expression instanceof CastOperatorExpression ) {
      CastOperatorExpression castOperatorExpression = (CastOperatorExpression)expression;

      final ILValue castedValue = getCastedValue( castOperatorExpression );
      IModelGeneralType castedToType = castOperatorExpression.getTypeOperand();

      return ( castedValue != null ) ? new CastOperation( castedValue, castedToType ) : null;
    }

    return null;
  }

  private ILValue getCastedValue( CastOperatorExpression castOperatorExpression )
  {
    // A cast with more or fewer than one operand, or whose single operand is not an lvalue, yields
    // no condition.
    if( castOperatorExpression.getValues().length != 1 ) {
      return null;
    }

    ISimpleExpression expression = castOperatorExpression.getValues()[0];

    return ( expression instanceof ILValue ) ? (ILValue)expression : null;
  }

  /**
   * Holds the lvalue being cast and the target type, together with the checks
   * shouldCreateCondition applies and the condition the cast becomes.
   */
  private static class CastOperation
  {
    private ILValue _castedValue;
    private IModelGeneralType _castedToType;

    public CastOperation( ILValue castedValue, IModelGeneralType castedToType )
    {
      _castedValue = castedValue;
      _castedToType = castedToType;
    }

    private boolean isCastOnPrimitiveTypes()
    {
      // The source type may be null; isPrimitive treats null as non-primitive.
      return isPrimitive( _castedValue.getType() ) || isPrimitive( _castedToType );
    }

    private boolean isPrimitive( IModelGeneralType modelGeneralType )
    {
      if( modelGeneralType == null ) {
        return false;
      }

      // Pointers are unwrapped recursively, so a pointer to a pointer to a primitive counts as
      // primitive.
      if( modelGeneralType.isPointer() ) {
        return isPrimitive( modelGeneralType.getElementType() );
      }

      return modelGeneralType.isPrimitive();
    }

    private boolean isCastFromGenericType()
    {
      final IModelGeneralType castedFromType = _castedValue.getType();
      // An unknown source type is not treated as generic.
      return castedFromType != null && castedFromType.isTypeParameter();
    }

    private boolean isCastToBaseOrSuperType()
    {
      // Both sides are reduced to their underlying simple type before the comparison, so const,
      // reference and pointer wrappers do not matter.
      IModelType castedToSimpleType = getSimpleType( _castedToType );
      IModelType castedFromSimpleType = getSimpleType( _castedValue.getType() );

      // If either side is unknown, the cast is kept rather than assumed to be an upcast.
      if( castedFromSimpleType == null || castedToSimpleType == null ) {
        return false;
      }

      if( castedToSimpleType.equals( castedFromSimpleType ) ) {
        return true;
      }

      // Example: with B extending A, casting a B to A finds A among B's supertypes and is skipped,
      // while casting an A to B is kept.
      for( IModelType superType : castedFromSimpleType.getAllSupertypes() ) {
        if( superType.equals( castedToSimpleType ) ) {
          return true;
        }
      }

      return false;
    }

    private boolean isCastToFunctionPointerType()
    {
      // Member pointer targets are recognised by the IMemberPointerGeneralType interface alone.
      return _castedToType instanceof IMemberPointerGeneralType;
    }

    private IModelType getSimpleType( IModelGeneralType type )
    {
      // Wrappers are peeled in the order reference, const, pointer, repeating until none is left;
      // e.g. a reference to a const pointer to T ends at T's simple type.
      if( type == null ) {
        return null;
      }
      else if( type.isByRef() ) {
        return getSimpleType( type.getElementType() );
      }
      else if( UModelGeneralType.isConst( type ) ) {
        return getSimpleType( type.getNonConstType() );
      }
      else if( type.isPointer() ) {
        return getSimpleType( type.getElementType() );
      }
      else {
        return type.getSimpleType();
      }
    }

    protected Condition createCondition( SourceLocation sourceLocation,
        ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings,
        IControlFlowElement element )
    {
      // The value being cast becomes the first argument and the target type a constant, giving
      // value INSTANCEOF type.
      Argument first = UArgumentCreator.createArgument( _castedValue, creatorDataPack, settings );
      Argument second = new TypeConstantArgument( _castedToType );
      Condition condition = new Condition( first, second, ConditionOperatorFactory.INSTANCEOF,
          sourceLocation );
      return condition;
    }
  }

  /**
   * Variant used for anonymous declaring types and lambda methods; it builds the same INSTANCEOF
   * condition and then marks it incorrect.
   */
  private static class IncorectCastOperation extends CastOperation
  {

    public IncorectCastOperation( ILValue castedValue, IModelGeneralType castedToType )
    {
      super( castedValue, castedToType );
    }

    @Override
    protected Condition createCondition( SourceLocation sourceLocation,
        ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings,
        IControlFlowElement element )
    {
      Condition condition = super.createCondition( sourceLocation, creatorDataPack, settings,
          element );
      condition.markAsIncorrect();
      return condition;
    }
  }
}
