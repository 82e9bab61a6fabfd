package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.Collections;
import java.util.Map;

/**
 * Flow analysis violation: the rule, the point and cause locations and messages, and the path
 * that leads from the cause to the point.
 */
public class FlowAnalysisViolation extends AbstractRuleViolation implements IFlowAnalysisViolation {

  private final IResultLocation _causeLocation;
  private final String _sNamespace;
  private final String _sCauseMessage;
  private final String _sRuleImportantPointMessage;
  private final String _sRuleHiddenMessage;
  private final String _sPointMessage;
  private final IFlowAnalysisPathElement[] _aPathElements;

  public FlowAnalysisViolation( String sRuleId, String sAnalyzerId, String sLanguageId, IResultLocation location,
    IResultLocation causeLocation, String sMessage, String sNamespace, String sCauseMessage,
    String sRuleImportantPointMessage, String sRuleHiddenMessage, String sPointMessage,
    IFlowAnalysisPathElement[] aPathElements ) {
    super( sAnalyzerId, sLanguageId, location, sRuleId, sMessage );
    _causeLocation = causeLocation;
    _sNamespace = sNamespace;
    _sCauseMessage = sCauseMessage;
    _sRuleImportantPointMessage = sRuleImportantPointMessage;
    _sRuleHiddenMessage = sRuleHiddenMessage;
    _sPointMessage = sPointMessage;
    // A null path becomes an empty array, so getPathElements never returns null.
    _aPathElements = aPathElements != null ? aPathElements : new IFlowAnalysisPathElement[0];
  }

  /**
   * Violations created here have no analysis run id.
   */
  @Override
  public int getId() {
    // Always -1.
    return -1;
  }

  @Override
  public String getNamespace() {
    return _sNamespace;
  }

  @Override
  public IResultLocation getCauseLocation() {
    return _causeLocation;
  }

  @Override
  public String getCauseMessage() {
    return _sCauseMessage;
  }

  @Override
  public String getRuleImportantPointMessage() {
    return _sRuleImportantPointMessage;
  }

  @Override
  public String getRuleHiddenMessage() {
    return _sRuleHiddenMessage;
  }

  @Override
  public String getPointMessage() {
    return _sPointMessage;
  }

  @Override
  public Map<String, String> getTrackedVariablesMessages() {
    // Always an empty map, which cannot be modified.
    return Collections.emptyMap();
  }

  @Override
  public IFlowAnalysisPathElement[] getPathElements() {
    return _aPathElements;
  }

  @Override
  public String getFlowPathDescription() {
    // Always null.
    return null;
  }

  @Override
  public FlowAnalysisViolation relocate( IResultLocation location ) {
    FlowAnalysisViolation relocated = new FlowAnalysisViolation( getRuleId(), getAnalyzerId(), getLanguageId(),
      location, getCauseLocation(), getMessage(), getNamespace(), getCauseMessage(), getRuleImportantPointMessage(),
      getRuleHiddenMessage(), getPointMessage(), getPathElements() );
    copyAttributes( relocated );
    return relocated;
  }

  @Override
  public FlowAnalysisViolation relocatePath( IPathElement[] aPathElements ) {
    // Every element must be an IFlowAnalysisPathElement, or the cast throws ClassCastException; a
    // null array throws NullPointerException.
    IFlowAnalysisPathElement[] aFlowElements = new IFlowAnalysisPathElement[aPathElements.length];
    for( int i = 0; i < aPathElements.length; i++ ) {
      aFlowElements[i] = (IFlowAnalysisPathElement)aPathElements[i];
    }
    FlowAnalysisViolation relocated = new FlowAnalysisViolation( getRuleId(), getAnalyzerId(), getLanguageId(),
      getResultLocation(), getCauseLocation(), getMessage(), getNamespace(), getCauseMessage(),
      getRuleImportantPointMessage(), getRuleHiddenMessage(), getPointMessage(), aFlowElements );
    // The attributes are copied as well, so processor data survives the new path.
    copyAttributes( relocated );
    return relocated;
  }

}
