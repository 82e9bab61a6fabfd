package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved package.
 */
public interface IXPackageBinding extends IXBinding {
}
