/*
 * Marker type for modifier-like nodes; it adds no methods of its own.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

public interface IXExtendedModifier extends IXSyntaxTreeNode {

}
