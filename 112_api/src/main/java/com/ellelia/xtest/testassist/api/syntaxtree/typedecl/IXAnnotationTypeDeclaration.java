/*
 * Annotation type declaration; it adds nothing to the shared type declaration contract.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.typedecl;

public interface IXAnnotationTypeDeclaration extends IXAbstractTypeDeclaration {
}
