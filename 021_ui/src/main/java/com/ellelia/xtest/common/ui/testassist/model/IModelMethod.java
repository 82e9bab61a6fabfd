package com.ellelia.xtest.common.ui.testassist.model;

/**
 * Method in the test model, tied to the unit that declares it.
 */
public interface IModelMethod extends IModelElement {
   IModelUnit getParentUnit();

   boolean isConstructor() throws ModelException;

   /**
    * Generic method is the one which has at least one argument of generic T type
    */
   boolean isGeneric() throws ModelException;

   /**
    * Raw modifier flags; their bit meaning is not defined here.
    */
   int getFlags() throws ModelException;

   String[] getParameterNames() throws ModelException;

   /**
    * Returns names of generic parameter types
    */
   String[] getTypeParameters() throws ModelException;

   /**
    * Types of the parameters, in the same order as getParameterNames.
    */
   IModelGeneralType[] getParameterTypes() throws ModelException;

   /**
    * Method return type, <code>null</code> if this method is a constructor
    */
   IModelGeneralType getReturnType() throws ModelException;
}
