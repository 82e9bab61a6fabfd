package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.table.ITableViewer;

/**
 * Interface for table implementations which can contain items that are checked or not, several
 * columns per items and can be sorted.
 *
 */
public interface IXTable extends IXEditor {

  /**
   * Adds new provider.
   *
   * @param provider Class which can provide actions for this table.
   */
  public void addActionProvider( IActionProvider provider );

  /**
   * When set to <code>true</code> edit table disables text fields cell table editors but stay
   * enabled.
   *
   * @param limitedDisableMode If <code>true</code> text fields will be disabled but this list will
   * not.
   */
  public void setLimitedDisableMode( boolean limitedDisableMode );

  /**
   * Returns flag which indicates if table without text fields is disable or enabled.
   *
   * @return <code>true</code> if only fields are disabled.
   */
  public boolean isLimitedDisableMode();
  
  /**
   * The table viewer for this table. 
   * Attention! User should remember that using of this object can possible lead to errors if proper validation
   * won't be done while changing it. 
   * 
   * @return The object for the table.
   */
  public ITableViewer getTableViewer();

}
