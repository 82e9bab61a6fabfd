package com.ellelia.xtest.testassist.api.model;

/**
 * An annotation declared on an annotatable model element (unit, method, field or parameter).
 */
public interface IModelAnnotation extends IModelElement {

  /**
   * Returns the value of the annotation member of the given name, converted to the expected type
   * where the member's value allows it (an array type for array members).
   *
   * @param sMemberName the member name
   * @param expectedType the type the caller expects
   * @return the value, or <code>null</code> if the member has no value
   */
  Object getMemberValue( String sMemberName, Class<?> expectedType );

}
