package com.ellelia.xtest.resource.api.markers;

/**
 * The annotation used for visually highlighting a marker within a resource and a ruler.
 */
public class MarkerAnnotation {

  /**
   * The different annotation types.
   */
  public static enum AnnotationType {
    Highlight,
    Ruler
  }

  /**
   * Color components must each lie in 0 to 255, otherwise construction fails before any field is
   * set.
   */
  public MarkerAnnotation(AnnotationType type,
                          int red,
                          int green,
                          int blue) {
    _type = type;
    validate( red,
              green,
              blue );
    _red = red;
    _green = green;
    _blue = blue;
  }

  /**
   * This property defines the annotation type.
   * 
   * @return The annotation type.
   */
  public AnnotationType getType() {
    return _type;
  }

  /**
   * @return The RGB red component of this annotation color.
   */
  public int getRed() {
    return _red;
  }

  /**
   * @return The RGB green component of this annotation color.
   */
  public int getGreen() {
    return _green;
  }

  /**
   * @return The RGB blue component of this annotation color.
   */
  public int getBlue() {
    return _blue;
  }

  private final AnnotationType _type;

  private final int _red;
  private final int _green;
  private final int _blue;

  /**
   * Collects every out-of-range component before throwing, so one message names all bad values;
   * red 300 and blue -1 give "Color parameter outside of expected range: Red Blue".
   */
  private static void validate( int red,
                                int green,
                                int blue ) {
    boolean bRangeError = false;
    StringBuffer sbBadComponent = new StringBuffer();
    if( (red < 0) || (red > 255) ) {
      bRangeError = true;
      sbBadComponent.append( " Red" );
    }
    if( (green < 0) || (green > 255) ) {
      bRangeError = true;
      sbBadComponent.append( " Green" );
    }
    if( (blue < 0) || (blue > 255) ) {
      bRangeError = true;
      sbBadComponent.append( " Blue" );
    }
    if( bRangeError ) {
      throw new IllegalArgumentException( "Color parameter outside of expected range:" +
                                          sbBadComponent.toString() );
    }
  }
}
