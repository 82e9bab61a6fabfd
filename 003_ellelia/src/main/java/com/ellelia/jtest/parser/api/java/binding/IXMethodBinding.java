package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved method or constructor.
 */
public interface IXMethodBinding extends IXBinding {
}
