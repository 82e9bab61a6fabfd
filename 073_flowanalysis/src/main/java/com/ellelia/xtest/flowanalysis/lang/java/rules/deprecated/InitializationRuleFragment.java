package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * Base class for classes representing the initialization part of all rules
 *  
 */
public abstract class InitializationRuleFragment extends StateManagingRuleFragment
{

  /**
   * The default constructor
   * @param sMessage rule fragment pattern string
   */
  protected InitializationRuleFragment( String sMessage )
  {
    // Subclasses supply the state controller through the second constructor.
    super( sMessage );
  }

  /**
   * Constructor that takes also an instance of a specialized state controller.
   */
  protected InitializationRuleFragment( String sMessage, SetStateController setStateController )
  {
    super( sMessage, setStateController );
  }
}
