/*
 * Holds an immutable RGB color whose red, green and blue components are checked to lie in 0-255
 * before they are stored. Two instances are equal when all three components match. The hash packs
 * the components into one 24-bit integer. Shared constants cover common grays, primaries and a few
 * contextual blues.
 */
package com.ellelia.xtest.common;

/**
 * Immutable RGB color with a set of predefined color constants.
 */
public class XColor
{ 
  /**
   * Creates a color from its components, each in range 0-255.
   */
  public XColor( final int red, final int green, final int blue )
  {
    // Validation runs before any field is assigned, so an out-of-range argument throws and no
    // instance with a bad component is ever built.
    validate( red, green, blue );
    _red = red;
    _green = green;
    _blue = blue;
  }

  public int getRed() { return _red; }
  public int getGreen() { return _green; }
  public int getBlue() { return _blue; }

  private static void validate( final int red, final int green, final int blue )
  {
    boolean bRangeError = false;
    // All three components are checked before throwing, so the message lists every bad one; for
    // example, (300, -1, 10) yields "Color parameter outside of expected range: Red Green".
    StringBuffer sbBadComponent = new StringBuffer();
    if( red < 0 || red > 255 ) { bRangeError = true; sbBadComponent.append( " Red" ); }
    if( green < 0 || green > 255 ) { bRangeError = true; sbBadComponent.append( " Green" ); }
    if( blue < 0 || blue > 255 ) { bRangeError = true; sbBadComponent.append( " Blue" ); }
    if( bRangeError ){
      throw new IllegalArgumentException( "Color parameter outside of expected range:" + sbBadComponent.toString() );
    }
  }

  private final int _red;
  private final int _green;
  private final int _blue;

  @Override
  public int hashCode(){
    // Blue fills the high byte, green the middle and red the low byte; (1, 2, 3) gives 3*65536 +
    // 2*256 + 1 = 197121. Since each component is 0-255, distinct colors always get distinct
    // hashes.
    return _blue * 256 * 256 + _green * 256 + _red;
  }

  @Override
  public boolean equals( final Object obj ){
    // A null argument fails the instanceof test and returns false.
    if( !( obj instanceof XColor ) ){
      return false;
    } else {
      final XColor color = (XColor)obj;
      if( color._blue == _blue && color._red == _red && color._green == _green ){
        return true;
      } else {
        return false;
      }
    }
  }

  // standard generic colors:
  public static final XColor BLACK                = new XColor(   0,   0,   0 );
  /**
   * Each constant goes through the validating constructor when the class initializes.
   */
  public static final XColor GRAY_DIM             = new XColor( 105, 105, 105 );
  public static final XColor GRAY                 = new XColor( 128, 128, 128 );
  public static final XColor GRAY_DARK            = new XColor( 169, 169, 169 );
  public static final XColor GAINSBORO            = new XColor( 220, 220, 220 );
  public static final XColor WHITE                = new XColor( 255, 255, 255 );
  public static final XColor RED                  = new XColor( 255,   0,   0 );
  public static final XColor MAROON               = new XColor( 128,   0,   0 );
  public static final XColor GREEN                = new XColor(   0, 255,   0 );
  public static final XColor BLUE                 = new XColor(   0,   0, 255 );

  // contextual colors:
  public static final XColor BLUE_LINK            = new XColor(  20, 112, 212 );
  public static final XColor BLUE_CORNFLOWER      = new XColor( 100, 149, 237 );
}
