/*
 * Translates an expression of the control-flow graph into the IArgument tree that precondition
 * conditions are built from. The no-argument createArgument dispatches on the runtime type of the
 * wrapped expression, and each typed overload converts its operands recursively. The recursion
 * goes through UArgumentCreator, which makes a fresh plain ArgumentCreator for each subexpression
 * but passes the same MethodCallArgumentStack down. Because of this, every method call found
 * anywhere in the tree is numbered and recorded on that one stack. Unsupported expressions give
 * null, which many compound cases pass upward. Allocation text can be changed by overriding the
 * protected createArgument for AllocationExpression.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.AbstractValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.precondition.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.ArrayElementAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.ArrayInitArgument;
import com.ellelia.xtest.flowanalysis.precondition.ArrayInitValueProviderArgument;
import com.ellelia.xtest.flowanalysis.precondition.ArrayLengthArgument;
import com.ellelia.xtest.flowanalysis.precondition.BinaryOperationArgument;
import com.ellelia.xtest.flowanalysis.precondition.DecimalConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.FieldAccessArgument;
import com.ellelia.xtest.flowanalysis.precondition.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.InstanceofArgument;
import com.ellelia.xtest.flowanalysis.precondition.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.SimpleLValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.StringConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.provider.MethodCallArgumentStack;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

public class ArgumentCreator {

  /**
   * The expression translated by createArgument(). It is set once in the constructor and never
   * changed.
   */
  private IExpression _expression;
  /**
   * Shared with every nested creator, so method call arguments collected during one conversion all
   * land on this stack.
   */
  private MethodCallArgumentStack _methodStack;

  /**
   * Creates a creator of IArgument for given IExpression
   * @param expression expression of CFG
   * @param methodStack stack collecting created method call arguments
   */
  public ArgumentCreator(IExpression expression, MethodCallArgumentStack methodStack) {
    _expression = expression;
    _methodStack = methodStack;
  }

  /**
   * Returns null for any expression type not listed. The specific lvalue kinds must be matched
   * before the general ILValue branch; otherwise they would become a plain SimpleLValueArgument
   * and lose their structure.
   */
  public IArgument createArgument() {
    if (_expression instanceof Constant) {
      return createArgument((Constant)_expression);

    } else if (_expression instanceof BinaryOperatorExpression) {
      return createArgument((BinaryOperatorExpression)_expression);

    } else if (_expression instanceof InstanceofOperatorExpression) {
      return createArgument((InstanceofOperatorExpression)_expression);

    } else if (_expression instanceof IMethodCall) {
      return createArgument((IMethodCall)_expression);

    } else if (_expression instanceof CastOperatorExpression) {
      return createArgument((CastOperatorExpression)_expression);

    } else if (_expression instanceof UnaryOperatorExpression) {
      return createArgument((UnaryOperatorExpression)_expression);

    } else if (_expression instanceof FieldAccess) { // before: ILValue
      return createArgument((FieldAccess)_expression);

    } else if (_expression instanceof ArrayElementAccess) { // before: ILValue
      return createArgument((ArrayElementAccess)_expression);

    } else if (_expression instanceof ArrayLengthAccess) { // before: ILValue
      return createArgument((ArrayLengthAccess)_expression);

    } else if (_expression instanceof PointerDeref) { // before: ILValue
      // A dereference of a by-reference pointer is transparent. The pointer expression itself is
      // converted with a new creator that shares the stack, so no PointerDerefArgument wraps it.
      if (((PointerDeref)_expression).getPointer().getType().isByRef()) {
        return new ArgumentCreator(((PointerDeref)_expression).getPointer(), _methodStack)
            .createArgument();
      } else {
        return createArgument((PointerDeref)_expression);
      }

    } else if (_expression instanceof ArrayInitExpression) {
      return createArgument((ArrayInitExpression)_expression);

    } else if (_expression instanceof ILValue) {
      return new SimpleLValueArgument((ILValue)_expression);

    } else if (_expression instanceof NullReference) {
      return NullReferenceArgument.INSTANCE;

    } else if (_expression instanceof AbstractValueProvider) {
      // Every AbstractValueProvider maps to the one shared instance, so different providers cannot
      // be told apart in the result.
      return ArrayInitValueProviderArgument.INSTANCE;

    } else if (_expression instanceof AllocationExpression) {
      return createArgument((AllocationExpression)_expression);
    }

    return null;
  }

  /**
   * Creates instance of IArgument for given Constant
   * @param constant
   * @return instance of IArgument if is implemented; null otherwise
   */
  public IArgument createArgument(Constant constant) {
    // The integer value is converted with intValue(), so the argument holds an int. Boolean
    // constants map to the shared TRUE and FALSE instances, which UConditionSimplifier compares
    // against with equals.
    if (constant instanceof IntegerConstant) {
      return new IntegerConstantArgument(((IntegerConstant)constant).getValue().intValue());

    } else if (constant instanceof StringConstant) {
      return new StringConstantArgument((StringConstant)constant);

    } else if (constant instanceof DecimalConstant) {
      return new DecimalConstantArgument((DecimalConstant)constant);

    } else if (constant instanceof BooleanConstant) {
      return ((BooleanConstant)constant).getValue() ? IArgument.TRUE : IArgument.FALSE;
    }

    return null;
  }

  private IArgument createArgument(BinaryOperatorExpression binaryExpression) {
    // Anything other than exactly two operands gives null. Both operands are converted before the
    // null check, so method calls inside the first operand are already on the stack even when null
    // is returned.
    if (binaryExpression.getValues().length != 2) {
      return null;
    }

    IArgument first = UArgumentCreator.createArgument(binaryExpression.getValues()[0],
        _methodStack);
    IArgument second = UArgumentCreator.createArgument(binaryExpression.getValues()[1],
        _methodStack);
    Operator operator = binaryExpression.getOperator();

    if (first != null && second != null && operator instanceof BinaryOperator) {
      return new BinaryOperationArgument(first, second, (BinaryOperator)operator);
    } else {
      return null;
    }
  }

  /**
   * Only the first value is converted. The type is kept as its fully qualified name, and null is
   * returned if either the operand or the simple type is missing.
   */
  private IArgument createArgument(InstanceofOperatorExpression instOfExpression) {
    IArgument argument = UArgumentCreator.createArgument(instOfExpression.getValues()[0],
        _methodStack);
    if (argument == null) {
      return null;
    }
    IModelType modelType = instOfExpression.getTypeOperand().getSimpleType();
    if (modelType == null) {
      return null;
    }
    return new InstanceofArgument(argument, modelType.getFullyQualifiedName());
  }

  /**
   * The target and parameters are converted first, so calls nested in them, as g in f(g()), are
   * pushed onto the stack before this call. The call number is read after those nested pushes.
   */
  private IArgument createArgument(IMethodCall methodCall) {
    IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();

    IArgument targetObjectArgument = createTargetObjectArgument(descriptor.getTargetObject());
    IArgument[] params = createParamArguments(methodCall);

    int callNumber = _methodStack.getCallNumber();
    MethodCallArgument methodCallArgument = new MethodCallArgument(
        targetObjectArgument,
        params,
        methodCall,
        callNumber);
    _methodStack.add(methodCallArgument);
    return methodCallArgument;
  }

  /**
   * A parameter that cannot be converted stays null in the array instead of making the whole call
   * fail.
   */
  private IArgument[] createParamArguments(IMethodCall methodCall) {
    IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    int paramSize = descriptor.getParameters().length;
    IArgument[] params = new IArgument[paramSize];
    for (int i = 0; i < paramSize; i++) {
      ISimpleExpression param = descriptor.getParameters()[i];
      params[i] = UArgumentCreator.createArgument(param, _methodStack);
    }
    return params;
  }

  /**
   * A null target object gives a null target argument. A pointer-typed target is converted through
   * its PointerDeref, so the argument stands for the pointed-to object. This relies on such a
   * target being an ILValue.
   */
  private IArgument createTargetObjectArgument(ITyped targetObject) {
    if (targetObject == null) {
      return null;
    }

    if (targetObject.getType().isPointer()) {
      PointerDeref pointerDeref = ((ILValue)targetObject).getPointerDeref();
      return createArgument(pointerDeref);
    }
    return UArgumentCreator.createArgument(targetObject, _methodStack);
  }

  /**
   * The cast itself is dropped, and the result is the argument of its single operand. The target
   * type therefore does not appear in the argument tree.
   */
  private IArgument createArgument(CastOperatorExpression castExpr) {
    ISimpleExpression[] values = castExpr.getValues();

    if (values.length != 1) {
      return null;
    }

    return UArgumentCreator.createArgument(values[0], _methodStack);
  }

  private IArgument createArgument(UnaryOperatorExpression unaryExpr) {
    ISimpleExpression[] values = unaryExpr.getValues();

    if (values.length != 1) {
      return null;
    }

    UnaryOperator operator = unaryExpr.getUnaryOperator();
    IArgument argument = UArgumentCreator.createArgument(values[0], _methodStack);

    if (argument == null) {
      return null;
    }

    // Decrement and increment are modelled as "x - 1" and "x + 1", and unary plus as "x". Any
    // other unary operator is unsupported and gives null.
    if (operator.equals(UnaryOperator.DECREMENT)) {
      IntegerConstantArgument intArg = new IntegerConstantArgument(1);
      return new BinaryOperationArgument(argument, intArg, BinaryOperator.MINUS);

    } else if (operator.equals(UnaryOperator.INCREMENT)) {
      IntegerConstantArgument intArg = new IntegerConstantArgument(1);
      return new BinaryOperationArgument(argument, intArg, BinaryOperator.PLUS);

    } else if (operator.equals(UnaryOperator.PLUS)) {
      return argument;
    }

    return null;
  }

  /**
   * If the owning object cannot be converted, the whole field access gives null.
   */
  private IArgument createArgument(FieldAccess fieldAccess) {
    IArgument parent = UArgumentCreator.createArgument(fieldAccess.getParent(), _methodStack);
    if (parent == null) {
      return null;
    }

    return new FieldAccessArgument(parent, fieldAccess);
  }

  private IArgument createArgument(PointerDeref pointerDeref) {
    IArgument pointer = UArgumentCreator.createArgument(pointerDeref.getPointer(), _methodStack);
    if (pointer == null) {
      return null;
    }

    return new PointerDerefArgument(pointer, pointerDeref);
  }

  private IArgument createArgument(ArrayElementAccess arrayElementAccess) {
    ILValue array = arrayElementAccess.getArray();
    ITyped index = arrayElementAccess.getIndex();
    
    IArgument arrayArgument = UArgumentCreator.createArgument(array, _methodStack);
    
    if (arrayArgument == null) {
      return null;
    }
    
    // Unlike the array, the index is not checked for null, so an index that cannot be converted
    // still yields an element access with a null index.
    IArgument indexArgument = UArgumentCreator.createArgument(index, _methodStack);
    
    return new ArrayElementAccessArgument(arrayElementAccess, arrayArgument, indexArgument);
  }

  /**
   * The array argument is passed on even when null. The length is typed as the integer type of the
   * expression's language dialect.
   */
  private IArgument createArgument(ArrayLengthAccess arrayLengthAccess) {
    ILValue array = arrayLengthAccess.getArray();
    IArgument arrayArg = UArgumentCreator.createArgument(array, _methodStack);
    return new ArrayLengthArgument(arrayArg,
        UTypes.getIntegerType(arrayLengthAccess.getType().getLanguageDialect()));
  }

  /**
   * All or nothing: a single element that cannot be converted makes the whole initializer null. An
   * empty initializer gives an ArrayInitArgument with no values.
   */
  private IArgument createArgument(ArrayInitExpression arrayInitExpr) {
    ISimpleExpression[] values = arrayInitExpr.getValues();
    IArgument[] argumentValues = new IArgument[values.length];
    for (int i = 0; i < values.length; i++) {
      IArgument argumentValue;
      argumentValue = UArgumentCreator.createArgument(values[i], _methodStack);
      if (argumentValue == null) {
        return null;
      }
      argumentValues[i] = argumentValue;
    }
    return new ArrayInitArgument(argumentValues);
  }
  
  /**
   * The default constructor text is the type name plus "()", so a type named Foo is presented as
   * "new Foo()".
   */
  protected IArgument createArgument(AllocationExpression allocationExpression) {
    return createAllocationExpressionArgument(allocationExpression, 
        UModelGeneralType.getName(allocationExpression.getTypeOperand()) + "()");
  }

  protected final IArgument createAllocationExpressionArgument(
      AllocationExpression allocationExpression,
      String sCtorPresentation) {

    StringBuilder sb = new StringBuilder();
    sb.append("new").append(" ");
    sb.append(sCtorPresentation);

    String sPresentation = sb.toString();

    // For the "cpp" dialect the stored type becomes the pointer type of the allocated type, while
    // the presentation text is left unchanged. Other dialects keep the type operand as it is.
    IModelGeneralType type = allocationExpression.getTypeOperand();
    // this is because CPP uses '*'
    if("cpp".equals(type.getLanguageDialect().getId())) {
      type = type.getPointerType();
    }
    return new AllocationArgument(type, sPresentation);
  }


}
