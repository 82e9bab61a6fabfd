package com.ellelia.xtest.cpp.analyzer.global.rules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * PairObject holds 2 strings, left and right.
 * It can be used as a key in map/set to get this two objects with 'equals' and 'hashCode'
 *
 */
class PairObject
{
  /**
   * REGEX to find the arrays as parameters of a function
   */
  private static final Pattern PATTERN_OBJECT_ARRAY_TYPE = Pattern.compile("\\'(.*?\\s*?.*?)\\'");
  private static final Pattern PATTERN_OBJECT_ARRAY_SIZE = Pattern.compile("([\\w+\\s*?]+)(.*)");
  private static final Pattern PATTERN_OBJECT_HAS_ARRAY = Pattern.compile("\\'.*?([[\\w+?]|\\*]\\s*?\\[\\S*?])");

  private static final String FUNCTION_PTR = "'*', '@FUNC'";
  private static final String ZERO = "0";
  private static final String EMPTY_STRING = "";
  private static final String COMMA = ",";

  private final String _left;
  private final String _right;

  /**
   * @param left
   * @param right
   */
  public PairObject( String left,
                     String right )
  {
    // Neither part is checked for null, and hashCode and equals dereference both, so null parts
    // make those calls throw.
    _left = left;
    _right = right;
  }

  /**
   * @return left
   */
  public String getLeft()
  {
    return _left;
  }

  /**
   * @return right
   */
  public String getRight()
  {
    return _right;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // XOR of the two hashes gives the same value for (a, b) and (b, a), and 0 whenever left equals
    // right; equals stays consistent because both parts are compared in order.
    return _left.hashCode() ^ _right.hashCode();
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals( Object o )
  {
    if( o instanceof PairObject ) {
      PairObject pairo = (PairObject)o;
      return _left.equals( pairo.getLeft() ) && _right.equals( pairo.getRight() );
    }
    return false;
  }

  /**
   * @param o
   * @return true if 2 types are same, otherwise false.
   */
  public boolean typeEquals( Object o )
  {
    if( !( o instanceof PairObject ) ) {
      return false;
    }

    PairObject pairo = (PairObject)o;
    // Only the right strings are compared, so the left parts of the two pairs play no part in type
    // equality.
    String leftValue = _right;
    String rightValue = pairo.getRight();
    
    if( isArray( leftValue ) && isArray( rightValue ) && !( isPointerToFunction( leftValue ) && isPointerToFunction( rightValue ) ) ) {
      return areArraysEqual( leftValue, rightValue );
    }
    else if( isPointerToFunction( leftValue ) && isPointerToFunction( rightValue ) && (isArray( leftValue ) || isArray( rightValue )) ) {
      // Splitting on ", " relies on arguments being separated by a comma and one space;
      // FUNCTION_PTR itself splits into two entries compared like any other.
      String[] leftValues = leftValue.split( ", " ); //all argument's type of left method
      String[] rightValues = rightValue.split( ", " ); //all argument's type of right method

      if( leftValues.length != rightValues.length ) {
        return false;
      }
      for( int i = 0; i < leftValues.length; i++ ) {
        String leftVal = leftValues[i];
        String rightVal = rightValues[i];
        if( isArray( leftVal ) && isArray( rightVal ) ) {
          if( !areArraysEqual( leftVal, rightVal ) ) {
            return false;
          }
        }
        else if( isArray( leftVal ) ) {
          // An array argument matches only the exact pointer entry "'*'", and any other text on
          // the other side fails.
          if( !rightVal.equals( "'*'" ) ) {
            return false;
          }
        }
        else if( isArray( rightVal ) ) {
          if( !leftVal.equals( "'*'" ) ) {
            return false;
          }
        }
        else if( !(leftVal.equals( rightVal )) ) {
          return false;
        }
      }
      return true;
    }
    else {
      return leftValue.equals( rightValue );
    }
  }

  /**
   * @param array
   * @return type and size of an array.
   */
  private String[] getArray( String array )
  {
    Matcher matcherArray = PATTERN_OBJECT_ARRAY_SIZE.matcher( array );
    if( matcherArray.find() ) {
      String type = matcherArray.group( 1 );
      String size = matcherArray.group( 2 );
      // Worked example: "[10][20]" becomes "10,20", "[][5]" becomes "0,5" and "[]" becomes "0", so
      // an unsized dimension is recorded as ZERO.
      size = size.replace( "][", COMMA ).replace( "[]", ZERO ).replace( "]", EMPTY_STRING ).replace( "[", EMPTY_STRING ).trim();

      return new String[] { type, size };
    }
    // An empty result makes areArraysEqual return false, since it requires exactly two entries.
    return new String[] {};
  }

  private boolean isPointerToFunction( String value )
  {
    return value.contains( FUNCTION_PTR );
  }

  /**
   * @param type
   * @return return true if argument type is array otherwise return false.
   */
  private boolean isArray( String type )
  {
    Matcher arrayMatcher = PATTERN_OBJECT_HAS_ARRAY.matcher( type );
    if( arrayMatcher.find() ) {
      return true;
    }
    return false;
  }

  /**
   * @param leftArray
   * @param rightArray
   * @return true if two arrays have the same type and size otherwise return false.
   */
  private boolean areArraysEqual( String leftArray,
                                  String rightArray )
  {
    Matcher leftMatcher = PATTERN_OBJECT_ARRAY_TYPE.matcher( leftArray );
    Matcher rightMatcher = PATTERN_OBJECT_ARRAY_TYPE.matcher( rightArray );
    // Each side must contain a quoted section; only the first one is used as the array text.
    if( leftMatcher.find() && rightMatcher.find() ) {
      leftArray = leftMatcher.group( 1 );
      rightArray = rightMatcher.group( 1 );
      String[] leftArrayInfo = getArray( leftArray );
      String[] rightArrayInfo = getArray( rightArray );
      if( leftArrayInfo.length == 2 && rightArrayInfo.length == 2 ) {
        if( leftArrayInfo[0].equals( rightArrayInfo[0] ) && isSizeEquals( leftArrayInfo[1], rightArrayInfo[1] ) ) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * @param leftArraySize
   * @param rightArraySize
   * @return true if two size of arrays are same.
   */
  private boolean isSizeEquals( String leftArraySize,
                                String rightArraySize )
  {
    String[] leftSizes = leftArraySize.split( COMMA );
    String[] rightSizes = rightArraySize.split( COMMA );
    // Only the first dimension may differ, and only when one side is ZERO or empty, so "0,5"
    // matches "10,5" but "10,5" does not match "10,6".
    if( leftSizes.length == rightSizes.length && (leftSizes[0].equals( rightSizes[0] ) || leftSizes[0].equals( ZERO ) || leftSizes[0].equals( EMPTY_STRING ) || rightSizes[0].equals( ZERO ) || rightSizes[0].equals( EMPTY_STRING )) ) {
      // Every later dimension must match exactly, and the counts were already checked equal, so
      // indexing rightSizes is in range.
      for( int i = 1; i < leftSizes.length; i++ ) {
        if( !leftSizes[i].equals( rightSizes[i] ) ) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
