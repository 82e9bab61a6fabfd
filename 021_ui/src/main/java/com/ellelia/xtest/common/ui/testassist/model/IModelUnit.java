package com.ellelia.xtest.common.ui.testassist.model;

import java.util.List;

/**
 * Class, interface or enum in the test model, with its declared methods.
 */
public interface IModelUnit extends IModelElement {
   int getFlags() throws ModelException;

   boolean isInterface() throws ModelException;

   boolean isEnum() throws ModelException;

   /**
    * Generic class is the one which has methods with at least one argument of generic T type
    */
   boolean isGeneric() throws ModelException;

   String[] getTypeParameters() throws ModelException;

   /**
    * Element type is a wildcard, so callers can read the list but cannot add to it.
    */
   List<? extends IModelMethod> getMethods() throws ModelException;
}
