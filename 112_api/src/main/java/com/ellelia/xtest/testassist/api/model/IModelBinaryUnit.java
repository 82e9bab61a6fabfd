package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a binary unit (i.e., .class file).
 */
public interface IModelBinaryUnit extends IModelUnit {

}
