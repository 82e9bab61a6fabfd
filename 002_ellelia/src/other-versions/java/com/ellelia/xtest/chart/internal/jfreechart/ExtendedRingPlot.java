package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.USystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PiePlotState;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Ring plot that also draws a caption in the middle of the ring.
 */
public class ExtendedRingPlot extends RingPlot
{
  /** Use serialVersionUID for interoperability. */
  private final static long serialVersionUID = 2906218418729741016L;

  /** Text to display in the center of the ring. */
  private final String _centerText;

  /** Name of font used to display the center text. */
  private final String _centerTextFont;

  /** Height of the center text, in pixels. */
  private final int _centerTextHeight;

  /** Whether the center text has already been drawn. */
  private boolean centerTextDrawn = false;

  /**
   * Constructor specifying the text to be displayed in the center.
   * The text will only be displayed once.
   *
   * @param data             a dataset.
   * @param centerText       the text.
   * @param centerTextFont   the name of the font used to display the center text.
   * @param centerTextHeight the height of the center text, in pixels.
   */
  public ExtendedRingPlot(PieDataset data, String centerText,
                          String centerTextFont, int centerTextHeight)
  {
    super(data);
    _centerText = centerText;
    _centerTextFont = centerTextFont;
    _centerTextHeight = centerTextHeight;
  }

  @Override
  protected void drawItem(Graphics2D g2, int section, Rectangle2D dataArea, PiePlotState state,
                          int currentPass)
  {
    // The caption is drawn after the first section so that it sits on top of the ring.
    super.drawItem(g2, section, dataArea, state, currentPass);

    // This method runs once per section and pass, so the flag stops the caption from being
    // redrawn. The flag is never reset, so a second render of the same plot shows no caption.
    if (!centerTextDrawn) {
      centerTextDrawn = true;
      Font centerTextFont = new Font(_centerTextFont, Font.PLAIN, _centerTextHeight);
      g2.setFont(centerTextFont);
      g2.setPaint(Color.BLACK);
      double centerX = dataArea.getCenterX();
      double centerY = getCenterY(dataArea);
      TextUtilities.drawAlignedString(_centerText, g2,
        (float)centerX, (float)centerY,
        TextAnchor.CENTER);
    }
  }

  // vertical position of the center text, shifted down when running in Visual Studio
  private static double getCenterY(Rectangle2D dataArea)
  {
    boolean isVStudio = USystem.isVStudio();
    // The non-English check must come before the plain Visual Studio branch. Otherwise the /7
    // shift would always win.
    if (isVStudio && ULocale.isNonEnglishEnv()) {
      // Example: for a data area 140 high, the caption moves down 14 pixels here, and 20 pixels in
      // the branch below.
      return dataArea.getCenterY() + dataArea.getHeight() / 10.0;
    }
    else if (isVStudio) {
      return dataArea.getCenterY() + dataArea.getHeight() / 7.0;
    }
    else {
      return dataArea.getCenterY();
    }
  }
}
