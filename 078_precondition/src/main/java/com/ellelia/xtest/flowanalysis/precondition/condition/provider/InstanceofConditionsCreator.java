package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates instanceof conditions required for a cast to succeed, either from an explicit cast in a
 * definition or from the implied receiver type of a method call.
 */
public class InstanceofConditionsCreator extends BaseConditionsCreator {

	private static class CastOperation {
		private ILValue _castedValue;
		private IModelGeneralType _castedToType;

		public CastOperation(ILValue castedValue, IModelGeneralType castedToType) {
			_castedValue = castedValue;
			_castedToType = castedToType;
		}

		// no condition is created for casts from or to primitive types
		private boolean isCastOnPrimitiveTypes() {
			// A pointer is judged by the type it points to, so a pointer to a primitive also
			// counts as primitive.
			return isPrimitive(_castedValue.getType()) || isPrimitive(_castedToType);
		}

		private boolean isPrimitive(IModelGeneralType modelGeneralType) {
			// An unknown type is treated as non-primitive, leaving the decision to the later
			// checks.
			if (modelGeneralType == null)
				return false;

			if (modelGeneralType.isPointer()) {
				return isPrimitive(modelGeneralType.getElementType());
			}
			return modelGeneralType.isPrimitive();
		}
		
		// no condition is created for casts from generic types
		private boolean isCastFromGenericType() {
			IModelGeneralType castedFromType = _castedValue.getType();
			// An unknown source type is not treated as generic.
			return castedFromType != null && castedFromType.isTypeParameter();
		}

		// no condition is created for casts to the same or a super type
		private boolean isCastToBaseOrSuperType() {
			// By-reference, const and pointer wrappers are peeled off so that, for example, a
			// const pointer to a class compares as that class.
			IModelType castedToSimpleType = getSimpleType(_castedToType);
			IModelType castedFromSimpleType = getSimpleType(_castedValue.getType());

			// If either side has no simple type, the cast is not treated as an upcast and a
			// condition may still be created.
			if (castedFromSimpleType != null && castedToSimpleType != null) {
				if (castedToSimpleType.equals(castedFromSimpleType))
					return true;
				for (IModelType superType : castedFromSimpleType.getAllSupertypes()) {
					if (superType.equals(castedToSimpleType))
						return true;
				}
			}

			return false;
		}

		private boolean isCastToFunctionPointerType() {
			// Member pointer targets are excluded.
			return _castedToType instanceof IMemberPointerGeneralType;
		}

		private IModelType getSimpleType(IModelGeneralType type) {
			if (type == null)
				return null;
			if (type.isByRef())
				return getSimpleType(type.getElementType());
			if (UModelGeneralType.isConst(type))
				return getSimpleType(type.getNonConstType());
			if (type.isPointer())
				return getSimpleType(type.getElementType());
			return type.getSimpleType();
		}

		/**
		 * Creates condition. May be override in subclass.
		 */
		protected Condition createCondition(SourceLocation sourceLocation, ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings, IControlFlowElement element) {
			// The casted value is the left side and the target type the right, so the condition
			// reads value instanceof type.
			Argument first = UArgumentCreator.createArgument(_castedValue, creatorDataPack, settings);
			Argument second = new TypeConstantArgument(_castedToType);
			Condition condition = new Condition(first, second, ConditionOperatorFactory.INSTANCEOF, sourceLocation);
			return condition;
		}
	}

	/**
	 * Generates incorrect condition because the called method is declared in an anonymous type or is a lambda method.
	 */
	private static class IncorectCastOperation extends CastOperation {

		public IncorectCastOperation(ILValue castedValue, IModelGeneralType castedToType) {
			super(castedValue, castedToType);
		}

		@Override
		protected Condition createCondition(SourceLocation sourceLocation, ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings, IControlFlowElement element) {
			Condition condition = super.createCondition(sourceLocation, creatorDataPack, settings, element);
			// The condition is still produced and recorded, but flagged so later stages can tell
			// it apart.
			condition.markAsIncorrect();
			return condition;
		}
	}

	private IPreconditionSettings _settings;

	public InstanceofConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
		return findCastedOperation(pointerToElement) != null;
	}

	protected List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack) throws PreconditionException {
		List<Condition> results = new ArrayList<Condition>();
		CastOperation castOperation = findCastedOperation(pointerToElement);

		if (castOperation == null)
			return results;

		SourceLocation sourceLocation = pointerToElement.getPathElement().getCfgElement().getSourceLocation();
		results.add(castOperation.createCondition(sourceLocation, creatorDataPack, _settings, pointerToElement.getPathElement().getCfgElement()));
		return results;
	}

	private boolean shouldCreateCondition(CastOperation castOperation) {
		// Checked first because the other checks dereference the target type.
		if (castOperation._castedToType == null) {
			return false;
		}
		if (castOperation.isCastOnPrimitiveTypes())
			return false;
		if (castOperation.isCastToBaseOrSuperType())
			return false;
		if (castOperation.isCastFromGenericType())
			return false;
		if (castOperation.isCastToFunctionPointerType())
			return false;
		return true;
	}

	/**
	 * Finds cast operation related with element pointed by given argument. If pointed element is not related with any cast, <code>null</code> is returned.
	 * @param pointerToElement element for what would be searched cast operation
	 * @return created cast operation or <code>null</code> if pointer is not related with any cast operation
	 */
	private CastOperation findCastedOperation(IFlowPathElementPointer pointerToElement) {
		IPathElement currentElement = pointerToElement.getPathElement();
		IPathElement prevElement = null;
		IPathElement prevPrevElement = null;

		if (pointerToElement.hasPrevious()) {
			IFlowPathElementPointer prevPointerToElement = pointerToElement.getPrevious();
			prevElement = prevPointerToElement.getPathElement();

			if (prevPointerToElement.hasPrevious()) {
				prevPrevElement = prevPointerToElement.getPrevious().getPathElement();
			}
		}

		CastOperation castOperation = null;
		// A method entering followed by a scope start means the current element is the first one
		// inside a called method; this takes priority over the definition check.
		if (prevElement instanceof IScopeStart && prevPrevElement instanceof MethodEntering) { //method call
			castOperation = findCastedOperation((MethodEntering) prevPrevElement);
		}
		else if (currentElement instanceof ISingleDefinition) {
			castOperation = findCastedOperation((ISingleDefinition) currentElement);
		}
		if (castOperation == null)
			return null;

		if (shouldCreateCondition(castOperation))
			return castOperation;
		return null;
	}

	/**
	 * Finds cast operation associated with method invocation pointed by given pointer.
	 * @param methodEntering pointer to the method invocation for what will be searched related with it cast operation
	 * @return cast operation related with given method enter or <code>null</code> is such operation does not exist
	 */
	private CastOperation findCastedOperation(MethodEntering methodEntering) {
		IMethodCall methodCall = methodEntering.getMethodCall();
		ITyped targetObject = methodCall.getTargetObject();
		IModelMethod modelMethod = methodEntering.getTargetMethod();
		IModelType declaringType = modelMethod.getDeclaringType();

		// Calls on this or on final fields are skipped, as are methods without a declaring type.
		if (targetObject instanceof ILValue && !(targetObject instanceof ThisReference) && !isFinalFieldAccess(targetObject) && declaringType != null) {
			// Every reference already is a java.lang.Object, so such a call yields nothing.
			if (isJavaLangObjectType(declaringType)) {
				return null;
			}
			// Anonymous types and lambda methods still get a condition, but one marked incorrect.
			if (UFlags.isAnonymous(declaringType.getFlags()) || UFlags.isLambdaMethod(modelMethod.getFlags())) {
				return new IncorectCastOperation((ILValue) targetObject, declaringType.toGeneralType());
			}
			return new CastOperation((ILValue) targetObject, declaringType.toGeneralType());
		}
		return null;
	}

	private boolean isJavaLangObjectType(IModelType type) {
		return type.getFullyQualifiedName().equals("java.lang.Object");
	}

	/**
	 * Only direct field accesses are checked; other lvalues never count as final.
	 */
	private boolean isFinalFieldAccess(ITyped typed) {
		if (!(typed instanceof FieldAccess)) {
			return false;
		}
		return UFlags.isFinal(((FieldAccess) typed).getField().getFlags());
	}


	/**
	 * Finds cast pointed by given single definition.
	 * @param singleDefinition definition for what will be searched cast operation.
	 * @return found <code>CastOperation</code> or <code>null</code> when definition is not related with any cast
	 */
	private CastOperation findCastedOperation(ISingleDefinition singleDefinition) {
		IExpression expression = singleDefinition.getDefiningExpression();
		if (expression instanceof CastOperatorExpression) {
			CastOperatorExpression castOperatorExpression = (CastOperatorExpression) expression;
			ILValue castedValue = getCastedValue(castOperatorExpression);
			IModelGeneralType castedToType = castOperatorExpression.getTypeOperand();
			// Casts of non-lvalue operands yield no cast operation.
			return (castedValue != null) ? new CastOperation(castedValue, castedToType) : null;
		}
		return null;
	}

	/**
	 * Calculate casted value for given cast operation.
	 * @param castOperatorExpression expression representing casting
	 * @return casted value or <code>null</code> when the cast has not exactly one operand or it is not an lvalue
	 */
	private ILValue getCastedValue(CastOperatorExpression castOperatorExpression) {
		// A cast with zero or several operands is not handled.
		if (castOperatorExpression.getValues().length != 1)
			return null;
		ISimpleExpression expression = castOperatorExpression.getValues()[0];
		return (expression instanceof ILValue) ? (ILValue) expression : null;
	}
}
