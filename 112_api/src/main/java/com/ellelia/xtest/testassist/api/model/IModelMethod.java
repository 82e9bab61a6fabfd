package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a method, constructor, or initializer of a unit.
 */
public interface IModelMethod extends IModelMember {

  /**
   * Returns <code>true</code> if this element represents a constructor.
   */
  boolean isConstructor() throws ModelException;

  /**
   * Returns <code>true</code> if this element represents a generic method
   * that does not inherit type parameters from its declaring type.
   *
   * @return <code>true</code> if this method has type parameters,
   *         <code>false</code> otherwise.
   */
  boolean isGeneric() throws ModelException;

  /**
   * Returns a collection of parameterized types belonging to this method.
   * <p>
   * For example, if this method is defined as
   * <pre>
   * public &lt;T, E> void foo(T arg1, E arg2) { }
   * </pre>
   * <p>
   * then the returned collection will contain the parameterized types
   * <b>T</b> and <b>E</b>.
   *
   * @return a collection of parameterized types of this method, or an empty
   *         collection if none are defined.
   * @throws ModelException
   */
  IModelType[] getTypeParameters() throws ModelException;

  /**
   * Gets the names of the formal parameters. If this method represents the
   * default constructor for an anonymous type, then the formal parameter
   * names are the same names as the parameter names for the superclass
   * constructor's declaration.
   *
   * @return the array parameter names, or an empty array.
   */
  String[] getParameterNames() throws ModelException;

  /**
   * Gets the formal parameter types. If this method represents the default
   * constructor for an anonymous type, then the formal parameter types are
   * the same names as the parameter type for the superclass constructor's
   * declaration.
   *
   * @return the formal parameter types, or an empty array.
   */
  IModelType[] getParameterTypes() throws ModelException;

  /**
   * Returns all annotations defined on the parameter at the given index. 
   * 
   * @param index zero-based index of the parameter whose annotations to retrieve.
   */
  IModelAnnotation[] getParameterAnnotations( int index ) throws ModelException;

  /**
   * Gets the parent type of this method.
   *
   * @return the declaring type.
   */
  IModelType getDeclaringType() throws ModelException;

  /**
   * Gets the return type for this method. This method returns
   * <code>null</code> for constructors.
   *
   * @return the return type, or <code>null</code> for constructors.
   */
  IModelType getReturnType() throws ModelException;

  /**
   * Gets the javadoc within the scope of this method.
   *
   * @return the javadoc or <code>null</code> if no javadoc is defined for
   *         this method.
   */
  String getJavadoc() throws ModelException;

  /**
   * Collection of thrown exceptions.
   *
   * @return the collection of the thrown exceptions or an empty collection
   *         if no exceptions are thrown.
   */
  IModelType[] getExceptionTypes();

  /**
   * Gets the key that uniquely identifies this method.
   *
   * @return the textual key.
   */
  String getKey();

  /**
   * Gets the key that uniquely identifies this method. The declaring type is
   * in the key and generic information is the declaration format (possibly
   * raw types).
   *
   * @return the declaration key.
   */
  String getDeclarationKey();

  /**
   * Check if this method has the same name and parameter types as the given
   * method. Similar to {@link IModelMethod#isEqualTo(IModelMethod)},
   * but doesn't compare parent types and return types.
   *
   * @param method the method to compare against.
   * @return <code>true</code> if this method has the same name and argument
   *         types as the given method or <code>false</code> otherwise.
   */
  boolean isSubsignature( IModelMethod method ) throws ModelException;

  /**
   * Check if this method is the same as the given method.
   *
   * @param method the method to compare against.
   * @return <code>true</code> if the two methods are the same or
   *         <code>false</code> otherwise.
   */
  boolean isEqualTo( IModelMethod method );

}
