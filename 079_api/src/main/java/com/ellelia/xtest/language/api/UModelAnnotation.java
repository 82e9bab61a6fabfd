package com.ellelia.xtest.language.api;

/**
 * Utility methods for annotations.
 */
public final class UModelAnnotation {

  private UModelAnnotation() {
  }

  /**
   * Returns the name of the annotation type: the fully qualified name for a simple type, the type
   * name otherwise.
   */
  public static String getAnnotationName( IModelAnnotation annotation ) {
    IModelGeneralType type = annotation.getType();
    // With no type the name is null, which findAnnotation never matches.
    if( type == null ) {
      return null;
    }
    // Simple types give their fully qualified name, so callers must search for them by that name.
    IModelType simpleType = type.isSimple() ? type.getSimpleType() : null;
    return simpleType != null ? simpleType.getFullyQualifiedName() : type.getName();
  }

  /**
   * Tells whether one of the annotations is of the type with the given name.
   */
  public static boolean containAnnotation( IModelAnnotation[] aAnnotations, String sAnnotationName ) {
    return findAnnotation( aAnnotations, sAnnotationName ) != null;
  }

  /**
   * Returns the first annotation of the type with the given name, or null.
   */
  public static IModelAnnotation findAnnotation( IModelAnnotation[] aAnnotations, String sAnnotationName ) {
    // A null array means not found.
    if( aAnnotations == null ) {
      return null;
    }
    for( IModelAnnotation annotation : aAnnotations ) {
      // The searched name must not be null, or any annotation throws; a null annotation name just
      // fails to match.
      if( sAnnotationName.equals( getAnnotationName( annotation ) ) ) {
        return annotation;
      }
    }
    return null;
  }
}
