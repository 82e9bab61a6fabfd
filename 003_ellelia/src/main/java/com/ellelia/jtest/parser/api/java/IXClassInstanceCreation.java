package com.ellelia.jtest.parser.api.java;

/**
 * A class instance creation (<code>new</code>).
 */
public interface IXClassInstanceCreation extends IXExpression {
}
