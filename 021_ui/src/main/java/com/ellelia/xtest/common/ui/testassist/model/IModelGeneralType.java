package com.ellelia.xtest.common.ui.testassist.model;

/**
 * Name of class, method return type, method argument
 */
public interface IModelGeneralType {
   /**
    * Queries on a type reference; none of them declares ModelException.
    */
   boolean isVoid();

   boolean isPrimitive();

   boolean isEnum();

   String getQName();
}
