package com.ellelia.xtest.reports.internal.history;

import java.util.Comparator;

/**
 * Data container used by IReportsHistoryManager. Enables grouping of history data
 * based on order of declaring categories and hiding them dependently on context.
 *
 */
public class HistoryCategoryData{

  /**
   * Constant value of data position for category undefined for group or unavailable
   * @see #getDataPosition()
   */
  public static final int UNDEFINED_DATA_POSITION = -1;

  private final String _sHistoryCategoryId;
  private final String _sLabel;
  private final String _sColor;

  /**
   * UNDEFINED_DATA_POSITION in either field marks the category as absent from that view.
   */
  private final int _summaryDataPosition;
  private final int _authorsDataPosition;

  /**
   * Categories made with this constructor are summary-only; isAuthorCategory() returns false for
   * them.
   */
  public HistoryCategoryData ( String sHistoryCategoryId, String sLabel, String sColor, int dataPosition ) {
    this( sHistoryCategoryId, sLabel, sColor, dataPosition, UNDEFINED_DATA_POSITION );
  }

  public HistoryCategoryData ( String sHistoryCategoryId, String sLabel, String sColor, int summaryDataPosition, int authorsDataPosition ) {
    _sHistoryCategoryId = sHistoryCategoryId;
    _sLabel = sLabel;
    _sColor = sColor;
    _summaryDataPosition = summaryDataPosition;
    _authorsDataPosition = authorsDataPosition;
  }

  public boolean isSummaryCategory() {
    if ( _summaryDataPosition != UNDEFINED_DATA_POSITION ) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isAuthorCategory() {
    if ( _authorsDataPosition != UNDEFINED_DATA_POSITION ) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Returns label of this history data category.
   */
  public String getLabel() {
    return _sLabel;
    }

  /**
   * Returns color of this categories history data.
   */
  public String getColor() {
    return _sColor;
  }

  /**
   * Returns id of this categories history data.
   */
  public String getHistoryCategoryId() {
    return _sHistoryCategoryId;
  }

  /**
   * Returns position of this categories data between other categories data.
   */
  public int getDataPosition() {
    return _summaryDataPosition;
  }

  /**
   * Returns position of this categories data between other categories data of authors.
   */
  public int getAuthorsDataPosition() {
    return _authorsDataPosition;
  }

  /** Comparator for history data categories */
  public static final Comparator<HistoryCategoryData> CAT_POS_COMPARATOR =
    new Comparator<HistoryCategoryData>() {
      public int compare( HistoryCategoryData o1, HistoryCategoryData o2 ) {
        // A null category sorts as position 0, the same as a real category at position 0, and
        // ahead of undefined ones at -1.
        int dataPos1 = o1 == null ? 0 : o1.getDataPosition();
        int dataPos2 = o2 == null ? 0 :  o2.getDataPosition();
        return dataPos1 < dataPos2 ? -1 : (dataPos1 == dataPos2 ? 0 : 1);
      }
    };

    /** Comparator for history data categories by authors data position */
    public static final Comparator<HistoryCategoryData> AUTH_CAT_POS_COMPARATPOR =
      new Comparator<HistoryCategoryData>() {
        public int compare( HistoryCategoryData o1, HistoryCategoryData o2 ) {
          // Categories with an undefined authors position (-1) sort ahead of all defined ones.
          int authPos1 = o1 == null ? 0 : o1.getAuthorsDataPosition();
          int authPos2 = o2 == null ? 0 :  o2.getAuthorsDataPosition();
          return authPos1 < authPos2 ? -1 : (authPos1 == authPos2 ? 0 : 1);
        }
      };

}
