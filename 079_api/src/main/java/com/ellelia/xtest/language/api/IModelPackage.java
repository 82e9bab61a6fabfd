package com.ellelia.xtest.language.api;

/**
 * A package (namespace).
 */
public interface IModelPackage extends IModelElement {
}
