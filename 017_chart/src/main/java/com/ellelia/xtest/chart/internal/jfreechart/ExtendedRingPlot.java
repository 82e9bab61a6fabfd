package com.ellelia.xtest.chart.internal.jfreechart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

import org.jfree.chart.plot.PiePlotState;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Extends RingPlot 
 * and supports text in the center of ring 
 * with the specified font and height
 *
 */
public class ExtendedRingPlot extends RingPlot {

  private final String _centerText;
  private final String _centerTextFont;
  private final int _centerTextHeight;
  /**
   * The flag is never reset, so one plot instance draws its center text during only one rendering.
   */
  private boolean centerTextDrawn = false;
  
  /**
   * Creates {@link ExtendedRingPlot} with the specified parameters
   * @param dataset data
   * @param centerText text for center of the plot
   * @param centerTextFont font name
   * @param centerTextHeight height
   */
  public ExtendedRingPlot( PieDataset dataset, String centerText, String centerTextFont, 
      int centerTextHeight ) {
    super( dataset );
    _centerText = centerText;
    _centerTextFont = centerTextFont;
    _centerTextHeight = centerTextHeight;
  }
  
  @Override
  protected void drawItem(Graphics2D g2, int section, 
      Rectangle2D dataArea, PiePlotState state, int currentPass) {
    
    // The center text is drawn after the first section so that later sections are painted over it.
    super.drawItem( g2, section, dataArea, state, currentPass );
    
    // draw only once
    if( !centerTextDrawn ){ 
      centerTextDrawn = true;
      // The font is rebuilt on every first draw from the name and pixel height given at
      // construction.
      Font centerTextFont = new Font( _centerTextFont, Font.PLAIN, _centerTextHeight );
      g2.setFont( centerTextFont );
      g2.setPaint( Color.BLACK );
      
      double centerX = dataArea.getCenterX();
      double centerY = getCenterY( dataArea );
      
      // Text is centered on both axes at the middle of the data area.
      TextUtilities.drawAlignedString( _centerText, g2, 
          ( float )centerX, ( float )centerY, TextAnchor.CENTER );
    }
  }
  
  /**
   * Returns Y coordinate of the center of the rectangle 
   * @param dataArea rectangle 
   * @return Y coordinate of the center 
   */
  private static double getCenterY( Rectangle2D dataArea ){
    return dataArea.getCenterY();
  }
  
  /**
   * Throws an exception to indicate that this class is not serializable.
   * @param in input stream 
   *
   * @throws IOException  always.
   */
  private void readObject(ObjectInputStream in)
      throws IOException {

    throw new NotSerializableException(getClass().getName());

  }
  
  private static final long serialVersionUID = 1L;

}
