package com.ellelia.xtest.testassist.api.model;

import com.ellelia.xtest.resource.api.IFile;

import java.util.List;

/**
 * Represents a unit (class, enum, annotation, or interface).
 */
public interface IModelUnit extends IModelElement {

  /**
   * Gets the flags or modifiers that belong to this unit.
   */
  int getFlags() throws ModelException;

  /**
   * Returns <code>true</code> if this unit is an interface.
   */
  boolean isInterface() throws ModelException;

  /**
   * Returns <code>true</code> if this unit is an enum.
   */
  boolean isEnum() throws ModelException;

  /**
   * Returns <code>true</code> if this unit is an annotation.
   */
  boolean isAnnotation() throws ModelException;

  /**
   * Returns <code>true</code> if this unit is anonymous.
   * @throws ModelException
   */
  boolean isAnonymous() throws ModelException;

  /**
   * Returns <code>true</code> if this unit represents a generic class or
   * interface.
   *
   * @return <code>true</code> if this type has type parameters, or
   *         <code>false</code> otherwise.
   */
  boolean isGeneric() throws ModelException;

  /**
   * Indicates if this unit is a binary unit (e.g., .class file).
   */
  boolean isBinary() throws ModelException;

  /**
   * Gets the parent (enclosing) unit of this unit.
   *
   * @return the parent unit or <code>null</code>.
   * @see #getDeclaringUnit()
   */
  IModelUnit getParentUnit();

  /**
   * Gets the declaring (enclosing) parent unit for this unit. If a unit is
   * nested within the invocation of a generic method, its declaring unit
   * will be within that scope.
   * <p>
   * For example, this method named <code>foo</code> has an anonymous inner
   * class nested within it:
   * <pre>
   *   public &lt;T&gt; void foo( T dummy ) {
   *     // nested anonymous class
   *     Iterator&lt;T&gt; i = new Iterator&lt;T&gt;() { ... }
   *   }
   * </pre>
   * <p>
   * The anonymous inner class is nested within the invocation of the generic
   * method <code>foo</code>. So, the declaring unit is
   * <code>foo</code>. Even though the unit of the method <code>foo</code>
   * is generic, this nested anonymous class' declaring methods are bound with
   * the inner class' generic definition. The T passed into its scope used by
   * the iterator is bound to the T scoped from the generic method.
   *
   */
  IModelUnit getDeclaringUnit();

  /**
   * The compilation unit containing this unit's declaration.
   */
  IModelCompilationUnit getParentCompilationUnit();

  /**
   * Returns an <code>array</code> containing all the type parameters of this
   * unit.
   */
  IModelType[] getTypeParameters() throws ModelException;

  /**
   * Gets a collection of method bindings for this unit, or an empty
   * collection if no methods exist in the unit.
   *
   * @return a list of method bindings.
   */
  List<? extends IModelMethod> getMethods() throws ModelException;

  /**
   * Gets a collection of field bindings for this unit, or an empty
   * collection if no fields exist in the unit.
   * 
   * @return a list of field bindings.
   */
  List<? extends IModelField> getFields() throws ModelException;

  /**
   * Gets the nested units declared within this unit.
   *
   * @return a list of types nested within this type.
   */
  List<? extends IModelUnit> getInnerUnits() throws ModelException;

  /**
   * Gets the superclass of this unit.
   *
   * @return the superclass of this unit, or <code>null</code> if this unit is
   *         a generic type or is an interface or the provided unit for
   *         {@link Object}.
   */
  IModelUnit getSuperclass() throws ModelException;

  /**
   * Gets the collection of interfaces that this unit implements.
   *
   * @return the collection of implemented interfaces or an empty collection.
   */
  List<? extends IModelUnit> getInterfaces() throws ModelException;

  /**
   * Gets the type of this unit.
   *
   * @return the type of this unit.
   */
  IModelType getModelType() throws ModelException;

  /**
   * Determine if this unit is a subtype of the given unit.
   * <p>
   * A type B is a <b>subtype</b> of a type A if type A is the superclass of
   * type B (unless B is Object) or if type A is found in the recursive walk
   * of the superinterfaces of type B or the superclass of type B.
   *
   * @param parent the unit in question the compare this unit to.
   * @return <code>true</code> if this unit is an instance of the given
   *         unit or <code>false</code> if it's not.
   */
  boolean inheritsFrom( IModelUnit parent ) throws ModelException;

  /**
   * The resource backing this unit, as for IModelCompilationUnit.getFile.
   */
  IFile getFile();

  /**
   * Package of the unit as a dotted name.
   */
  String getPackageName() throws ModelException;

  /**
   * The context this unit belongs to, which becomes unusable after dispose().
   */
  IModelContext getContext();
}
