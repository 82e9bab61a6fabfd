package com.ellelia.xtest.chart.internal.jfreechart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.GridArrangement;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.ui.Size2D;

/**
 * GridArrangement with the support to specify empty space 
 * in Grid layout.
 * <p>
 * A null block leaves its cell empty.
 */
public class ExtendedGridArrangement extends GridArrangement {
  
  /**
   * Kept locally because the layout math below needs them.
   */
  private final int _rows;
  private final int _columns;
  
  /**
   * Creates grid arrangement layout with the specified number of rows and columns
   * @param rows expected amount of rows
   * @param columns expected amount of columns
   */
  public ExtendedGridArrangement( int rows, int columns ) {
    super( rows, columns );
    _rows = rows;
    _columns = columns;
  }
  
  /**
   * Arranges the container's items, within the specified area.
   *
   * @param container  the container.
   * @param g2  the graphics device.
   * @param constraint  the constraint.
   *
   * @return The size.
   */
  @Override
  public Size2D arrange(BlockContainer container, Graphics2D g2,
                        RectangleConstraint constraint) {
    
    List blocks = container.getBlocks();
    Iterator iterator = blocks.iterator();

    int row = 0;
    int column = 0;
    
    // get arrays
    double[] aWidths = new double[_columns];
    // Heights are sized by the row count given in the constructor. More blocks than rows × columns
    // overflow this array.
    double[] aHeights = new double[_rows];

    while (iterator.hasNext()) {
      Block b = (Block) iterator.next();
      // A null block leaves its cell empty but still takes up a grid position, so the cells after
      // it stay aligned.
      if( b != null ){
        // Each block is measured unconstrained. Each column takes its widest block and each row
        // its tallest.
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
    
    // The outer constraint is ignored. The size comes only from the measured cells.
    return arrange( container, aWidths, aHeights );
  }
  
  private Size2D arrange( BlockContainer container, double[] aWidths, double[] aHeights ) {
    // positions
    int row = 0;
    int column = 0;
    int x = 0;
    int y = 0;
    
    List blocks = container.getBlocks();
    Iterator iterator = blocks.iterator();
    while (iterator.hasNext()) {
      if (column == 0) {
        x = 0;
      }
      Block b = (Block) iterator.next();
      if( b != null ){
        b.setBounds(new Rectangle2D.Double(x, y, aWidths[column], 
                aHeights[row]));
      }
      // The x offset advances even past empty cells, so columns line up across rows.
      x = (int) (x + aWidths[column]);
      column++;
      if (column == _columns) {
        column = 0;
        // Widths and heights are truncated to int as they accumulate, so fractional sizes can lose
        // up to a pixel per cell.
        y = (int) (y + aHeights[row]);
        row++;
      }
    }

    // The returned width spans all columns and the height includes a partial last row.
    int width = 0;
    for (int i = 0; i < aWidths.length; i++) {
      width = (int) (width + aWidths[i]);
    }
    if (column != 0) {
      y = (int) (y + aHeights[row]);
    }
    return new Size2D(width, y);
  }
  
  /**
   * Throws an exception to indicate that this class is not serializable.
   * @param in input stream 
   *
   * @throws IOException  always.
   */
  private void readObject(ObjectInputStream in)
      throws IOException {

    // Deserialization is blocked outright.
    throw new NotSerializableException(getClass().getName());

  }
  
  private static final long serialVersionUID = 1L;
}
