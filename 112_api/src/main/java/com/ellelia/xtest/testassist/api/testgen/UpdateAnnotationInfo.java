/*
 * Describes one pending change to an annotation, of the kind ITestGenerationContext collects per
 * element name, and rejects at construction any mix of member name, value and change type that the
 * annotation's shape does not allow. The shape comes from the fields: no name and no value is a
 * marker, no name with a value is a single-member annotation, and a name makes it a named member.
 * Instances are immutable and compare by value, with array values compared element by element.
 */
package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext.AnnotationChangeType;

import java.lang.reflect.Array;

/**
 * Holds information about how to update annotation on element which is being modified 
 */
public class UpdateAnnotationInfo {

  /**
   * Builds a marker change that replaces the whole annotation; it passes every check because name
   * and value are null.
   */
  public UpdateAnnotationInfo( String annotationName_i ) {
    this( annotationName_i, null, null, AnnotationChangeType.ReplaceAnnotation );
  }

  public UpdateAnnotationInfo( final String annotationName_i, final String memberName_i, 
      final Object memberValue_i, final AnnotationChangeType changeType_i ) 
  {
    // These checks run before the shape checks, so DeleteMember needs a member name and a null
    // value, and any other change type given a name needs a value.
    if( memberName_i != null && memberValue_i == null && changeType_i != AnnotationChangeType.DeleteMember ) {
      throw new IllegalArgumentException( "Member value is obligatory when name is specified: " + memberName_i );
    }
    if( memberValue_i != null && changeType_i == AnnotationChangeType.DeleteMember ) {
      throw new IllegalArgumentException( "Deleting member: " + memberName_i + "  when non null value is passed" );
    }
    if( memberName_i == null && changeType_i == AnnotationChangeType.DeleteMember ) {
      throw new IllegalArgumentException( "Not specify which member should be deleted" );
    }
    _annotationName = annotationName_i; 
    _memberName = memberName_i; 
    _memberValue = memberValue_i; 
    _changeType = changeType_i;
    // Shape checks run after the fields are set because isMarker, isSingleMember and isArrayValue
    // read them. A named member gets no further checks, so ("Test", "timeout", 100L,
    // ReplaceMember) is accepted.
    if( isMarker() ) {
      if( changeType_i != AnnotationChangeType.ReplaceAnnotation ) {
        throw new IllegalArgumentException(
            "For marker annotations only change type for whole annotation is allowed. Got: " + changeType_i );
      }
    }
    else if( isSingleMember() ) {
      // For example, a null name with new String[]{"a"} and UpdateMemberArray passes, while the
      // same value with ReplaceMember throws.
      if( isArrayValue() ) {
        if( changeType_i != AnnotationChangeType.ReplaceAnnotation && 
            changeType_i != AnnotationChangeType.UpdateMemberArray ) 
        {
          throw new IllegalArgumentException( 
              "For array single member annotations only replace annotation or update member is allowed. Got: " 
                  + changeType_i );
        }
      }
      else {
        if( changeType_i != AnnotationChangeType.ReplaceAnnotation ) {
          throw new IllegalArgumentException( 
              "For non-array single member annotations only replace annotation is allowed. Got: " + changeType_i );
        }
      }
    }
  }
  
  public AnnotationChangeType getChangeType() {
    return _changeType;
  }

  public String getAnnotationName() {
    return _annotationName;
  }
  
  /**
   * A single-member annotation has no explicit name, so the implicit Java member name value is
   * reported instead.
   */
  public String getMemberName() {
    return _memberName != null ? _memberName : ANNOTATION_SINGLE_VALUE;
  }
  
  public Object getMemberValue() {
    return _memberValue;
  }
  
  public boolean isMarker() {
    return (_memberName == null) && (_memberValue == null);
  }
  
  public boolean isSingleMember() {
    return (_memberName == null) && (_memberValue != null);
  }
  
  public boolean isArrayValue() {
    return _memberValue != null && _memberValue.getClass().isArray();
  }
  
  public final String _annotationName;
  public final String _memberName;
  public final Object _memberValue;
  public final AnnotationChangeType _changeType;
  
  /**
   * This is an internal name used when a single member annotation is being modified (Java feature) 
   */
  private static final String ANNOTATION_SINGLE_VALUE = "value";
  
  

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_annotationName == null) ? 0 : _annotationName.hashCode());
    result = prime * result + ((_changeType == null) ? 0 : _changeType.hashCode());
    result = prime * result + ((_memberName == null) ? 0 : _memberName.hashCode());
    result = prime * result + ((_memberValue == null) ? 0 : _memberValue.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    UpdateAnnotationInfo other = (UpdateAnnotationInfo)obj;
    if( _annotationName == null ) {
      if( other._annotationName != null ) {
        return false;
      }
    }
    else if( !_annotationName.equals( other._annotationName ) ) {
      return false;
    }
    if( _changeType != other._changeType ) {
      return false;
    }
    if( _memberName == null ) {
      if( other._memberName != null ) {
        return false;
      }
    }
    else if( !_memberName.equals( other._memberName ) ) {
      return false;
    }
    if( _memberValue == null ) {
      if( other._memberValue != null ) {
        return false;
      }
    }
    else if( _memberValue.getClass().isArray() && other._memberValue != null && other._memberValue.getClass().isArray() ) {
      // Arrays do not override equals, so two array values are compared by length and then by each
      // element's equals; an array against a non-array falls to the last branch and is unequal.
      return arrayElementsEqual( _memberValue, other._memberValue );
    }
    else if( !_memberValue.equals( other._memberValue ) ) {
      return false;
    }
    
    return true;
  }

  
  /**
   * Uses reflection so arrays of any component type can be compared, including primitive arrays
   * whose elements Array.get returns boxed.
   */
  private static boolean arrayElementsEqual( Object a1, Object a2 ) {
    int l1 = Array.getLength( a1 );
    int l2 = Array.getLength( a2 );
    if( l1 != l2 ) {
      return false;
    }
    for( int i = 0; i < l1; ++i ) {
      if( !Array.get( a1, i ).equals( Array.get( a2, i ) ) ) {
        return false;
      }
    }
    return true;
  }
}
