/*
 * Holds one setup problem as a message, a severity, a type and a list of error texts, which the
 * constructors build from an array, from a single string or from nothing.
 */
package com.ellelia.xtest.cpp.util.results;

import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.ISetupResult;

/**
 * Implementation of {@link ISetupResult}
 */
public class SetupResult implements ISetupResult
{
  private final String _sMessage;
  private final String _sType;
  private final String[] _asErrors;
  private final int _severity;

  public SetupResult( String sMessage, int severity, String sType, String[] asErrors)
  {
    _sMessage = sMessage;
    _severity = severity;
    _sType = sType;
    // The array is stored as passed, not copied, and getErrors hands back this same array, so
    // changes made through either reference are seen by both.
    _asErrors = asErrors;
  }
  
  public SetupResult( String sMessage, int severity, String sType, String sError)
  {
    _sMessage = sMessage;
    _severity = severity;
    _sType = sType;
    // A single error that UString.isEmptyStringTrimmed reports empty becomes an empty array rather
    // than a one-element array; otherwise sError is stored untrimmed as the only element.
    _asErrors = (UString.isEmptyStringTrimmed( sError) ? new String[0] : new String[]{sError});
  }
  
  public SetupResult( String sMessage, int severity, String sType)
  {
    this( sMessage, severity, sType, new String[0]);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.ISetupResult#getErrors()
   */
  @Override
  public String[] getErrors()
  {
    return _asErrors;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.ISetupResult#getMessage()
   */
  @Override
  public String getMessage()
  {
    return _sMessage;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.ISetupResult#getSeverity()
   */
  @Override
  public int getSeverity()
  {
    return _severity;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.results.api.ISetupResult#getType()
   */
  @Override
  public String getType()
  {
    return _sType;
  }
}
