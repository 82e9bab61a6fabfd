/*
 * Names a time statistic by id and label and creates its data records.
 */
package com.ellelia.xtest.common;

public interface ITimeStatProvider {
  public String getId();

  public String getLabel();

  public ITimeStatData createData();
}
