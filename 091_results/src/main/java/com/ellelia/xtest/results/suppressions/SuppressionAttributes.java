/*
 * Holds a suppression's type, reason, author and creation time in final fields. The fields are set
 * either directly or copied from an ISuppression at construction, and the object always reports
 * itself as suppressed.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

/**
 * Immutable suppression attributes.
 */
public class SuppressionAttributes implements ISuppressionAttributes
{
  private final String _sType;
  private final String _sReason;
  private final String _sAuthor;
  private final long _lCreationTime;

  /**
   * @param sType suppression type
   * @param sReason human-readable description
   * @param sAuthor username
   * @param lCreationTime creation time
   */
  public SuppressionAttributes( String sType, String sReason, String sAuthor, long lCreationTime )
  {
    super();

    _sType = sType;
    _sReason = sReason;
    _sAuthor = sAuthor;
    _lCreationTime = lCreationTime;
  }

  /**
   * Convenience constructor.
   */
  public SuppressionAttributes( ISuppression suppression )
  {
    super();

    _sType = suppression.getType();
    _sReason = suppression.getReason();
    _sAuthor = suppression.getUser();
    _lCreationTime = suppression.getDate();
  }

  /**
   * @return always <code>true</code>
   */
  public boolean isSuppressed()
  {
    // Every instance counts as suppressed; absence of a suppression is expressed by a null
    // attributes object, as adapt returns.
    return true;
  }

  @Override
  public String getType()
  {
    return _sType;
  }

  @Override
  public String getReason()
  {
    return _sReason;
  }

  @Override
  public long getCreationTime()
  {
    return _lCreationTime;
  }

  @Override
  public String getAuthor()
  {
    return _sAuthor;
  }
}
