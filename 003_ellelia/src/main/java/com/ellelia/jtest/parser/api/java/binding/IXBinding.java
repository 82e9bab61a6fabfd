package com.ellelia.jtest.parser.api.java.binding;

/**
 * The resolved meaning of a name.
 */
public interface IXBinding {
}
