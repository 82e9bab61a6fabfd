package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAxeRule;
import com.ellelia.xtest.results.api.IAxeViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Set;

/**
 * The axe violation class.
 *
 */
public class AxeViolation extends FunctionalTestViolation implements IAxeViolation {
  /**
   * Axe rule.
   */
  private IAxeRule _axeRule;
  /**
   * Axe css locator.
   */
  private String _sCssLocator;
  /**
   * Axe html.
   */
  private String _sHtml;
  /**
   * Axe summary.
   */
  private String _sSummary;
  /**
   * Axe other info.
   */
  private String _sOtherInfo;

  /**
   * @param toolId The id of tool.
   * @param sLanguageScope The language of tool.
   * @param location The result location.
   * @param sMessage The message of rule.
   * @param sTestId The test id.
   * @param sTestCaseId The test case id.
   * @param properties The violation properties.
   * @param sCategoryId The id of category.
   * @param violationDetails The details about the violation.
   * @param pageDescription The page description.
   * @param toolSource The tool source.
   * @param isFatal Specifies whether the tool was fatal.
   * @param linkableID The result linkable id.
   * @param trafficDetails The traffic details.
   * @param testIdentifierAdapter The identifier of the test.
   * @param axeRule The axe rule.
   * @param sCssLocator Css Locator.
   * @param sHtml HTML.
   * @param sSummary Summary.
   * @param sOtherInfo Other Info.
   */
  public AxeViolation(
      final String toolId,
      final String sLanguageScope,
      IResultLocation location,
      final String sMessage,
      final String sTestId,
      final String sTestCaseId,
      Set< String > properties,
      String sCategoryId,
      String violationDetails,
      String pageDescription,
      String toolSource,
      boolean isFatal,
      String linkableID,
      ITrafficDetails trafficDetails,
      ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter,
      IAxeRule axeRule,
      String sCssLocator,
      String sHtml,
      String sSummary,
      String sOtherInfo ) {
    super(
      toolId,
      sLanguageScope,
      location,
      sMessage,
      sTestId,
      sTestCaseId,
      properties,
      sCategoryId,
      violationDetails,
      pageDescription,
      toolSource,
      isFatal,
      linkableID,
      trafficDetails,
      testIdentifierAdapter );
    _axeRule = axeRule;
    _sCssLocator = sCssLocator;
    _sHtml = sHtml;
    _sSummary = sSummary;
    _sOtherInfo = sOtherInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the parent hash so that the fields checked by super.equals stay part of the
    // hash.
    int result = super.hashCode();
    result = prime * result + ( ( _sCssLocator == null ) ? 0 : _sCssLocator.hashCode() );
    result = prime * result + ( ( _sHtml == null ) ? 0 : _sHtml.hashCode() );
    result = prime * result + ( ( _sSummary == null ) ? 0 : _sSummary.hashCode() );
    result = prime * result + ( ( _sOtherInfo == null ) ? 0 : _sOtherInfo.hashCode() );
    result = prime * result + ( ( _axeRule == null ) ? 0 : _axeRule.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    // Requires the other object to be an AxeViolation too, whereas the parent equality may accept
    // broader types, so the relation can be asymmetric between the two levels.
    if( !( obj instanceof AxeViolation ) )
      return false;
    AxeViolation other = (AxeViolation) obj;
    // The parent's equality is checked first; the axe-specific fields, all nullable, are compared
    // only after it passes.
    if( super.equals( other ) &&
        UObject.equals( _axeRule, other._axeRule ) &&
        UString.equals( _sCssLocator, other._sCssLocator ) &&
        UString.equals( _sHtml, other._sHtml ) &&
        UString.equals( _sSummary, other._sSummary ) &&
        UString.equals( _sOtherInfo, other._sOtherInfo ) ) {
      return true;
    }
    return false;
  }

  /**
   * Can be null when the violation was built without a rule; equality and hashing tolerate that.
   */
  public IAxeRule getAxeRule() {
    return _axeRule;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCssLocator() {
    return _sCssLocator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHtml() {
    return _sHtml;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSummary() {
    return _sSummary;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getOtherInfo() {
    return _sOtherInfo;
  }
}
