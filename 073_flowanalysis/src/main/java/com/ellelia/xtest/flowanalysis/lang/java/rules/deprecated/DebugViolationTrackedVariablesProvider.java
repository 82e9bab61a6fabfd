package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * {@link ViolationTrackedVariablesProvider} that also shows all tracked variables
 * when they differ from the violation's tracked variables
 */
public class DebugViolationTrackedVariablesProvider extends ViolationTrackedVariablesProvider
{

  /**
   * Builds the full tracked list, not just the violation's variables, for comparison in the debug
   * dump.
   */
  private final TrackedListBuilder _allTrackedVariablesBuilder;

  /**
   * Creates new DebugViolationTrackedVariablesProvider
   * @param violation 
   */
  public DebugViolationTrackedVariablesProvider( BackwardRuleViolation violation )
  {
    super( violation ); 
    
    _allTrackedVariablesBuilder = violation.getTrackedListBuilder();
  }

  /**
   * Returns string dump of tracked variables for the given path element.
   * @param pathElement
   * @return string dump of tracked variables for the given path element
   */
  @Override
  protected String getTrackedVariables( IFlowPathElementPointer pathElement ) 
  {
    String sTrackedList = super.getTrackedVariables( pathElement );
    
    String sAllTrackedVariables = calculateTrackedListForPreviousCodeElement(_allTrackedVariablesBuilder,pathElement,getPath().getFlowPath(),getTrackedListDumper()); 
    // The full list is appended only when it is non-empty and differs from the violation's list,
    // which avoids printing the same text twice.
    if(sAllTrackedVariables.length() > 0 && !sAllTrackedVariables.equals( sTrackedList ) ){
      return sTrackedList + "    (All tracked variables: "+sAllTrackedVariables+')'; //$NON-NLS-1$
    }
    return sTrackedList;
  }
}
