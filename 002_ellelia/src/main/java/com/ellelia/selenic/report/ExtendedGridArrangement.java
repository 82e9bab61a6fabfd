/*
 * Lays out a JFreeChart container's blocks in a grid, filling cells row by row, where each column
 * is as wide as its widest block and each row as tall as its tallest. The public arrange measures
 * every block to collect those maxima, then the private arrange places the blocks at running
 * offsets and returns the grid size.
 */
package com.ellelia.selenic.report;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.GridArrangement;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.ui.Size2D;

public class ExtendedGridArrangement extends GridArrangement {
   
    private final int rows;
    private final int columns;
    
    public ExtendedGridArrangement(final int rows, final int columns) {
        super(rows, columns);
        this.rows = rows;
        this.columns = columns;
    }
    
    /**
     * The container must hold at most rows × columns blocks, because row indexes heights. Each
     * block is measured with RectangleConstraint.NONE, so the passed constraint does not limit
     * cell sizes.
     */
    @Override
    public Size2D arrange(final BlockContainer container, final Graphics2D g2, final RectangleConstraint constraint) {
        final List<?> blocks = container.getBlocks();
        final Iterator<?> iterator = blocks.iterator();
        int row = 0;
        int column = 0;
        final double[] widths = new double[this.columns];
        final double[] heights = new double[this.rows];
        while (iterator.hasNext()) {
            final Block b = (Block) iterator.next();
            // A null block still takes up a cell but adds nothing to the maxima, so a column
            // holding only nulls has width 0.
            if (b != null) {
                final Size2D s = b.arrange(g2, RectangleConstraint.NONE);
                widths[column] = Math.max(widths[column], s.width);
                heights[row] = Math.max(heights[row], s.height);
            }
            ++column;
            if (column == this.columns) {
                column = 0;
                ++row;
            }
        }
        return this.arrange(container, widths, heights);
    }
    
    /**
     * Example with widths {30, 50} and heights {10, 20}: four blocks go to (0,0), (30,0), (0,10)
     * and (30,10), and the result is 80 by 30. Offsets are truncated to int after each addition.
     */
    private Size2D arrange(final BlockContainer container, final double[] widths, final double[] heights) {
        int row = 0;
        int column = 0;
        int x = 0;
        int y = 0;
        final List<?> blocks = container.getBlocks();
        for (final Iterator<?> iterator = blocks.iterator(); iterator.hasNext(); ) {
            if (column == 0) {
                x = 0;
            }
            final Block b = (Block) iterator.next();
            if (b != null) {
                b.setBounds(new Rectangle2D.Double(x, y, widths[column], heights[row]));
            }
            x = (int) (x + widths[column]);
            ++column;
            if (column == this.columns) {
                column = 0;
                y = (int) (y + heights[row]);
                ++row;
            }
        }
        // For a partial last row the loop has not yet added that row's height, so it is added
        // here.
        if (column != 0) {
            y = (int) (y + heights[row]);
            x = 0;
            for (final double width : widths) {
                x = (int) (x + width);
            }
        }
        // The returned width is the full grid width. Because x is reset only at the start of the
        // next row, a full last row gives the sum of all column widths; a partial last row sums
        // them again above.
        return new Size2D(x, y);
    }

   
}
