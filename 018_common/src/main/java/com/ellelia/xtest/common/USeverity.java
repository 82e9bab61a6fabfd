package com.ellelia.xtest.common;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Helper class for manipulation of severity levels 
 */
public final class USeverity {

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.
  //////////////////////////////////////////////////////////////////////////////
  private USeverity() {
    // nop
  }

  //////////////////////////////////////////////////////////////////////////////
  // Public methods.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Returns full description of severity level for presentation to the end user.
   * <p>
   * Full description consists of numeric level and appropriate label. For
   * example, for severity level 2 method will return "2 - High" string.
   * 
   * @param nSeverity Severity level for which caption will be returned.
   * @return Full label of severity level (e.g. "3 - Medium").
   */
  public static String getSeverityFullLabel( int nSeverity ) {
    // Out-of-range levels still get a full label that pairs the raw number with the unknown
    // caption, e.g. 7 with the unknown label.
    String sSeverityLabel = getSeverityLabel( nSeverity );
    return NLS.getFormatted( Messages.USeverity_FullLabelFormat, nSeverity, sSeverityLabel );
  }

  /**
   * Returns description of severity level for presentation to the end user.
   * <p>
   * Severity label consists of textual information about severity level. For
   * example, for severity level 2 method will return "High". Levels outside
   * the range 1-5 get the "unknown" label.
   * 
   * @param nSeverity Severity level for which caption will be returned.
   * @return Label of severity level (e.g. "Medium").
   */
  public static String getSeverityLabel( int nSeverity ) {
    switch (nSeverity) {
      case 1:
        return Messages.USeverity_Highest;
      case 2:
        return Messages.USeverity_High;
      case 3:
        return Messages.USeverity_Medium;
      case 4:
        return Messages.USeverity_Low;
      case 5:
        return Messages.USeverity_Lowest;
      default:
        // Any level outside 1-5 logs a warning on every call. This includes 0, negatives and the 6
        // that getSeverity returns for unrecognized names.
        Logger.getLogger().warn( "Unknown severity: " + nSeverity );
        return Messages.USeverity_Unknown;
    }
  }

  /**
   * Returns severity from its label (ie. "Violation", "Possible Violation" etc).
   * 
   * @param sSeverityName Label for which severity will be returned
   * @return severity level 1-5, 6 if unknown severity name passed in argument,
   *         or -1 if <code>null</code> passed
   */
  public static int getSeverity( String sSeverityName ) {
    // null yields -1, which is distinct from the 6 used for unrecognized names.
    if( sSeverityName == null ) {
      return -1;
    }
    
    // Each level accepts three spellings, all compared ignoring case: the parenthesized name, the
    // bare name and the Messages label. Only whole-string matches count, so surrounding whitespace
    // makes a name unrecognized.
    if( "(Severe Violation)".equalsIgnoreCase( sSeverityName ) ||
        "Severe Violation".equalsIgnoreCase( sSeverityName ) ||
        sSeverityName.equalsIgnoreCase( Messages.WizardRule_Severe_Violation ))
    {
      return 1;
    }
    else if( "(Possible Severe Violation)".equalsIgnoreCase( sSeverityName ) ||
             "Possible Severe Violation".equalsIgnoreCase( sSeverityName ) ||
             sSeverityName.equalsIgnoreCase( Messages.WizardRule_Possible_Severe_Violation ))
    {
      return 2;
    }
    else if( "(Violation)".equalsIgnoreCase( sSeverityName ) ||
             "Violation".equalsIgnoreCase( sSeverityName ) ||
             sSeverityName.equalsIgnoreCase( Messages.WizardRule_Violation ))
    {
      return 3;
    }
    else if( "(Possible Violation)".equalsIgnoreCase( sSeverityName ) ||
             "Possible Violation".equalsIgnoreCase( sSeverityName ) ||
             sSeverityName.equalsIgnoreCase( Messages.WizardRule_Possible_Violation ))
    {
      return 4;
    }
    else if( "(Informational)".equalsIgnoreCase( sSeverityName ) ||
             "Informational".equalsIgnoreCase( sSeverityName ) ||
             sSeverityName.equalsIgnoreCase( Messages.WizardRule_Informational ))
    {
      return 5;
    }
    
    // Unrecognized names map to 6, one past the lowest level, which getSeverityLabel reports as
    // unknown.
    return 6;
  }

}
