/*
 * Violation record produced by flow analysis: the constructor stores identifiers, result and cause
 * locations, messages, attributes, tracked-variable messages and path elements as given, and the
 * getters hand them back. After construction only the message and the attribute map can change,
 * through setMessage and addAttribute.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.Map;
import java.util.Set;

public class FlowAnalysisViolation implements IFlowAnalysisViolation, IModifiableViolation
{

  /**
   * Taken from the constructor as is; no uniqueness is checked here.
   */
  private final int _id;
  private final String _sRuleId;
  private final String _sAnalyzerId;
  private final String _sLanguageId;
  private final String _sNamespace;
  private final IResultLocation _resultLocation;
  private final IResultLocation _causeLocation;
  /**
   * Kept by reference, so addAttribute writes into the caller's map and getAttributeNames exposes
   * that same map's keys.
   */
  private final Map<String, String> _attributes;
  /**
   * The only non-final field, replaced by setMessage.
   */
  private String _sMessage;
  private final String _sCauseMessage;
  private final String _sPointMessage;
  private final String _sFlowPathDescription;
  private final Map<String, String> _trackedVariablesMessages;
  private final IFlowAnalysisPathElement[] _aElementDescriptors;
  
  /**
   * Arrays and maps are stored without copying, so later changes the caller makes to them show
   * through the getters.
   */
  public FlowAnalysisViolation(int id,
                               String sRuleId,
                               String sAnalyzerId,
                               String sLanguageId,
                               String sNamespace,
                               IResultLocation resultLocation,
                               IResultLocation causeLocation,
                               Map<String, String> attributes,
                               String sMessage,
                               String sCauseMessage,
                               String sRuleImportantPointMessage,
                               String sRuleHiddenMessage,
                               String sPointMessage,
                               Map<String, String> trackedVariablesMessages,
                               IFlowAnalysisPathElement[] aElementDescriptors,
                               String sFlowPathDescription)
  {
    _sRuleId = sRuleId;
    _id = id;
    _sAnalyzerId = sAnalyzerId;
    _sLanguageId = sLanguageId;
    _sNamespace = sNamespace;
    _resultLocation = resultLocation;
    _causeLocation = causeLocation;
    _attributes = attributes;
    _sMessage = sMessage;
    _sCauseMessage = sCauseMessage;
    _sPointMessage = sPointMessage;
    _trackedVariablesMessages = trackedVariablesMessages;
    _aElementDescriptors = aElementDescriptors;
    _sFlowPathDescription = sFlowPathDescription;
  }

  @Override
  public int getId()
  {
    return _id;
  }

  @Override
  public String getRuleId()
  {
    return _sRuleId;
  }

  @Override
  public String getAnalyzerId()
  {
    return _sAnalyzerId;
  }

  @Override
  public String getLanguageId()
  {
    return _sLanguageId;
  }

  @Override
  public String getNamespace()
  {
    return _sNamespace;
  }

  @Override
  public IResultLocation getResultLocation()
  {
    return _resultLocation;
  }

  @Override
  public IResultLocation getCauseLocation()
  {
    return _causeLocation;
  }

  @Override
  public void addAttribute(String sName, String sValue)
  {
    // Needs a non-null, modifiable map; an unmodifiable one makes put throw
    // UnsupportedOperationException, and an existing name has its value overwritten.
    _attributes.put(sName, sValue);
  }

  @Override
  public Set<String> getAttributeNames()
  {
    // Returns the map's live key set, so it reflects attributes added later.
    return _attributes.keySet();
  }

  @Override
  public String getAttribute(String sName)
  {
    // Null for a name that was never added.
    return _attributes.get(sName);
  }

  @Override
  public String getMessage()
  {
    return _sMessage;
  }

  @Override
  public String getCauseMessage()
  {
    return _sCauseMessage;
  }

  /**
   * Always null, whatever value the constructor received for this message.
   */
  @Override
  public String getRuleImportantPointMessage()
  {
    return null;
  }
 
  @Override
  public String getRuleHiddenMessage()
  {
    // Always null, whatever value the constructor received for this message.
    return null;
  }
 
  @Override
  public String getPointMessage()
  {
    return _sPointMessage;
  }

  @Override
  public Map<String, String> getTrackedVariablesMessages()
  {
    return _trackedVariablesMessages;
  }

  @Override
  public IFlowAnalysisPathElement[] getPathElements()
  {
    // The same array that was passed in; writing into it changes this violation's path.
    return _aElementDescriptors;
  }

  @Override
  public String getFlowPathDescription()
  {
    return _sFlowPathDescription;
  }

  @Override
  public void setMessage(String sMessage)
  {
    // Replaces the message; besides the attribute map this is the only state that changes after
    // construction.
    _sMessage = sMessage;
  }

}
