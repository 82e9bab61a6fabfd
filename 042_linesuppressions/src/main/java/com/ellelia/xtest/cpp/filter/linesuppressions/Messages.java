package com.ellelia.xtest.cpp.filter.linesuppressions;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Fields are filled by name from the message bundle when the class is first loaded.
 */
public class Messages  extends NLS{
    /** Author recorded on violations suppressed by a line pattern. */
    public static String LINE_SUPPRESSION_OWNER;
    
    /** Pattern matching suppression reason. Pattern = {0} string. */
    public static String LINE_SUPPRESSION_REASON;

    /** Regular expression error message. Pattern = {0} string. */
    public static String LINE_SUPPRESSION_BAD_REGEX_PATTERN_SETUP_PROBLEM;
    /** Type of the invalid regular expression setup problem. */
    public static String LINE_SUPPRESSION_BAD_REGEX_PATTERN_SETUP_PROBLEM_TYPE;
    
    static {
        // Must run in the static block so the fields are set before any message is read.
        NLS.initMessages( Messages.class );
    }

    private Messages() {}
}
