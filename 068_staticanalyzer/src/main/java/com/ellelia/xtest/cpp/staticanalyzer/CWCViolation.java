/*
 * Holds one mutable rule violation that also acts as its own result location and source range,
 * pointing at a single line and column. Package code fills the fields directly. Attributes live in
 * a private map, with a special lookup for suppression authors, and clone gives each copy its own
 * attribute map.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class CWCViolation implements IRuleViolation, IModifiableViolation, ISourceRange,
    IResultLocation, Cloneable
{

  String sMessage = null;
  String sRuleId = null;
  int iLocationLine = 0;
  int iLocationColumn = 0;
  ITestableInput _testableInput = null;
  boolean valid = false;

  private Map<String, String> attributes = new HashMap<>();

  static final String CWC_SUPPRESSION_UNKNOWN_AUTHOR = "cwc_suppression_unknown_author";

  @Override
  public String getMessage()
  {
    return sMessage;
  }

  @Override
  public String getRuleId()
  {
    return sRuleId;
  }

  @Override
  public String getLanguageId()
  {
    return "cpp";
  }

  @Override
  public IResultLocation getResultLocation()
  {
    return this;
  }

  /**
   * Start is the column minus one and end is the column, so the range spans one character; for
   * column 5 the offsets are 4 and 5.
   */
  @Override
  public int getStartLineOffset()
  {
    return iLocationColumn - 1;
  }

  @Override
  public int getStartLine()
  {
    return iLocationLine;
  }

  @Override
  public int getEndLineOffset()
  {
    return iLocationColumn;
  }

  @Override
  public int getEndLine()
  {
    return iLocationLine;
  }

  @Override
  public void addAttribute( String sKey, String sValue )
  {
    // Null keys are logged and dropped, while null values are stored as given.
    if( null == sKey )
    {
      Logger.getLogger().debug( "Invalid violation attribute detected - ignoring: key="
          + sKey + " val=" + sValue );
      return;
    }

    attributes.put( sKey, sValue );
  }

  @Override
  public String getAttribute( String sKey )
  {
    // When the stored suppression author equals the unknown-author marker, the value stored under
    // "auth" is returned instead; any other stored author, or a missing one, is returned as is.
    if( "suppr.author".equals( sKey ) )
    {
      String sVal = attributes.get( "suppr.author" );
      if( CWC_SUPPRESSION_UNKNOWN_AUTHOR.equals( sVal ) )
      {
        Logger.getLogger().debug( "Legacy CWC suppression detected: "
            + "using AUTHOR_ATTR as SUPPRESSION_AUTHOR_ATTR" );
        sKey = "auth";
      }
    }

    return attributes.get( sKey );
  }

  @Override
  public Set<String> getAttributeNames()
  {
    // Returns the map's live key set, so it reflects later addAttribute calls.
    return attributes.keySet();
  }

  @Override
  public String getAnalyzerId()
  {
    return DefaultStaticAnalyzer.STATIC_ANALYZER_INFO.getId();
  }

  @Override
  public ISourceRange getSourceRange()
  {
    return this;
  }

  @Override
  public String getNamespace()
  {
    return null;
  }

  @Override
  public ITestableInput getTestableInput()
  {
    return _testableInput;
  }

  @Override
  public void setMessage( String sMessage )
  {
    this.sMessage = sMessage;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    CWCViolation cloned = (CWCViolation) super.clone();
    // super.clone copies fields shallowly, so the attribute map is cloned to keep additions on the
    // copy from reaching the original.
    cloned.attributes = (HashMap<String, String>) ((HashMap<String, String>)attributes).clone();
    return cloned;
  }
}
