/*
 * Looks up localized text for the session package in the bundle named by BUNDLE_NAME, using the
 * NL_ constants as keys. The bundle is loaded once when the class initializes, and each get call
 * reads from it.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.ULogger;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ellelia.selenic.session.messages";
    /**
     * ResourceBundle.getBundle throws MissingResourceException when no bundle exists. That would
     * fail class initialization here, so every later use of Messages would fail too.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    public static final String NL_PROCESSING_SESSION = "processing.session";
    public static final String NL_PASSED_TESTS = "passed.tests";
    public static final String NL_FAILED_TESTS = "failed.tests";
    public static final String NL_HEALED_TESTS = "healed.tests";
    public static final String NL_SKIPPED_TESTS = "skipped.tests";
    public static final String NL_APPLITOOL_RESULTS = "applitools.results";
    public static final String NL_EXCEEDED_THRESHOLDS = "exceeded.thresholds";
    public static final String NL_BAD_LOCATORS_OR_WAIT_CONDITIONS = "bad.locators.or.wait.conditions";
    public static final String NL_HEALED_LOCATORS = "healed.locators";
    public static final String NL_HEALED_WAIT_CONDITIONS = "healed.wait.conditions";
    public static final String NL_CREATING_REPORT = "creating.report";
    public static final String NL_DATA_NOT_FOUND = "data.not.found";
    public static final String NL_LICENSE_ERROR = "license.error";
    public static final String NL_SEARCHING_SESSION_DATA_TO_DELETE = "searching.session.data.to.delete";
    public static final String NL_DELETED_SESSION_DATA_OLDER_THAN = "deleted.session.data.older.than";
    public static final String NL_NO_SESSION_DATA_TO_DELETE = "no.session.data.to.delete";
    public static final String NL_TEST_EXEC_TIME_EXCEEDED_AVERAGE = "exec.time.exceeded.average";
    public static final String NL_TEST_EXEC_THRESHOLD_EXCEEDED = "exec.time.threshold.exceeded";

    private Messages() {
    }

    public static String get(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to load key", key, e);
            // A missing key is logged and marked instead of thrown: key "passed.tests" comes back
            // as "!passed.tests!", which makes the gap visible in the output.
            return '!' + key + '!';
        }
    }

}
