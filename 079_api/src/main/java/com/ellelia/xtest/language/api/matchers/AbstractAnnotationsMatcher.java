package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * Matches methods by an annotation: the method matches when the annotations given by the subclass
 * contain one of the given type whose members hold allowed values (when allowed values are given
 * for a member, one of its values must be among them).
 * 
 * @param <A> type of the associated objects
 */
public abstract class AbstractAnnotationsMatcher<A> extends AbstractMethodMatcher<A> {

  private final String _sAnnotationName;
  private final Map<String, String[]> _availableMemberValues;

  protected AbstractAnnotationsMatcher( String sAnnotationName ) {
    this( sAnnotationName, new HashMap<String, String[]>() );
  }

  protected AbstractAnnotationsMatcher( String sAnnotationName, HashMap<String, String[]> availableMemberValues ) {
    _sAnnotationName = sAnnotationName;
    // The map is kept as passed, so later changes to it change what matches.
    _availableMemberValues = availableMemberValues;
  }

  /**
   * Returns the annotations to check for the method.
   */
  protected abstract IModelAnnotation[] getAnnotations( IModelMethod method );

  @Override
  public boolean match( IModelMethod method, IModelType type ) {
    for( IModelAnnotation annotation : getAnnotations( method ) ) {
      // The name must be equal; the first annotation of that name with allowed values is enough.
      if( _sAnnotationName.equals( UModelAnnotation.getAnnotationName( annotation ) ) && hasAvailableValues( annotation ) ) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAvailableValues( IModelAnnotation annotation ) {
    for( Map.Entry<String, String[]> entry : _availableMemberValues.entrySet() ) {
      // Every member listed must have an allowed value. An empty map accepts any annotation with
      // the name.
      if( !containsAny( entry.getValue(), annotation.getMemberValues( entry.getKey() ) ) ) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsAny( String[] asAllowed, String[] asValues ) {
    // A member with no values fails the check.
    for( String sValue : asValues ) {
      for( String sAllowed : asAllowed ) {
        if( sAllowed.equals( sValue ) ) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String getStringRepresentation() {
    return _sAnnotationName;
  }
}
