package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.text.MessageFormat;

/**
 * One row of cells. Its width is fixed by the column array given at construction.
 */
public class TableRowModel {

  public static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(TableRowModel.class);
  /** Number of cells in a row, populated from Column members size */
  private final int _columnSize;

  /** Represent an value that can be removed from the table data */
  private final boolean _canRemove;

  /** Cells represent the whole row */
  private final TableCellModel[] _cellData;

  /**
   * Constructor
   *
   * @param columns - column items for cells
   * @param canremove - flag to determine if the row can be removed
   */
  public TableRowModel(final TableColumnModel[] columns, final boolean canremove) {
    // A null or empty column array is rejected, so every row has at least one cell.
    if (columns != null && columns.length > 0) {
      this._columnSize = columns.length;
      this._canRemove = canremove;
      this._cellData = new TableCellModel[this._columnSize];
      for (int i = 0; i < this._cellData.length; i++) {
        // Cells start with null data and are not modifiable.
        this._cellData[i] = new TableCellModel(i, null, false);
      }
    } else {
      throw new IllegalArgumentException("Column length has to be larger than zero");
    }
  }

  public boolean canRemove() {
    return this._canRemove;
  }

  /**
   * Set the data of all cells in the row
   *
   * @param data
   */
  public void setRow(final Object[] data) {
    // The data length must equal the column count exactly, unlike setCell, which only logs bad
    // indexes.
    if (data.length != this._columnSize) {
      throw new IllegalArgumentException("Row size didn't match");
    }
    for (int i = 0; i < data.length; i++) {
      this.setCell(i, data[i]);
    }
  }

  /**
   * Return the cells of the row
   *
   * @return cells object array
   */
  public TableCellModel[] getCells() {
    return this._cellData;
  }

  /**
   * Get the cells data for each table inside the row
   *
   * @param index - index of specific cell
   * @return cell
   */
  public TableCellModel getCell(final int index) {
    // Out-of-range indexes throw here, while the setters only log a warning and ignore them.
    assertIndex(index, this._cellData.length);
    return this._cellData[index];
  }

  private static void assertIndex(final int index,
                                  final int arrayLength) {
    if (index < 0 || index >= arrayLength) {
      throw new IllegalArgumentException("Got invalid index"); //$NON-NLS-1$
    }
  }

  /**
   * Set Cell data at index
   *
   * @param data
   */
  public void setCell(final int index,
                      final Object data) {
    if (index >= 0 && index < _cellData.length) {
      TableCellModel cell = this._cellData[index];
      cell.setData(data);
    } else {
      _LOGGER.warnTrace(MessageFormat.format("Got invalid index={0} for array length={1}", //$NON-NLS-1$
                                             new Object[] {
                                               Integer.valueOf(index), Integer.valueOf(this._cellData.length),
                                             }));
    }
  }

  /**
   * Set Cell data with canmodify at index
   *
   * @param data
   * @param canmodify
   */
  public void setCell(final int index,
                      final Object data,
                      final boolean canmodify) {
    // -1 is passed as the type.
    this.setCell(index, data, canmodify, -1);
  }

  /**
   * Set Cell data with canmodify at index with type
   *
   * @param data
   * @param canmodify
   * @param type
   */
  public void setCell(final int index,
                      final Object data,
                      final boolean canmodify,
                      final int type) {
    if (index >= 0 && index < _cellData.length) {
      TableCellModel cell = this._cellData[index];
      this.setCell(index, data);
      // A cell is modifiable only if the row is removable as well, so in a non-removable row no
      // cell can be edited.
      cell.setCanModify(this._canRemove && canmodify);
    } else {
      _LOGGER.warnTrace(MessageFormat.format("Got invalid index={0} for array length={1}", //$NON-NLS-1$
                                             new Object[] {
                                               Integer.valueOf(index), Integer.valueOf(this._cellData.length),
                                             }));
    }

  }
}
