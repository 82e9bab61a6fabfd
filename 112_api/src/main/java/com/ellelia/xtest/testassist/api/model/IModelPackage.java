package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a package encountered in an analyzed source file.
 */
public interface IModelPackage extends IModelElement {

}
