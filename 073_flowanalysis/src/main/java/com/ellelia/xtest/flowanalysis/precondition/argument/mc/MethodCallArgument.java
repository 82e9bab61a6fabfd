/*
 * Models a call expression as a precondition argument: a receiver argument, a displayed signature,
 * a return type, the call's parameter arguments and a call number kept by the base class. It is
 * built either from a control-flow call node, which supplies the signature, return type and
 * function-pointer flag, or from a bare signature and return type with no node. Names join the
 * receiver's name with parent, then "." or "->", then the signature. Containment, equality and
 * hashing combine receiver, signature, return type and parameters. Cloning goes through the shared
 * identity map, so receivers and parameters that are shared in the original stay shared in the
 * copy.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.mc;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.PointerDerefArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.flowanalysis.precondition.presentation.UPresentation;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Represents method call.
 */
public class MethodCallArgument extends CallableVariableArgument {
    /**
     * Type of object that represents calling raw method. It may contain inside
     * another MethodCallArgument that represents a method on which current method is called.
     */
    private TypedArgument _targetObject;
    /**
     * Describes called method signature for example print(int), setEn, clear etc
     */
    private String _sMethodSignature;
    /**
     * Return type.
     */
    private IModelGeneralType _returnType;
    /**
     * Parameters that are used to call method.
     */
    private Argument[] _params;
    /**
     * Method represented by this instance is called via function pointer.
     */
    private boolean _bFuncPtrCall;

    /**
     * Call node this argument was built from; null after the signature-only constructor, in which
     * case match returns false and clones are rebuilt through that same constructor.
     */
    private IMethodCall _methodCall;

    /**
     * Reads the return type from the descriptor's target method and the function-pointer flag from
     * the descriptor's target object, so the descriptor must resolve a target method; the
     * signature is the presentation of the whole call.
     */
    public MethodCallArgument(TypedArgument targetObject, Argument[] params,
            IMethodCall methodCall, int callNumber) {
        super(callNumber);
        IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
        IModelMethod targetMethod = descriptor.getTargetMethod();
        _targetObject = targetObject;
        _sMethodSignature = UPresentation.getMethodCallPresentation(methodCall);
        _params = params;
        _returnType = targetMethod.getReturnGeneralType();
        _bFuncPtrCall = isMethodCallViaFunctionPointer(methodCall);
        _methodCall = methodCall;
    }

    /**
     * Builds a call with no call node: call number 1, no parameters until setParams is used, and
     * the function-pointer flag left false.
     */
    public MethodCallArgument(TypedArgument targetObject, String sMethodSignature,
            IModelGeneralType returnType) {
        super(1);
        _targetObject = targetObject;
        _sMethodSignature = sMethodSignature;
        _returnType = returnType;
        _params = Argument.EMPTY;
    }

    ///////////////////////////////////////////////////////////////////////////
    // implementations interface method from basic abstract argument classes //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
        // The receiver and every parameter are copied through the shared identity map, so an
        // argument reachable twice in the original maps to one copy.
        TypedArgument copyOfTargetObject = cloneTargetObject(clones);
        Argument[] paramsCopy;
        // An empty parameter array is replaced by the shared Argument.EMPTY rather than a new
        // zero-length array.
        if (_params.length == 0) {
            paramsCopy = Argument.EMPTY;
        } else {
            paramsCopy = new Argument[_params.length];
            for (int i = 0; i < _params.length; i++) {
                paramsCopy[i] = (Argument)UDeepCloning.getClone(clones, _params[i]);
            }
        }

        MethodCallArgument methodCallArgument = null;
        if (_methodCall != null) {
            // The constructor recomputes the signature from the call, so the current one, which
            // setMethodSignature may have changed, is set afterwards.
            methodCallArgument = new MethodCallArgument(copyOfTargetObject, paramsCopy, _methodCall, getCallNumber());
            methodCallArgument._sMethodSignature = _sMethodSignature;
        } else {
            methodCallArgument = new MethodCallArgument(copyOfTargetObject, _sMethodSignature, _returnType);
            methodCallArgument.setParams(paramsCopy);
        }
        // Both flags are copied explicitly: the node-based constructor recomputes the
        // function-pointer flag from the call, so a flag cleared by clearFuncPtrCallFlag would
        // otherwise come back, and the signature-only constructor leaves it false.
        methodCallArgument.setShouldShowCallNumber(shouldShowCallNumber());
        methodCallArgument._bFuncPtrCall = _bFuncPtrCall;
        return methodCallArgument;
    }

    private TypedArgument cloneTargetObject(IdentityHashMap clones) throws CloneNotSupportedException {
        if (_targetObject == null) {
            return null;
        }
        // If the map yields something that is not a TypedArgument, the copy gets no receiver at
        // all.
        final Argument clone = (Argument)UDeepCloning.getClone(clones, _targetObject);
        return clone instanceof TypedArgument ?
                        (TypedArgument)clone //
                        : null;
    }

    @Override
    public TypedArgument getParent() {
        return _targetObject;
    }

    /**
     * @return parameters used to call the method
     */
    public Argument[] getParams() {
        return _params;
    }

    /**
     * Clears the flag marking that the method is called via function pointer.
     */
    public void clearFuncPtrCallFlag() {
        _bFuncPtrCall = false;
    }

    public boolean isFuncPtrCall() {
        return _bFuncPtrCall;
    }

    /**
     * @return method signature eg. setEn or print(String), clear etc
     */
    public String getMethodSignature() {
        return _sMethodSignature;
    }

    public void setMethodSignature(String sMethodSignature) {
        _sMethodSignature = sMethodSignature;
    }

    public void setTargetObject(TypedArgument targetObject) {
        _targetObject = targetObject;
    }

    public void setParams(Argument[] params) {
        _params = params;
    }

    /**
     * @return if fun ptr call then FuncPtrCall if not MethodCall
     */
    @Override
    public String getKind() {
        // The kind follows the function-pointer flag alone, so clearing that flag also turns a
        // FuncPtrCall into a MethodCall for callers that inspect the kind.
        if (_bFuncPtrCall) {
            return "FuncPtrCall";
        } else {
            return "MethodCall";
        }
    }

    /**
     * @return return type of method
     */
    @Override
    public IModelGeneralType getType() {
        return _returnType;
    }

    @Override
    public String getVariableDescriptionType() {
        return getThisArgumentDescriptionType();
    }

    /**
     * @return Name of the argument includes method signature and call number,
     * method signature includes method name and optionally parameters,
     * for example {@code print(int)#4}
     */
    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder(_sMethodSignature);
        // The call-number suffix is added only when the base class asks for it and the global
        // method-call description output format is off; with that format on, the name is the bare
        // signature.
        if (shouldShowCallNumber() && !FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
            sb.append(getCallNumberSuffix());
        }
        return sb.toString();
    }

    /*
     * @return name with parent object if it exists, for example {@code obj.print(int)#4}
     */
    @Override
    public String getNameWithParent() {
        // The receiver part comes first and is empty when there is no receiver, so a call without
        // one yields just its name.
        StringBuilder sb = new StringBuilder();
        sb.append(getTargetObjectPresentation());
        sb.append(getName());
        return sb.toString();
    }

    private String getTargetObjectPresentation() {
        if (_targetObject == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // For a dereferenced pointer the deref itself is skipped and its parent is named, followed
        // by "->"; for a function-pointer call the separator is left out and the name follows the
        // parent directly. Any other receiver is joined with ".".
        if (_targetObject instanceof PointerDerefArgument) {
            sb.append(UArgument.getNameWithParent(((PointerDerefArgument)_targetObject).getParent()));
            if (!isFuncPtrCall()) {
                sb.append("->");
            }
        } else {
            sb.append(UArgument.getNameWithParent(_targetObject));
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * @return if needed arguments are defined return true
     */
    @Override
    public boolean isCorrect() {
        // A receiver that is itself incorrect makes the call incorrect, and so does a signature of
        // exactly "?"; a missing receiver is allowed.
        if (_targetObject != null && !_targetObject.isCorrect()) {
            return false;
        }
        if ("?".equals(_sMethodSignature)) {
            return false;
        }
        return true;
    }

    @Override
    public String getSignature() {
        return _sMethodSignature;
    }

    @Override
    public boolean contains(Argument argument, boolean bConsiderParameters) {
        // Parameters are searched only when the caller asks for them and the global method-call
        // description format is on; a parameter matches by equality or by containing the argument
        // at any depth. Otherwise, or when no parameter matches, the check falls to
        // parentContains.
        if (bConsiderParameters && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
            for (Argument param : _params) {
                if (param.equals(argument) || param.contains(argument, bConsiderParameters)) {
                    return true;
                }
            }
        }
        return parentContains(argument, bConsiderParameters);
    }

    @Override
    public boolean contains(ILValue value) {
        // Same gate on the global format as the other contains, but with no caller flag; after the
        // parameters only the receiver is searched, and a call without a receiver yields false.
        if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
            for (Argument param : _params) {
                if (param.contains(value)) {
                    return true;
                }
            }
        }
        return _targetObject != null ?
                        _targetObject.contains(value) //
                        : false;
    }

    private boolean isMethodCallViaFunctionPointer(IMethodCall methodCall) {
        IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
        ITyped methodCallTargetObject = descriptor.getTargetObject();
        // Only a call with a target object can be a function-pointer call: its type, with typedefs
        // and const stripped, must have a member-pointer element type.
        if (methodCallTargetObject != null) {
            IModelGeneralType targetObjectType = UModelGeneralType.stripTypedefsAndConst(methodCallTargetObject.getType());
            if (targetObjectType.getElementType() instanceof IMemberPointerGeneralType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitMethodCallArgument(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                         Object implementations                        //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return hash code of target object, method signature, return type and parameters
     */
    @Override
    public int hashCode() {
        // Mixes the base hash, the receiver when present, the signature, the return type and the
        // element-wise parameter hashes with multiplier 29. These are the fields equals compares,
        // so equal calls hash alike; signature and return type must be non-null here.
        int hash = 7 + super.hashCode();
        if (_targetObject != null) {
            hash = 29 * hash + _targetObject.hashCode();
        }
        hash = 29 * hash + _sMethodSignature.hashCode();
        hash = 29 * hash + _returnType.hashCode();
        hash = 29 * hash + Arrays.hashCode(_params);
        return hash;
    }

    public boolean match(AbstractMethodMatcher matcher) {
        // Matching needs the model method from the call node, so a call built from a bare
        // signature never matches.
        IModelMethod modelMethod = getModelMethod();
        return modelMethod != null ?
                        matcher.match(modelMethod) //
                        : false;
    }

    public IMethodCall getMethodCall() {
        return _methodCall;
    }

    private IModelMethod getModelMethod() {
        if (_methodCall == null) {
            return null;
        }
        IMethodCall.Descriptor descriptor = _methodCall.getBinaryDescriptor();
        return descriptor.getTargetMethod();
    }

    public boolean equalsIgnoringParameters(Object obj) {
        // Compares base-class state, the receiver (two nulls are equal, one null is not), the
        // signature and the return type but not the parameters, so two calls of the same method on
        // the same receiver that differ only in their parameter arguments are equal here.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof MethodCallArgument)) {
            return false;
        }
        final MethodCallArgument other = (MethodCallArgument)obj;
        if (!targetObjectsAreEqual(_targetObject, other._targetObject)) {
            return false;
        }
        if (!_sMethodSignature.equals(other._sMethodSignature)) {
            return false;
        }
        if (!_returnType.equals(other._returnType)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodCallArgument)) {
            return false;
        }
        final MethodCallArgument other = (MethodCallArgument)obj;
        if (!equalsIgnoringParameters(obj)) {
            return false;
        }
        // Parameters are compared element by element with equals, so arrays of different length or
        // order differ.
        if (!Arrays.equals(_params, other._params)) {
            return false;
        }
        return true;
    }

    private boolean targetObjectsAreEqual(TypedArgument thisTargetObject, TypedArgument otherTargetObject) {
        if ((thisTargetObject == null) && (otherTargetObject == null)) {
            return true;
        } else if ((thisTargetObject == null) || (otherTargetObject == null)) {
            return false;
        } else {
            return thisTargetObject.equals(otherTargetObject);
        }
    }

    /**
     * Describes the method call with its call number and parameters.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getPresentation());
        sb.append(" call number: ").append(getCallNumber());
        sb.append(" Parameters: [");
        // Separators go only between parameters, so two parameters a and b print as "[a, b] " and
        // no parameters print as "[] ".
        for (int i = 0; i < _params.length; i++) {
            sb.append(_params[i]);
            if (i < _params.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("] ");
        return sb.toString();
    }
}
