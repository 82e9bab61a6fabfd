package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved field, parameter or local variable.
 */
public interface IXVariableBinding extends IXBinding {
}
