package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rule violation reported by global static analysis. The violation serves as its own result
 * location and source range.
 *
 *
 */
public class GlobalAnalysisViolation implements IRuleViolation, IModifiableViolation, ISourceRange,
    IResultLocation, Cloneable {

  String _sRuleId = null;
  private String _sMessage = null;
  private int _iLocationLine = 0;
  private int _iLocationColumn = 0;
  private ITestableInput _testableInput = null;

  private Map<String, String> _attributes = new HashMap<String, String>();

  /**
   * Creates a violation.
   *
   * @param sMessage - message property of the message
   * @param sRuleId - the message generating rule ID
   * @param iLocationLine - the violation location line
   * @param iLocationColumn - the violation location column
   * @param testableInput - message owner - the relevant file scope
   */
  public GlobalAnalysisViolation(String sMessage, String sRuleId, int iLocationLine,
      int iLocationColumn, ITestableInput testableInput) {
    _sMessage = sMessage;
    _sRuleId = sRuleId;
    _iLocationLine = iLocationLine;
    _iLocationColumn = iLocationColumn;
    _testableInput = testableInput;
  }

  @Override
  public String getMessage() {
    return _sMessage;
  }

  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  @Override
  public String getLanguageId() {
    return "cpp";
  }

  @Override
  public IResultLocation getResultLocation() {
    return this;
  }

  @Override
  public int getStartLineOffset() {
    // The range covers a single character before the 1-based column: column 5 gives offsets 4 to
    // 5.
    return _iLocationColumn - 1;
  }

  @Override
  public int getStartLine() {
    return _iLocationLine;
  }

  @Override
  public int getEndLineOffset() {
    return _iLocationColumn;
  }

  @Override
  public int getEndLine() {
    return _iLocationLine;
  }

  /**
   * Add violation property to the map.
   *
   * @param sKey property key
   * @param sValue property value
   */
  @Override
  public void addAttribute(String sKey, String sValue) {
    if (sKey == null) {
      Logger.getLogger().debug("Invalid violation attribute detected - ignoring: key=null val=" + sValue); //$NON-NLS-1$
    } else {
      _attributes.put(sKey, sValue);
    }
  }

  /**
   * Get violation property from the map.
   *
   * @param sKey property key
   * @return property value
   */
  @Override
  public String getAttribute(String sKey) {
    return _attributes.get(sKey);
  }

  @Override
  public Set<String> getAttributeNames() {
    return _attributes.keySet();
  }

  @Override
  public String getAnalyzerId() {
    return GlobalStaticAnalyzer.GLOBAL_ANALYZER_INFO.getId();
  }

  @Override
  public ISourceRange getSourceRange() {
    return this;
  }

  @Override
  public String getNamespace() {
    return null;
  }

  @Override
  public ITestableInput getTestableInput() {
    return _testableInput;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.common.api.IModifiable#setMessage(java.lang.String)
   */
  @Override
  public void setMessage(String sMessage) {
    _sMessage = sMessage;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#clone()
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    GlobalAnalysisViolation cloned = (GlobalAnalysisViolation)super.clone();
    // Copies the attribute map so that changes to the clone do not reach the original; the other
    // fields stay shared.
    cloned._attributes = (HashMap<String, String>)((HashMap<String, String>)_attributes).clone();
    return cloned;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {

    if (!(obj instanceof GlobalAnalysisViolation)) {
      return false;
    }

    GlobalAnalysisViolation toCompare = ((GlobalAnalysisViolation)obj);

    // All six fields take part, matching hashCode, so violations that differ only in attributes
    // are not equal.
    return (_sMessage == null ? toCompare._sMessage == null : _sMessage.equals(toCompare._sMessage))
        && (_sRuleId == null ? toCompare._sRuleId == null : _sRuleId.equals(toCompare._sRuleId))
        && (_testableInput == null ? toCompare._testableInput == null : _testableInput
            .equals(toCompare._testableInput)) && _attributes.equals(toCompare._attributes)
        && _iLocationLine == toCompare._iLocationLine
        && _iLocationColumn == toCompare._iLocationColumn;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    int result = (_sMessage != null) ? _sMessage.hashCode() : 0;
    result = 37 * result + ((_sRuleId != null) ? _sRuleId.hashCode() : 0);
    result = 37 * result + ((_testableInput != null) ? _testableInput.hashCode() : 0);
    result = 37 * result + _attributes.hashCode();
    result = 37 * result + _iLocationLine;
    result = 37 * result + _iLocationColumn;
    return result;
  }

}
