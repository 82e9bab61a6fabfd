package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ReturnValueFakeParameter;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public interface IMethodCall extends ISingleDefinition, IExpression {
    /**
     * An immutable empty array.
     */
    IMethodCall[] EMPTY = new IMethodCall[0];

    /**
     * Return the called method
     *
     * @return The called method
     */
    public IModelMethod getTargetMethod();
    /**
     * Returns the object on which the method is called.
     * @return The object on which the method is called.
     */
    ITyped getTargetObject();
    /**
     * Return the list of actual parameters
     *
     * @return Array of the actual parameters. If there is no parameters, the array is an empty array (not null)
     */
    public ISimpleExpression[] getParameters();

    /**
     * Returns the call's parts as a separate Descriptor value.
     */
    Descriptor getDescriptor();

    /**
     * Tells whether the call passes its returned value through a fake first parameter (a
     * {@link ReturnValueFakeParameter}) instead of a defined variable.
     */
    default boolean hasFakeParameter() {
        ISimpleExpression[] parameters = getParameters();
        return parameters != null && parameters.length > 0
               && parameters[0] instanceof ReturnValueFakeParameter;
    }

    /**
     * Returns the call as it is executed: all actual parameters, the fake one included.
     */
    default Descriptor getBinaryDescriptor() {
        return getDescriptor();
    }

    /**
     * Returns the call as it is written in the source: without the fake first parameter, which is
     * reported as the defined variable when the call has no other one. Without a fake parameter
     * this is the same object as {@link #getBinaryDescriptor()}.
     */
    default Descriptor getSourceDescriptor() {
        Descriptor binary = getDescriptor();
        if (!hasFakeParameter()) {
            return binary;
        }
        ISimpleExpression[] parameters = binary.getParameters();
        ISimpleExpression[] sourceParameters = Arrays.copyOfRange(parameters, 1, parameters.length);
        ILValue definedVariable = binary.getDefinedVariable() != null
                                  ? binary.getDefinedVariable()
                                  : (ILValue)parameters[0];
        return new Descriptor(binary.getTargetMethod(), sourceParameters, definedVariable,
                              binary.getTargetObject());
    }

    /**
     * Mutable, serializable value holding the parts of a method call; equality and hash cover all
     * four fields, so changing a field through a setter changes both.
     */
    public static class Descriptor implements Serializable {
        private static final long serialVersionUID = 1L;
        private IModelMethod _targetMethod;
        private ISimpleExpression[] _parameters;
        private ILValue _definedVariable;
        private ITyped _targetObject;

        public Descriptor(IModelMethod targetMethod, ISimpleExpression[] parameters, ILValue definedVariable,
                          ITyped targetObject) {
            _targetMethod = targetMethod;
            // The array is stored as passed, not copied, so later changes to the caller's array
            // show through here and alter equals and hashCode.
            _parameters = parameters;
            _definedVariable = definedVariable;
            _targetObject = targetObject;
        }

        public IModelMethod getTargetMethod() {
            return _targetMethod;
        }

        public void setTargetMethod(IModelMethod targetMethod) {
            _targetMethod = targetMethod;
        }

        public ISimpleExpression[] getParameters() {
            return _parameters;
        }

        public void setParameters(ISimpleExpression[] parameters) {
            _parameters = parameters;
        }

        public ILValue getDefinedVariable() {
            return _definedVariable;
        }

        public void setDefinedVariable(ILValue definedVariable) {
            _definedVariable = definedVariable;
        }

        public ITyped getTargetObject() {
            return _targetObject;
        }

        public void setTargetObject(ITyped targetObject) {
            _targetObject = targetObject;
        }

        @Override
        public boolean equals(Object obj) {
            if ((obj instanceof Descriptor) == false) {
                return false;
            }
            Descriptor other = (Descriptor)obj;
            // Parameters are compared element by element with Arrays.equals; two null arrays are
            // equal, while null and an empty array are not.
            return Objects.equals(_targetMethod, other._targetMethod)
                    && Arrays.equals(_parameters, other._parameters)
                    && Objects.equals(_definedVariable, other._definedVariable)
                    && Objects.equals(_targetObject, other._targetObject);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode keeps the hash consistent with the element-wise equality used for
            // parameters.
            return Objects.hash(_targetMethod, Arrays.hashCode(_parameters), _definedVariable, _targetObject);
        }
    }
}
