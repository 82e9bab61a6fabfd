package com.ellelia.jtest.common.model;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.text.MessageFormat;

/**
 * Holds a fixed number of cells, one per column, created up front with null data and not
 * modifiable.
 */
public  class TableRowModel
{
  
  public static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(TableRowModel.class);
  
  
  private final int _columnSize;
  // The cell data.
  private final TableCellModel[] _cellData;
  
  private final boolean _canRemove;
  
  public TableRowModel(TableColumnModel[] columns, boolean canremove)
  {
    if (columns == null || columns.length <= 0)
    {
      throw new IllegalArgumentException("Column length has to be larger than zero");
    }
    _columnSize = columns.length;    
    _canRemove = canremove;
    _cellData = new TableCellModel[_columnSize];
    for (int i = 0; i < _cellData.length; i++)
    {
      _cellData[i] = new TableCellModel(i, null, false);
    }
  }
   
  public boolean canRemove()
  {
    return _canRemove;
  }
  
  /**
   * @param data values for all cells of this row
   * @throws IllegalArgumentException if the data size differs from the column count
   */
  public void setRow(Object[] data)
  {
    // Throws NullPointerException on a null array. A length mismatch is rejected before any cell
    // changes, so the row is never partly updated.
    if (data.length != _columnSize)
    {
      throw new IllegalArgumentException("Row size didn't match");
    }
    for (int i = 0; i < data.length; i++)
    {
      setCell(i, data[i]);
    }
  }

  /**
   * @return cells data
   */
  public TableCellModel[] getCells()
  {
    // Returns the internal array, so changes to its elements affect this row.
    return _cellData;
  }

  /**
   * @param index index of cell
   * @return the cell at the given index
   * @throws IllegalArgumentException if given index is invalid.
   */
  public TableCellModel getCell(int index)
  {
    // Unlike setCell, which logs and ignores a bad index, reads with an out-of-range index throw.
    assertIndex(index, _cellData.length);
    return _cellData[index];
  }
  
  private static void assertIndex(int index, int arrayLength)
  {
    if((index < 0) || (index >= arrayLength))
    {
      throw new IllegalArgumentException("Got invalid index"); //$NON-NLS-1$
    }
  }

  /**
   * Sets the cell data; an invalid index is logged and ignored.
   */
  public void setCell(int index, Object data)
  {
    if((index < 0) || (index >= _cellData.length))
    {
      _LOGGER.warnTrace(MessageFormat.format("Got invalid index={0} for array length={1}", Integer.valueOf(index), Integer.valueOf(_cellData.length)));
      return;
    }
    
    TableCellModel cell = _cellData[index];
    cell.setData(data);
  }
  
  /**
   * Sets the cell data and editability; an invalid index is logged and ignored.
   */
  public void setCell(int index, Object data, boolean canmodify)
  {
    setCell(index, data, canmodify, -1);
  }
  
  public void setCell(int index, Object data, boolean canmodify, int type)
  {
    if((index < 0) || (index >= _cellData.length))
    {
      _LOGGER.warnTrace(MessageFormat.format("Got invalid index={0} for array length={1}", Integer.valueOf(index), Integer.valueOf(_cellData.length)));
      return;
    }
    TableCellModel cell = _cellData[index];
    setCell(index, data);
    // A cell can be modified only when its row is removable as well, so a non-removable row locks
    // every cell. The type argument is checked for range but not otherwise used here.
    cell.setCanModify(_canRemove && canmodify);
  }

}
