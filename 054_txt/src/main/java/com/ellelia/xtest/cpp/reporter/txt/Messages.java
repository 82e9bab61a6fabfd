/*
 * Declares the message texts that TextReporter formats for console and report output. No code here
 * assigns these fields, so their values come from the NLS.initMessages call in the static block.
 */
package com.ellelia.xtest.cpp.reporter.txt;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

    public static String TextReporter_REDIRECTING_TEXT_REPORT_TO;
    public static String TextReporter_ERROR_OCCURED;
    public static String TextReporter_TEXT_REPORT_AVAILABLE_IN;

    public static String TestReporter_EXECUTED_TEST_CASES;
    public static String TestReporter_PASSED_FAILED_SKIPPED;
    public static String TestReporter_PASSED;
    public static String TestReporter_FAILED;
    public static String TestReporter_SKIPPED;

    public static String TextReporter_LINE_COVERAGE;
    public static String TextTeporter_NO_LINE_COVERAGE;
    public static String TextReporter_DECISION_COVERAGE;
    public static String TextTeporter_NO_DECISION_COVERAGE;

    public static String TextReporter_SA_VIOLATIONS;
    public static String TextReporter_UT_VIOLATIONS;
    public static String TextReporter_TOTAL_VIOLATIONS_REPORT_GENERATED;
    public static String TextReporter_REPORT_FORMAT_NOT_CONFIGURED;

    ////////////////////////////////////////////////////////////////////////////
    // Private
    //

    private Messages() {
    }

    static {
        // A static initializer runs once, when the class is first loaded, so this call finishes
        // before TextReporter can read any of the fields above.
        NLS.initMessages(Messages.class);
    }

}
