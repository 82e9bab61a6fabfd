package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved type.
 */
public interface IXTypeBinding extends IXBinding {
}
