/*
 * Renders CFG expressions as short, source-like strings. The public dump(IExpression) picks a
 * renderer through an instanceof chain, and the first match wins. Sub-renderers call back into
 * dump for their operands, so a subclass that overrides a protected hook changes the output
 * everywhere that element appears: temporary names, this references, values and method calls. The
 * two flags are meant to be set before dumping. A null from an operand is passed upward: the
 * binary, unary, cast and instanceof renderers then return null, while field access and
 * method-call targets treat a null or empty parent as absent.
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.UModelGeneralType;

public class ExpressionDumper {

  /**
   * When true, a field reached through a pointer dereference of a ThisReference prints as the bare
   * field name, so this->x becomes "x".
   */
  private boolean _bOmitRedundandThis = false;
  /**
   * Read only by dumpField(IModelField), where it turns a '#'-prefixed name into an empty string.
   */
  private boolean _hideArtificials = false;

  /**
   * Creates an instance of ExpressionDumper.
   */
  public ExpressionDumper() {}

  public void setOmitRedundandThis(boolean bValue) {
    _bOmitRedundandThis = bValue;
  }

  /**
   * Hide artificial field names (names starting with #).
   */
  public void setHideArtificials(boolean hideArtificials) {
    _hideArtificials = hideArtificials;
  }

  /**
   * The order of the checks matters: an expression that is both an IMethodCall and an
   * ISimpleExpression is rendered as a method call. Unmatched kinds are logged at warn level and
   * fall back to toString.
   */
  public String dump(IExpression expression) {
    if (expression instanceof IMethodCall) {
      return dumpMethodCall((IMethodCall) expression);
    }
    else if (expression instanceof ISimpleExpression) {
      // The cast makes the compiler pick the ISimpleExpression overload. Without it this call
      // would select this same method again and recurse.
      return dump((ISimpleExpression) expression);
    }
    else if (expression instanceof IValueProvider) {
      return dumpValueProvider((IValueProvider) expression);
    }
    else if (expression instanceof AllocationExpression) {
      return dumpAllocation((AllocationExpression) expression);
    }
    else if (expression instanceof BinaryOperatorExpression) {
      return dumpBinaryOperatorExpression((BinaryOperatorExpression) expression);
    }
    else if (expression instanceof UnaryOperatorExpression) {
      return dumpUnaryOperatorExpression((UnaryOperatorExpression) expression);
    }
    else if (expression instanceof InstanceofOperatorExpression) {
      return dumpInstanceofOperatorExpression((InstanceofOperatorExpression) expression);
    }
    else if (expression instanceof CastOperatorExpression) {
      return dumpCastOperatorExpression((CastOperatorExpression) expression);
    }
    else if (expression instanceof TypeOperatorExpression) {
      return dumpTypeOperatorExpression((TypeOperatorExpression) expression);
    }
    else {
      Logger.INSTANCE.warn("Unable to dump expression: " + expression);
      return expression.toString();
    }
  }

  /**
   * Handles values, l-values and array lengths. Other simple expressions are logged only at debug
   * level and rendered with toString.
   */
  public String dump(ISimpleExpression expression) {
    if (expression instanceof Value) {
      return dumpValue((Value) expression);
    }
    else if (expression instanceof ILValue) {
      return dumpLValue((ILValue) expression);
    }
    else if (expression instanceof ArrayLengthAccess) {
      return dumpArrayLength((ArrayLengthAccess) expression);
    }
    else {
      Logger.INSTANCE
          .debug(UFormat.format("Got unknown simple expression: {0}", new Object[]{expression}));
      return expression.toString();
    }
  }

  /**
   * Reads charAt(0), so the field name must be non-empty. When an artificial name is hidden, the
   * empty result is treated as "no parent" by concatFieldName and dumpMethodCall.
   */
  public String dumpField(IModelField field) {
    String name = field.getName();
    if (name.charAt(0) == '#' && _hideArtificials) {
      return "";
    }
    return name;
  }

  /**
   * A VariableWrapper is unwrapped recursively and rendered as the variable it wraps.
   * GlobalVariable is tested before NamedVariable so the overridable dumpGlobalVariable hook sees
   * it first if it is also a NamedVariable.
   */
  protected String dumpLValue(ILValue value) {
    if (value instanceof PointerDeref) {
      return dumpPointerDeref((PointerDeref) value);
    }
    else if (value instanceof TemporaryVariable) {
      return getTemporaryVariableName((TemporaryVariable) value);
    }
    else if (value instanceof ThisReference) {
      return dumpThisReference((ThisReference) value);
    }
    else if (value instanceof FieldAccess) {
      // Calls the FieldAccess overload, which builds the parent prefix, not the name-only
      // IModelField overload.
      return dumpField((FieldAccess) value);
    }
    else if (value instanceof ArrayElementAccess) {
      return dumpArrayElementAccessName((ArrayElementAccess) value);
    }
    else if (value instanceof VariableWrapper) {
      return dumpLValue(((VariableWrapper) value).getOriginalVariable());
    }
    else if (value instanceof GlobalVariable) {
      return dumpGlobalVariable((GlobalVariable) value);
    }
    else if (value instanceof NamedVariable) {
      return ((NamedVariable) value).getName();
    }
    else {
      return value.toString();
    }
  }

  protected String dumpGlobalVariable(GlobalVariable var) {
    return var.getName();
  }

  protected String dumpValue(Value value) {
    if (value instanceof Constant) {
      return UConstant.dumpConstant((Constant) value, true);
    }
    else if (NullReference.INSTANCE.equals(value)) {
      return "null";
    }
    else if (value instanceof UnknownTypedValue) {
      // For example, an unknown value whose type name is int renders as "<unknown type=int>".
      return "<unknown type="
          + UModelGeneralType.getName(((UnknownTypedValue) value).getType()) + '>';
    }
    else {
      return value.toString();
    }
  }

  protected String dumpArrayLength(ArrayLengthAccess value) {
    // The array is rendered as an l-value. For example, array variable a gives "a.length".
    return dumpLValue(value.getArray()) + ".length";
  }

  /**
   * Only the simple class name is shown. For example, "a.b.Foo" becomes "Foo". With no dot,
   * lastIndexOf gives -1, the substring starts at 0 and the whole name is kept.
   */
  protected String dumpValueProvider(IValueProvider expression) {
    String sClassName = expression.getClass().getName();
    return sClassName.substring(sClassName.lastIndexOf('.') + 1);
  }

  protected String dumpAllocation(AllocationExpression allocation) {
    // Only the allocated type is shown and no constructor arguments, for example "new Foo".
    return "new " + UModelGeneralType.getName(allocation.getTypeOperand());
  }

  protected String dumpCastOperatorExpression(CastOperatorExpression expression) {
    // Only the first operand is rendered. For example, operand x cast to int gives "(int)x", and a
    // null operand makes the whole result null.
    String sCastValue = dump(expression.getValues()[0]);
    return (sCastValue == null) ? null : ('('
        + UModelGeneralType.getName(expression.getTypeOperand()) + ')' + sCastValue);
  }

  protected String dumpTypeOperatorExpression(TypeOperatorExpression expression) {
    // For example, a type operand named Foo renders as "Foo.class".
    return UModelGeneralType.getName(expression.getTypeOperand()) + '.' + "class";
  }

  /**
   * Operands are joined with single spaces and no parentheses. For example, a, + and b give "a +
   * b". If either side renders as null, for instance a hidden this reference, the whole result is
   * null.
   */
  protected String dumpBinaryOperatorExpression(BinaryOperatorExpression expression) {
    String sFirstValue = dump(expression.getValues()[0]);
    String sSecondValue = dump(expression.getValues()[1]);

    if (sFirstValue == null || sSecondValue == null) {
      return null;
    }
    else {
      return sFirstValue + ' ' + expression.getOperator() + ' ' + sSecondValue;
    }
  }

  protected String dumpInstanceofOperatorExpression(InstanceofOperatorExpression expression) {
    String sOperandValue = dump(expression.getValues()[0]);
    if (sOperandValue == null) {
      return null;
    }
    else {
      return sOperandValue + ' ' + expression.getOperatorName()
          + ' ' + UModelGeneralType.getName(expression.getTypeOperand());
    }
  }

  protected String dumpUnaryOperatorExpression(UnaryOperatorExpression expression) {
    String sOperandValue = dump(expression.getValues()[0]);
    // Prefix form: operator - and operand x give "-x".
    return (sOperandValue == null) ? null : expression.getOperator() + sOperandValue;
  }

  /**
   * Arguments are never rendered: any non-empty parameter list shows as "(...)". For example, a
   * call to foo on target obj with two parameters gives "obj.foo(...)", and a call with no target
   * gives "foo()".
   */
  protected String dumpMethodCall(IMethodCall methodCall) {
    StringBuilder sbResult = new StringBuilder();

    String sTargetObjectValue = dumpTargetObject(methodCall);
    if (sTargetObjectValue != null && sTargetObjectValue.length() > 0) {
      sbResult.append(sTargetObjectValue).append('.');
    }

    sbResult.append(methodCall.getTargetMethod().getName());
    sbResult.append('(');
    if (methodCall.getParameters().length > 0) {
      sbResult.append("...");
    }
    sbResult.append(')');

    return sbResult.toString();
  }

  protected String dumpTargetObject(IMethodCall methodCall) {
    ITyped targetObject = methodCall.getTargetObject();
    // The cast to IExpression routes the target through the general dispatcher. A null target
    // gives null, which dumpMethodCall treats as having no prefix.
    return (targetObject == null) ? null : dump((IExpression) targetObject);
  }

  protected String getTemporaryVariableName(TemporaryVariable variable) {
    // Returns the same "tmp" for every temporary. Subclasses override this to make the names
    // distinct.
    return "tmp";
  }

  /**
   * A fake field flagged as not nice prints by name alone, with no parent. A parent that is a
   * pointer dereference uses "->", or "." when the pointer type is by-reference, so p->x or r.x.
   * Any other parent uses ".", as in obj.x.
   */
  protected String dumpField(FieldAccess field) {
    IModelField modelField = field.getField();
    if (shouldDumpFakeField(modelField)) {
      return dumpField(modelField);
    }

    String sParentName;
    ILValue parentVariable = field.getParent();
    if (parentVariable instanceof PointerDeref) {
      ILValue pointer = ((PointerDeref) parentVariable).getPointer();
      if (_bOmitRedundandThis && pointer instanceof ThisReference) {
        sParentName = modelField.getName();
      }
      else {
        sParentName =
            concatFieldName(pointer, field, pointer.getType().isByRef() ? "." : "->");
      }
    }
    else {
      sParentName = concatFieldName(parentVariable, field, ".");
    }

    return sParentName;
  }

  /**
   * The index goes through the general dispatcher, so a[i] or a[i + 1] both render.
   */
  protected String dumpArrayElementAccessName(ArrayElementAccess expression) {
    return dumpLValue(expression.getArray()) + '[' + dump(expression.getIndex()) + ']';
  }

  /**
   * For a by-reference pointer, the leading "*" is stripped, so reference r renders as "r" and not
   * "*r".
   */
  protected String dumpPointerDeref(PointerDeref expression) {
    String dumpLValue = dumpLValue(expression.getPointer());
    String result = dumpPointerDeref(dumpLValue);
    // The startsWith check keeps the result unchanged when the static helper has already cancelled
    // a leading "&" and added no "*".
    if (expression.getPointer().getType().isByRef() && result.startsWith(POINTER_DEREFERENCE)) {
      // omit pointer deref for C++ references in favor of C++ reference dereference
      result = result.substring(POINTER_DEREFERENCE.length());
    }
    return result;
  }

  /**
   * Dereferencing cancels an address-of: "&x" gives "x", while "p" gives "*p". A null name, as
   * when a this reference is hidden, gives "*null".
   */
  public static String dumpPointerDeref(String dumpLValue) {
    if (dumpLValue == null) {
      return POINTER_DEREFERENCE + "null";
    }
    else if (dumpLValue.startsWith("&")) {
      return dumpLValue.substring("&".length());
    }
    else {
      return POINTER_DEREFERENCE + dumpLValue;
    }
  }

  protected String dumpThisReference(ThisReference expression) {
    return expression.toString();
  }

  /**
   * A null or empty parent name yields the bare field name. If the field name collides with one in
   * a supertype of its declaring type, the declaring type is inserted. For example, parent f,
   * declaring type B and field x give "f.B.x" with the "." operator.
   */
  private String
      concatFieldName(ILValue parent, FieldAccess field, String sFieldAccessOperator) {
    String sFieldName = field.getField().getName();

    String sParentName = dumpLValue(parent);
    if (sParentName == null || sParentName.length() == 0) {
      return sFieldName;
    }

    IModelField sourceField = field.getField();

    //for field hiding in Java: f.field -> f.<declaring super type>.field)
    if (UModelField.checkFieldCollisionWithSuperTypes(sourceField.getDeclaringType(), sFieldName)) {
      return sParentName + sFieldAccessOperator + sourceField.getDeclaringType().getName() + '.' + sFieldName;
    }

    return sParentName + sFieldAccessOperator + sFieldName;
  }

  /**
   * Static so that other code can apply the same test. Here it decides whether dumpField skips the
   * parent prefix.
   */
  public static boolean shouldDumpFakeField(IModelField modelField) {
    return modelField instanceof FakeModelField && ((FakeModelField) modelField).isNotNice();
  }

  /**
   * The prefix added by dumpPointerDeref and stripped again for by-reference pointers.
   */
  public static final String POINTER_DEREFERENCE = "*";
  public static final String OBJECT_FIELD_SELECTION = ".";
  public static final String POINTER_FIELD_SELECTION = "->";
  public static final String ARRAY_SELECTION = "[]";
}
