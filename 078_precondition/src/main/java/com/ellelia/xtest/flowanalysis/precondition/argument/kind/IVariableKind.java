/*
 * String labels for the kind of variable or expression an argument refers to, held as interface
 * constants. KindSimpleExpressionVisitor assigns a subset of them while visiting expressions.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.kind;

public interface IVariableKind {
    /**
     * Default label. KindSimpleExpressionVisitor keeps it when none of its visit overrides run.
     */
    public static final String UNKNOWN = "Unknown";

    public static final String PARAMETER = "Parameter";

    public static final String FIELD_ACCESS = "FieldAccess";

    public static final String GLOBAL = "Global";

    public static final String LOCAL_VAR = "LocalVariable";

    public static final String LOCAL_STATIC_VAR = "LocalStaticVariable";

    /**
     * Unlike the other values, this one is lowercase, so string comparisons must match that exact
     * spelling.
     */
    public static final String THIS = "this";

    public static final String METHOD_CALL = "MethodCall";

    public static final String FUNC_PTR_METHOD_CALL = "FuncPtrCall";

    public static final String POINTER_DEREF = "PointerDeref";

    public static final String LENGTH = "Length";

    public static final String NEW_INSTANCE = "NewInstance";

    public static final String CLASS = "Class";

    public static final String ARRAY_ACCESS = "ArrayAccess";

    public static final String NEW_ARRAY = "NewArray";

    public static final String DECIMAL_CONSTANT = "DecimalConstant";

    public static final String INTEGER_CONSTANT = "IntegerConstant";

    public static final String STRING_CONSTANT = "StringConstant";

    public static final String BOOLEAN_CONSTANT = "BooleanConstant";

    public static final String TYPE_CONSTANT = "TypeConstant";
    
    public static final String NULL = "NullReference";
}
