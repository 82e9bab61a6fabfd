/*
 * Draws a ring chart with a text label centred in the ring, using the font family and size given
 * at construction.
 */
package com.ellelia.selenic.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PiePlotState;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

public class ExtendedRingPlot extends RingPlot {
    private static final long serialVersionUID = 2906218418729741016L;
    private final String _centerText;
    private final String _centerTextFont;
    private final int _centerTextHeight;

    public ExtendedRingPlot(PieDataset dataset, String centerText, String centerTextFont, int centerTextHeight) {
        super(dataset);
        this._centerText = centerText;
        this._centerTextFont = centerTextFont;
        this._centerTextHeight = centerTextHeight;
    }

    @Override
    protected void drawItem(Graphics2D g2, int section, Rectangle2D dataArea, PiePlotState state, int currentPass) {
        super.drawItem(g2, section, dataArea, state, currentPass);
        // Runs once per drawing, after the first section's pass-1 drawing, so the label is not
        // repeated for every section; the text is centred on the data area's centre point.
        if (currentPass == 1 && section == 0) {
            // Style 0 is Font.PLAIN, and the height is used as the point size.
            Font centerTextFont = new Font(this._centerTextFont, 0, this._centerTextHeight);
            g2.setFont(centerTextFont);
            g2.setPaint(Color.BLACK);

            double centerX = dataArea.getCenterX();
            double centerY = dataArea.getCenterY();
            TextUtilities.drawAlignedString(this._centerText, g2, (float)centerX, (float)centerY, TextAnchor.CENTER);
        }
    }
}
