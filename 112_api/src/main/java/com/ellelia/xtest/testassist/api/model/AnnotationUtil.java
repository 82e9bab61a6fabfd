package com.ellelia.xtest.testassist.api.model;

import java.lang.reflect.Array;

/**
 * Static helpers for reading typed member values out of an IModelAnnotation; not meant to be
 * instantiated.
 */
public class AnnotationUtil {

  private AnnotationUtil() {}

  /**
   * Gets the value of a member of an annotation.
   * @param annotation
   * @param expectedType
   * @param memberNames
   * @return the value of the first member whose value is of the expected type, or null
   */
  public static <T> T getAnnotationValue( IModelAnnotation annotation, Class<T> expectedType,
                                                  String...memberNames ) {
    // Names are tried in order. A member whose value is missing or of another type is skipped, so
    // the next name is tried.
    for( String memberName : memberNames ) {
      Object value = annotation.getMemberValue( memberName, expectedType );
      if( expectedType.isInstance( value ) ) {
        return expectedType.cast( value );
      }
    }
    return null;
  }
  
  /**
   * Gets the first element of an array value within an annotation.
   *
   * @param annotation Annotation to extract value from
   * @param returnObjectType Type of a single element of the array value
   * @param memberNames A sequence of names to try. Returns the first element of the first one found, or null.
   * @return A single value from the selected annotation
   */
  public static <T> T getSingleAnnotationValue( IModelAnnotation annotation, Class<T> returnObjectType,
                                                        String...memberNames ) {
    for( String memberName : memberNames ) {
      Object singleValue = null;
      // A zero-length array of the element type is made only to obtain its Class, e.g.
      // String[].class for String.class.
      Class<?> arrType = Array.newInstance( returnObjectType, 0 ).getClass();
      Object value = annotation.getMemberValue( memberName, arrType );
      // An empty array or a non-array value yields no element, and the next member name is tried.
      if( ( value instanceof Object[] ) && ( ( (Object[]) value ).length > 0 ) ) {
        singleValue = ( (Object[]) value )[ 0 ];
      }
      // Only element 0 is checked. If it has the wrong type, later elements are not tried; the
      // next member name is.
      if( returnObjectType.isInstance( singleValue ) ) {
        return returnObjectType.cast( singleValue );
      }
    }
    return null;
  }

}
