/*
 * A plain modifier node; a kind of extended modifier that adds no methods.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

public interface IXModifier extends IXExtendedModifier {

}
