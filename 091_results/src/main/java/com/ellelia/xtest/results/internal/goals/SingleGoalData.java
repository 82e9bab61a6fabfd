/*
 * Holds one goal's settings in final fields: a name, a deadline mode and date, and an optional cap
 * on recommended tasks. The provider builds one for each configured goal and one for the default
 * goal.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.goals.IGoalData;

import java.util.Date;

/** Implementation of IGoalData */
public class SingleGoalData implements IGoalData {

  private final String _sName;
  private final int _mode;
  private final Date _deadlineDate;
  private final boolean _bIsMax;
  private final int _maxTasksToRecommend;

  public SingleGoalData(String sName, boolean bUseDate, Date deadlineDate, boolean bIsMax,
      int maxTasksToRecommend) {
    _sName = sName;
    // mode 2 when a deadline date is used, otherwise mode 1
    _mode = bUseDate ? 2 : 1;
    _deadlineDate = deadlineDate;
    _bIsMax = bIsMax;
    _maxTasksToRecommend = maxTasksToRecommend;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public int getMode() {
    return _mode;
  }

  @Override
  public Date getDate() {
    return _deadlineDate;
  }

  @Override
  public int getHappy() {
    // No happy value is configured here, so this is always 0.
    return 0;
  }

  @Override
  public boolean isMax() {
    return _bIsMax;
  }

  @Override
  public int getMax() {
    return _maxTasksToRecommend;
  }

  /** {@inheritDoc}
   *  @see Object#equals(Object) */
  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof SingleGoalData)) {
      return false;
    }
    SingleGoalData data = (SingleGoalData)obj;
    // The name is not compared, so two entries with equal settings but different names are equal;
    // hashCode leaves the name out as well to stay consistent.
    if (_mode == data._mode
        && UObject.equals(_deadlineDate, data._deadlineDate)
          && _bIsMax == data._bIsMax
            && _maxTasksToRecommend == data._maxTasksToRecommend) {
      return true;
    }
    return false;
  }

  /** {@inheritDoc}
   *  @see Object#hashCode() */
  @Override
  public int hashCode() {
    int result = 0;
    // A null deadline contributes 0, and the remaining fields are then folded in with the factor
    // 31.
    if (_deadlineDate != null) {
      result = _deadlineDate.hashCode();
    }
    result = 31*result + _mode;
    result = 31*result + Boolean.valueOf(_bIsMax).hashCode();
    result = 31*result + _maxTasksToRecommend;
    return result;
  }
}
