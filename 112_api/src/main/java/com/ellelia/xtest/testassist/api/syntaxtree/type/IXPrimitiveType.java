/*
 * Primitive type node; it refines the type node contract without adding members.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.type;

public interface IXPrimitiveType extends IXType {

}
