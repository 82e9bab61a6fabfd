/*
 * Immutable description of one history category: its ID, label, color and its positions in the
 * summary and author data. A position equal to UNDEFINED_DATA_POSITION means the category takes no
 * part in that kind of data. The two comparators sort categories by one position or the other.
 */
package com.ellelia.xtest.reports.internal.history;

import java.util.Comparator;

public class HistoryCategoryData {

  public static final int UNDEFINED_DATA_POSITION = -1;
  
  private final String _sHistoryCategoryId;
  private final String _sLabel;
  private final String _sColor;
  private final int  _summaryDataPosition;
  private final int  _authorsDataPosition;

  /**
   * Makes a summary-only category, with the author position left undefined.
   */
  public HistoryCategoryData( final String sHistoryCategoryId, final String sLabel, final String sColor, 
                              final int dataPosition) 
  {
    this( sHistoryCategoryId, sLabel, sColor, dataPosition, UNDEFINED_DATA_POSITION);
  }
  
  public HistoryCategoryData( final String sHistoryCategoryId, final String sLabel, final String sColor, 
                              final int summaryDataPosition, final int authorsDataPosition) {
    super();
    _sHistoryCategoryId = sHistoryCategoryId;
    _sLabel = sLabel;
    _sColor = sColor;
    _summaryDataPosition = summaryDataPosition;
    _authorsDataPosition = authorsDataPosition;
  }
  
  public boolean isSummaryCategory() {
    if (_summaryDataPosition != UNDEFINED_DATA_POSITION) {
      return true;
    }
    return false;
  }
  
  public boolean isAuthorCategory() {
    if (_authorsDataPosition != UNDEFINED_DATA_POSITION) {
      return true;
    }
    return false;
  }
  
  public String getLabel() {
    return _sLabel;
  }

  public String getColor() {
    return _sColor;
  }

  public String getHistoryCategoryId() {
    return _sHistoryCategoryId;
  }

  /**
   * Returns the summary position, which is -1 for a category with no summary data.
   */
  public int getDataPosition() {
    return _summaryDataPosition;
  }

  public int getAuthorsDataPosition() {
    return _authorsDataPosition;
  }
  
  /**
   * Sorts by summary position with a three-way test that cannot overflow as subtraction could. A
   * null element counts as position 0, and undefined (-1) sorts before it. Example: positions 2,
   * -1, 0 sort as -1, 0, 2.
   */
  public static final Comparator<HistoryCategoryData> CAT_POS_COMPARATOR =
    new Comparator<HistoryCategoryData>() {
      public int compare(HistoryCategoryData o1, HistoryCategoryData o2) {
        int dataPos1 = (o1 == null) ? 0 : o1.getDataPosition();
        int dataPos2 = (o2 == null) ? 0 : o2.getDataPosition();
        
        return (dataPos1 < dataPos2) ? -1 : (dataPos1 == dataPos2) ? 0 : 1;
      }
    };
    
    /**
     * Same ordering, applied to the author position.
     */
    public static final Comparator<HistoryCategoryData> AUTH_CAT_POS_COMPARATPOR =
      new Comparator<HistoryCategoryData>() {
        public int compare(HistoryCategoryData o1, HistoryCategoryData o2) {
          int authPos1 = (o1 == null) ? 0 : o1.getAuthorsDataPosition();
          int authPos2 = (o2 == null) ? 0 : o2.getAuthorsDataPosition();
          
          return (authPos1 < authPos2) ? -1 : (authPos1 == authPos2) ? 0 : 1;
        }
      };

}
