package com.ellelia.xtest.results.progress;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Provides an interface for data on the generic progress of any task.
 */
public interface IProgressInfo extends ILegacyResult
{
  /**
   * Unique name for API registration of this interface.
   */
  public String RESULT_ID = "IProgressInfo";

  /**
   * Unknown value displayed as place holder.
   */
  public String UNKNOWN_VALUE = "--";//$NON-NLS-1$

  /**
   * Returns the number of <code>getText</code> fields.
   */
  public int numLabels();

  /**
   * Returns the label for the specific labeled <code>getText</code> field.
   *
   * @param iIndex The index of the label to return.  This must be as great as 0 and smaller than the value of
   * {@link #numLabels()}.
   * @return the label for the text field, if any.
   */
  public String getLabel( int iIndex );

  /**
   * Returns the specific labeled data.
   *
   * @param iIndex the index of the data to return.  This must be as great as 0 and smaller than the value of
   * {@link #numLabels()}.
   * @return the data as a <code>String</code>.
   */
  public String getText( int iIndex );

  /**
   * Returns a large text summary info in a html document format.
   */
  public abstract String getSummary();

  /**
   * Returns the id of any task that owns this progress information.
   */
  public String getOwnerId();

}
