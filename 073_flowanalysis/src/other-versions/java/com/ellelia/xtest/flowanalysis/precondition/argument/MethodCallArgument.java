/*
 * Represents the result of a method call inside a precondition: an optional target object, a
 * signature used for display and equality, the return type, the parameter arguments and a call
 * number that tells repeated calls apart. One constructor derives signature, return type and the
 * function-pointer flag from an IMethodCall and keeps it; the other takes plain values and keeps
 * no call, so both match methods then return false. Text forms combine the target's presentation
 * with the signature and, unless the number is -1, a "#n" suffix. Equality uses signature, target
 * and number, while ordering uses only the number.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.SingleVariableArgument;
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

public class MethodCallArgument extends SingleVariableArgument implements Comparable<MethodCallArgument> {

    /**
     * Null means a call without a target; kind, signature, description type and presentation then
     * leave out the target part.
     */
    private TypedArgument _targetObject;

    private String _sMethodSignature;
    private IModelGeneralType _returnType;
    private Argument[] _params;

    /**
     * The value -1 turns off the "#n" suffix in the unwrapped presentation.
     */
    private int _methodCallNumber;
    private boolean _bFuncPtrCall;

    /**
     * Set only by the first constructor; match and getModelMethod return false or null when it is
     * null.
     */
    private IMethodCall _methodCall;

    public MethodCallArgument(TypedArgument targetObject,
        Argument[] params,
        IMethodCall methodCall,
        int methodCallNumber) {
        // The call must be non-null, and its descriptor must supply a target method, whose return
        // type becomes this argument's type.
        IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
        IModelMethod targetMethod = descriptor.getTargetMethod();

        _targetObject = targetObject;
        _sMethodSignature = UPresentation.getMethodCallPresentation(methodCall);
        _params = params;
        _returnType = targetMethod.getReturnGeneralType();
        _methodCallNumber = methodCallNumber;
        _bFuncPtrCall = isMethodCallViaFunctionPointer(methodCall);

        _methodCall = methodCall;
    }

    /**
     * Leaves _methodCall null and _bFuncPtrCall false.
     */
    public MethodCallArgument(TypedArgument targetObject,
        String sMethodSignature,
        IModelGeneralType returnType,
        Argument[] params,
        int methodCallNumber) {

        _targetObject = targetObject;
        _sMethodSignature = sMethodSignature;
        _returnType = returnType;
        _params = params;
        _methodCallNumber = methodCallNumber;

    }

    /**
     * The copy keeps the call object when there is one, and copies the function pointer flag and
     * the signature explicitly because neither constructor restores a value that may have been
     * cleared or set.
     */
    @Override
    public VariableArgument copy() {
        TypedArgument copyOfTargetObject = _targetObject != null ? _targetObject.copy() : null;
        Argument[] paramsCopy;
        // An empty parameter array is replaced by Argument.EMPTY; otherwise each parameter is
        // copied one by one, so _params must not be null.
        if (_params.length == 0) {
            paramsCopy = Argument.EMPTY;
        } else {
            paramsCopy = new Argument[_params.length];
            for (int i = 0; i < _params.length; i++) {
                paramsCopy[i] = _params[i].copy();
            }
        }

        MethodCallArgument methodCallArgument = null;
        if (_methodCall != null) {
            methodCallArgument = new MethodCallArgument(copyOfTargetObject, paramsCopy, _methodCall, _methodCallNumber);
        } else {
            methodCallArgument = new MethodCallArgument(copyOfTargetObject, _sMethodSignature, _returnType, paramsCopy, _methodCallNumber);
        }

        methodCallArgument._bFuncPtrCall = _bFuncPtrCall;
        methodCallArgument._sMethodSignature = _sMethodSignature;

        return methodCallArgument;
    }

    public int getCreationNumber() {
        return _methodCallNumber;
    }

    public TypedArgument getTargetObject() {
        return _targetObject;
    }

    public Argument[] getParams() {
        // Returns the stored array itself, so writes into it change this argument.
        return _params;
    }

    public void clearFuncPtrCallFlag() {
        _bFuncPtrCall = false;
    }

    public boolean isFuncPtrCall() {
        return _bFuncPtrCall;
    }

    public String getMethodSignature() {
        return _sMethodSignature;
    }

    public void setCallNumber(int methodCallNumber) {
        _methodCallNumber = methodCallNumber;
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

    @Override
    public String getKind() {
        // With a target of kind K this gives "K.MethodCall", or "K.FuncPtrCall" for a call through
        // a member function pointer.
        if (_targetObject == null) {
            return "MethodCall";
        }
        if (_bFuncPtrCall) {
            return createMessage(_targetObject.getKind(), "FuncPtrCall", ".");
        } else {
            return createMessage(_targetObject.getKind(), "MethodCall", ".");
        }
    }

    @Override
    public IModelGeneralType getType() {
        return _returnType;
    }

    @Override
    public String getVariableDescriptionType() {
        // With a target, joins the target's description type and this argument's own with "|",
        // e.g. "T|R".
        String sThisType = getThisArgumentDescriptionType();
        if (_targetObject == null) {
            return sThisType;
        }
        return createMessage(_targetObject.getVariableDescriptionType(), sThisType, "|");
    }

    @Override
    public String getUnwrapedPresentation() {
        // For target text "obj.", signature S and number 2 this yields "obj.S#2"; with number -1
        // it yields "obj.S".
        if (showPresentationWithMethodCallNumber()) {
            String sPresentationWithoutCallNumber = getPresentationWihtoutCallNumber();

            StringBuilder sb = new StringBuilder();
            sb.append(sPresentationWithoutCallNumber);
            sb.append("#").append(_methodCallNumber);

            return sb.toString();

        } else {
            return getPresentationWihtoutCallNumber();
        }
    }

    private boolean showPresentationWithMethodCallNumber() {
        return _methodCallNumber != -1;
    }

    public String getPresentationWihtoutCallNumber() {
        String sTargetObjectPresentation = getTargetObjectPresentation();

        StringBuilder sb = new StringBuilder();
        sb.append(sTargetObjectPresentation);
        sb.append(_sMethodSignature);

        return sb.toString();
    }

    /**
     * A pointer-dereference target is shown through its pointer followed by "->", or by nothing
     * for a function-pointer call, so the signature follows the pointer directly; any other target
     * gets a trailing ".".
     */
    private String getTargetObjectPresentation() {
        if (_targetObject == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (_targetObject instanceof PointerDerefArgument) {
            sb.append(UArgument.getUnwrapedPresentation(((PointerDerefArgument)_targetObject).getPointerArgument()));
            if (!_bFuncPtrCall) {
                sb.append("->");
            }
        } else {
            sb.append(UArgument.getUnwrapedPresentation(_targetObject));
            sb.append(".");
        }

        return sb.toString();
    }

    @Override
    public boolean isCorrect() {
        if (_targetObject != null) {
            if (!_targetObject.isCorrect()) {
                return false;
            }
        }

        // A signature of "?" marks the call as not correct even when the target is correct.
        return !"?".equals(_sMethodSignature);
    }

    @Override
    public String getSignature() {
        if (_targetObject == null) {
            return _sMethodSignature;
        }
        return createMessage(_targetObject.getSignature(), _sMethodSignature, "|");
    }

    @Override
    public boolean contains(Argument argument) {
        // Only the target is searched; parameters are not checked, so an argument used only as a
        // parameter is not contained.
        return _targetObject != null ? _targetObject.equals(argument) || _targetObject.contains(argument) : false;
    }

    @Override
    public boolean contains(ILValue value) {
        return _targetObject != null ? _targetObject.contains(value) : false;
    }

    private String createMessage(String targetObject, String methodCall, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(targetObject);
        sb.append(separator);
        sb.append(methodCall);
        return sb.toString();
    }

    private boolean isMethodCallViaFunctionPointer(IMethodCall methodCall) {
        ITyped methodCallTargetObject = methodCall.getBinaryDescriptor().getTargetObject();
        if (methodCallTargetObject != null) {
            IModelGeneralType targetObjectType = UModelGeneralType.stripTypedefsAndConst(methodCallTargetObject.getType());
            // Counts as a function-pointer call when the target's type, after stripping typedefs
            // and const, has a member pointer type as its element type.
            if (targetObjectType.getElementType() instanceof IMemberPointerGeneralType) {
                return true;
            }
        }

        return false;
    }

    private boolean targetObjectsAreEqual(TypedArgument first, TypedArgument second) {
        if (first == null && second == null) {
            return true;
        }

        if (first == null || second == null) {
            return false;
        }

        return first.equals(second);
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitMethodCallArgument(this);
    }

    @Override
    public int hashCode() {
        // Hashes only the signature, which equal objects always share, so hashing stays consistent
        // with equals.
        return _sMethodSignature.hashCode();
    }

    public boolean match(IMethodCall methodCall) {
        // Compares with the stored call object, so arguments built from plain values never match.
        return _methodCall == null ? false : _methodCall.equals(methodCall);
    }

    public boolean match(AbstractMethodMatcher matcher) {
        IModelMethod modelMethod = getModelMethod();
        return modelMethod != null ? matcher.match(modelMethod) : false;
    }

    private IModelMethod getModelMethod() {
        if (_methodCall == null) {
            return null;
        } else {
            return _methodCall.getBinaryDescriptor().getTargetMethod();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodCallArgument)) {
            return false;
        }

        MethodCallArgument other = ((MethodCallArgument)obj);
        return _sMethodSignature.equals(other._sMethodSignature)
            && targetObjectsAreEqual(_targetObject, other._targetObject)
            && _methodCallNumber == other._methodCallNumber;
    }

    @Override
    public int compareTo(MethodCallArgument other) {
        // Orders by call number alone, so two arguments with the same number compare as 0 even
        // when their signatures or targets differ.
        return Integer.compare(_methodCallNumber, other._methodCallNumber);
    }
}
