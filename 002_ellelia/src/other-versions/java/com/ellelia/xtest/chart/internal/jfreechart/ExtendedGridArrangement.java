package com.ellelia.xtest.chart.internal.jfreechart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.GridArrangement;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.ui.Size2D;

/**
 * Grid arrangement that sizes each column and row to fit its largest block.
 */
public class ExtendedGridArrangement extends GridArrangement
{
  /** Rows */
  private final int _rows;

  /** Columns */
  private final int _columns;

  /**
   * Creates a new grid arrangement.
   *
   * @param rows    the number of rows.
   * @param columns the number of columns.
   */
  public ExtendedGridArrangement(int rows, int columns)
  {
    // Keeps its own copies of the row and column counts because the sizing pass below needs them.
    super(rows, columns);
    _rows = rows;
    _columns = columns;
  }

  /**
   * Arranges the items in a {@code BlockContainer} and measures the container.
   *
   * @param container  the container.
   * @param g2         the graphics device.
   * @param constraint the size constraint (ignored).
   * @return The size of the container.
   */
  @Override
  public Size2D arrange(BlockContainer container, Graphics2D g2, RectangleConstraint constraint)
  {
    // Blocks fill the grid row by row, left to right. With 3 columns, block 4 lands in row 1,
    // column 0. More than rows*columns blocks overruns the height array.
    List blocks = container.getBlocks();
    Iterator iterator = blocks.iterator();
    int row = 0;
    int column = 0;
    double[] aWidths = new double[_columns];
    double[] aHeights = new double[_rows];
    while(iterator.hasNext()) {
      Block b = (Block)iterator.next();
      // A null block still takes a grid cell. The index advances anyway, so later blocks stay in
      // their columns.
      if (b != null) {
        // The caller's constraint is ignored. Each block is measured unconstrained, so the width
        // of a column is that of its widest block.
        Size2D s = b.arrange(g2, RectangleConstraint.NONE);
        aWidths[column] = Math.max(aWidths[column], s.width);
        aHeights[row] = Math.max(aHeights[row], s.height);
      }
      column++;
      if (column == _columns) {
        column = 0;
        row++;
      }
    }
    return arrange(container, aWidths, aHeights);
  }

  // places the blocks using the measured column widths and row heights
  private Size2D arrange(BlockContainer container, double[] aWidths, double[] aHeights)
  {
    int row = 0;
    int column = 0;
    int x = 0;
    int y = 0;
    List blocks = container.getBlocks();
    Iterator iterator = blocks.iterator();
    while(iterator.hasNext()) {
      // Each new row restarts at the left edge.
      if (column == 0) {
          x = 0;
      }
      Block b = (Block)iterator.next();
      if (b != null) {
        b.setBounds(new Rectangle2D.Double(x, y, aWidths[column], aHeights[row]));
      }
      // Positions are truncated to whole pixels as they build up. Column widths of 10.6 and 10.6
      // give offsets 0, 10 and 20.
      x = (int)(x + aWidths[column]);
      column++;
      if (column == _columns) {
        column = 0;
        y = (int)(y + aHeights[row]);
        row++;
      }
    }
    // The returned width spans all columns and the height includes a partial last row.
    int width = 0;
    for (int i = 0; i < aWidths.length; i++) {
      width = (int)(width + aWidths[i]);
    }
    if (column != 0) {
      y = (int)(y + aHeights[row]);
    }
    return new Size2D(width, y);
  }
}
