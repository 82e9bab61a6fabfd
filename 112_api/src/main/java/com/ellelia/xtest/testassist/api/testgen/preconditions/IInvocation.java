package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;

/**
 * Provides interface to access invocation details for test preconditions.
 *
 */

public interface IInvocation {

    /**
     * Return the name of the method being invoked.
     *
     * @return name of the method.
     */
    public String getMethodName();

    /**
     * Return the list of parameter types of the method.
     *
     * @return the list of parameter types of the method.
     */
    public IModelType[] getParameterTypes();

    /**
     * Return the list of parameter names of the method.
     *
     * @return the list of parameter names of the method.
     */
    public String[] getParameterNames();

    /**
     * Return the return type of the method.
     *
     * @return return type of the method.
     */
    public IModelType getReturnType();

    /**
     * Returns {@code IModelMethod} object for the method.
     *
     * @return {@code IModelMethod} object for the method.
     */
    public IModelMethod getMethod();

}
