package com.ellelia.xtest.common.logging;

/**
 * Log message made of a category message followed by additional information about the case.
 */
public class CategorizedLogStringBuilder extends LogStringBuilder
{
  private final String _sCategoryMessage;
  private final Object _additionalInfo;

  public CategorizedLogStringBuilder( String sCategoryMessage, Object additionalInfo )
  {
    _sCategoryMessage = sCategoryMessage;
    _additionalInfo = additionalInfo;
  }

  public String getCategoryMessage()
  {
    return _sCategoryMessage;
  }

  @Override
  protected String build()
  {
    // Null additional info gives only the category message; otherwise the two are joined by ": ",
    // e.g. "Bad input: 42".
    return (_additionalInfo == null) ? _sCategoryMessage : _sCategoryMessage + ": " + _additionalInfo;
  }
}
