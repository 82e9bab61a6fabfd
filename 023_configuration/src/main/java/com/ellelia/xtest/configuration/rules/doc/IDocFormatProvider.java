package com.ellelia.xtest.configuration.rules.doc;

/**
 * Format of the rule documentation text: plain text, or the custom format whose text is marked up
 * with markers such as <code>&lt;PARAGRAPH&gt;</code>.
 */
public interface IDocFormatProvider {

  /**
   * Getter and setter of the same flag; the setter switches between plain text and the custom
   * format.
   */
  public boolean useCustomFormat();

  public void useCustomFormat( boolean use );

  /**
   * @return the names of the markers of the custom format
   */
  public String[] getMarkers();

  /**
   * @return <code>true</code> when the line marks a text written in the custom format
   */
  public boolean isMainMarker( String text );

  /**
   * @return <code>true</code> when the text starts with a marker
   */
  public boolean isMarker( String text );

}
