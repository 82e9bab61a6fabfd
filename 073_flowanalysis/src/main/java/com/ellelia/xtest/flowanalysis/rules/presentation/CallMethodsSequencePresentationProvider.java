/*
 * Narrows the tracked-variable listing of the all-references provider and uses it to choose the
 * error message. After the base class builds the map, each comma-separated value is filtered:
 * dotted accesses on a name already listed are dropped, as are "this" and returned-value entries.
 * The first map key is matched against the constructor's key array to pick a message pattern
 * index. Two fields carry state between calls: the last non-empty filtered value, reused when
 * filtering leaves nothing, and the chosen value/index pair that getErrorMessage reads.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CallMethodsSequencePresentationProvider extends AllReferencesSimulationPresentationProvider
{
  /**
   * Index i in this array is also the index into the rule descriptor's error message patterns.
   */
  private String [] _asTrackedSetsKeys = null;
  private String            _sRememberedValue = null;
  /**
   * Stays null until setErrorMessage finds a matching key; a later map with no match leaves the
   * previous pair in place.
   */
  private Pair<String, Integer> _sErrorMessage    = null;

  public CallMethodsSequencePresentationProvider( IViolation violation, String[] asTrackedSetsKeys )
  {
    super(violation);
    _asTrackedSetsKeys = asTrackedSetsKeys;
  }

  @Override
  public String getErrorMessage( IViolation violation, Map<String, String> trackedVariables )
  {
    setErrorMessage( trackedVariables );
    
    IRuleDescriptor descriptor = violation.getRuleEnforcer().getDescriptor();
    // The pattern is picked by the remembered index, and the remembered variable list is its only
    // argument.
    String sErrorMessagePattern = descriptor.getErrorMessagePatterns()[_sErrorMessage.getSecond()];
    return RuleEnforcer.getErrorMessage( violation, sErrorMessagePattern, new Object[] {_sErrorMessage.getFirst()} );
  }
  
  private void setErrorMessage(Map<String, String> trackedVariables)
  {
    // An empty map leaves any previously chosen message untouched.
    if (trackedVariables.size() == 0)
      return;
    
    Iterator<Map.Entry<String, String>> iterator = trackedVariables.entrySet().iterator();
    Map.Entry<String, String> firstEntry = iterator.next();
    
    String sKey = firstEntry.getKey();
    int messagePatternIndex = -1;
    // The loop does not stop at the first match, so if a key appears twice the last index wins.
    for (int i = 0; i < _asTrackedSetsKeys.length; ++i)
    {
      if (_asTrackedSetsKeys[i].equals(sKey))
        messagePatternIndex = i;
    }
    
    if (messagePatternIndex == -1)
      return;
    
    _sErrorMessage = new Pair<String, Integer>(firstEntry.getValue(), messagePatternIndex);
  }

  private boolean isFunctionCall(String caller, String call)
  {
    // The call must start with the caller followed immediately by a dot: "a" against "a.b" gives
    // true, against "ab" false, and against "a" false because it is no longer.
    if (call.startsWith(caller) && call.length() > caller.length())
      return call.charAt(caller.length()) == ".".charAt(0);
    
    return false;
  }
  
  private String process(String sValue)
  {
    String[] asValues = sValue.split(", ");
    // Empty input is returned unchanged, without touching the remembered value.
    if (asValues.length == 0 || (asValues.length == 1 && asValues[0].length() == 0))
      return sValue;

    boolean[] aGoodValues = new boolean[asValues.length];
    for (int i = 0; i < aGoodValues.length; ++i)
      aGoodValues[i] = true;
    
    for (int i = 0; i < asValues.length; ++i)
    {
      for (int j = i + 1; j < asValues.length; ++j)
      {
        // A value is dropped when another value is a dotted access on it, in either order: "a,
        // a.b, this" keeps only "a".
        if (isFunctionCall(asValues[i], asValues[j]))
          aGoodValues[j] = false;
        if (isFunctionCall(asValues[j], asValues[i]))
          aGoodValues[i] = false;
      }
      
      if (asValues[i].equals("this") || asValues[i].startsWith("<returned value of"))
        aGoodValues[i] = false;
    }

    String sNewValue = "";
    for (int i = 0; i < asValues.length; ++i)
    {
      if (aGoodValues[i])
      {
        if (sNewValue.length() > 0)
        {
          sNewValue += ", ";
        }
        sNewValue += asValues[i];
      }
    }
    
    // If every value was dropped, the last non-empty result is reused; with nothing remembered the
    // empty string is returned.
    if (sNewValue.length() == 0)
    {
      if (_sRememberedValue != null)
      {
        sNewValue = _sRememberedValue;
      }
    }
    
    // The remembered value is shared across entries and across calls, so one entry's result can
    // fill in for a later empty one.
    if (sNewValue.length() > 0)
    {
      _sRememberedValue = sNewValue;
    }
    
    return sNewValue;
  }

  @Override
  protected LinkedHashMap<String, String> buildTrackedVariables( PresentationInformation presentationInformation,
      AbstractSimulationState simulationState ) throws PresentationException
  {
    LinkedHashMap<String, String> trackedVariables = super.buildTrackedVariables( presentationInformation, simulationState );
    LinkedHashMap<String, String> newTrackedVariables = new LinkedHashMap<String, String>();

    for (Map.Entry<String, String> entry : trackedVariables.entrySet())
    {
      String sNewValue = process(entry.getValue());
      newTrackedVariables.put(entry.getKey(), sNewValue);
    }
    
    // The message is chosen from the filtered map, so it reports the reduced variable list.
    setErrorMessage(newTrackedVariables);
    
    return newTrackedVariables;
  }
  
}
