package com.ellelia.xtest.testassist.api.model;

/**
 * A type that can carry generic information: parameterized instances, raw types, type variables,
 * wildcards and captures. getTypeParameters returns type arguments, such as String for
 * Vector<String>, not declared parameters. getBounds and getBound differ: the first lists a
 * variable's or intersection's bounds, such as [Number, Serializable]; the second is a wildcard's
 * single bound, or null.
 */
public interface IParameterizableType extends IModelType {

  /**
   * Returns <code>true</code> if the type is a parameterized instance of a
   * generic type. This method returns <code>false</code> for generic type
   * declarations. This method returns <code>false</code> for types declared
   * with raw types.
   * <p>
   * For example, this method returns <code>true</code> for the type
   * <code>Vector&lt;String></code>.
   * <p>
   * Use {@link IParameterizableType#getRawType()} for the raw version of
   * the parameterized type, which does not have type arguments.
   *
   * @return <code>true</code> if the type is an instance of a generic type;
   *         <code>false</code> otherwise
   */
  boolean isParameterized();

  /**
   * Returns <code>true</code> if the type is a type variable. A type variable
   * is the abstraction for a type argument.
   *
   * @return <code>true</code> if the type is a type variable;
   *         <code>false</code> otherwise
   * @see IParameterizableType#getTypeParameters
   */
  boolean isTypeVariable();

  /**
   * Returns <code>true</code> if the type is a wildcard type. A wildcard type
   * has a bound (extends or super) and has no type arguments.
   * <p>
   * For example, <code>Vector&lt;? extends Number&gt;</code> is
   * a parameterized type with a wildcard type as its type argument.
   *
   * @return <code>true</code> if the type is a wildcard type;
   *         <code>false</code> otherwise
   * @see IParameterizableType#getBound
   */
  boolean isWildcard();

  /**
   * Returns <code>true</code> if the type is a capture of a wildcard.
   *
   * @return <code>true</code> if the type is a capture of a wildcard;
   *         <code>false</code> otherwise
   */
  boolean isCapture();

  /**
   * Returns the raw type for this type. The raw type representation is as
   * follows:
   * <ul>
   * <li>If this type is a parameterized instance of a generic type, return
   * its generic type.</li>
   * <li>If this type is a raw type, return the erasure of this type.</li>
   * <li>If this type is an array, return an array of the raw type.</li>
   * <li>Otherwise, return this type.</li>
   * </ul>
   *
   * If this type is a non-generic type, however, it is its own raw type.
   * <p>
   * For example, the raw type of <code>List</code> is
   * <code>List</code>; the raw type of <code>List&lt;?></code> is
   * <code>List</code>; the raw type of <code>List[]</code> is
   * <code>List[]</code> as well.
   *
   * @return the raw type reference
   */
  IModelType getRawType();

  /**
   * Returns the type arguments of the parameterized type, or, for a
   * parameterized method, the type arguments.  Primitive types, reference
   * types, and wildcard types can appear as type arguments.
   * Returns an empty array when this type has no type arguments (which is the
   * case for simple types, type variables, and wildcard types).
   *
   * @return a possibly-empty array of type arguments
   */
  IModelType[] getTypeParameters();

  /**
   * Returns the bounds of a type (the type arguments of the type variable or
   * the bounds of the wildcard). A type variable without an extends clause
   * has the bound Object. For an intersection type the list of bounds is
   * returned, consisting of the erased type and all the top level interfaces.
   * <p>
   * For example <code>B</code> in
   * <code>class C&lt;B extends Number &amp; Serializable&gt;</code> is bounded by
   * [Number, Serializable].
   * </p>
   * Primitive types do not have bounds, which is represented by an empty
   * collection. When this type is the special "null" type, this operation
   * returns null.
   *
   * @return a possibly-empty array of type arguments
   * @see IParameterizableType#getBound
   */
  IModelType[] getBounds();

  /**
   * Returns the bound of a wildcard type. <code>null</code> is returned if this
   * is not a wildcard type, or if the wildcard type is unbound.
   *
   * @return the upper or lower bound of a wildcard type; or
   *              <code>null</code> if this is not a wildcard type or the
   *              wildcard type is unbound
   * @see IParameterizableType#isWildcard
   */
  IModelType getBound();

}
