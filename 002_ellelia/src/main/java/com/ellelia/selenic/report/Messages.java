/*
 * Loads the report's user-facing strings from a resource bundle into public static String fields
 * when the class is first initialized. The static block calls init, which uses reflection over
 * this class's declared fields and gives each static, non-final field the bundle value whose key
 * exactly matches the field's name. Callers then read the fields directly. A field whose key is
 * missing, or whose value StringUtil.isEmptyStringTrimmed rejects, keeps its default null. Adding
 * a message therefore needs both a new field here and a key of the same name in the bundle.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A utility that retrieves the user-facing strings from the properties file
 */
@SuppressWarnings("nls")
public class Messages {

	/**
	 * The base name is the lower-cased class name, com.ellelia.selenic.report.messages, so
	 * ResourceBundle looks for a messages properties file in that package for the default locale.
	 * This field must stay above the static block, because static initializers run in text order
	 * and init would otherwise read a null bundle.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(Messages.class.getName().toLowerCase());

	/**
	 * Each field name below is also its bundle key, so renaming a field silently breaks its
	 * lookup. The fields must stay static and non-final, or init skips them.
	 */
	public static String SELENIUM_ANALYZER_REPORT;
	public static String PARASOFT_SELENIUM_ANALYZER_REPORT;
	public static String VERSION;
	public static String SESSION_SUMMARY;
	public static String EXECUTION_SUMMARY;
	public static String STARTED;
	public static String TESTS_TO_REVIEW;
	public static String SUMMARY;
	public static String DETAILS;
	public static String ALL_TESTS;
	public static String TESTS_WITH_RECOMMENDATIONS;
	public static String TESTS_THAT_PASSED;
	public static String TESTS_THAT_WERE_HEALED;
	public static String TESTS_THAT_FAILED;
	public static String TESTS_THAT_WERE_SKIPPED;
	public static String EXECUTION_TIME_THRESHOLD_EXCEEDED;
	public static String NOT_ENOUGH_RUNS_FOR_BENCHMARKING;
	public static String EXECUTION_TIME;
	public static String AVERAGE_TIME;
	public static String ISSUES_THAT_WERE_HEALED;
	public static String ISSUES_ATTEMPTED_TO_HEAL;
	public static String ISSUES;
	public static String BAD_LOCATORS;
	public static String HEALED_LOCATORS;
	public static String TEST_FAILURES;
	public static String TESTS;
	public static String TESTS_HEALED;
	public static String TEST_SKIPPED;
	public static String SCREENSHOTS;
	public static String HEALING_SUCCESSFUL;
	public static String HEALING_FAILED;
	public static String FAILURE;
	public static String SKIPPED;
	public static String VIEW_SCREENSHOT;
	public static String SCREENSHOT_NOT_AVAILABLE;
	public static String ALL_TESTS_PASSED;
	public static String NO_TESTS_RAN;
	public static String RECOMMENDATION_USED_TO_HEAL_LOCATOR;
	public static String RECOMMEND_UPDATING_WAIT_TIME;
	public static String RECOMMEND_UPDATING_WAIT_TIME_IGNORING;
	public static String RECOMMEND_UPDATING_WAIT_TO_FIND_ELEMENT_AGAIN;
	public static String RECOMMEND_WAIT_FOR_CLICKABLE;
	public static String RECOMMEND_WAIT_FOR_PRESENT;
	public static String RECOMMEND_WAIT_FOR_VISIBLE;
	public static String RECOMMEND_WAIT_IGNORING;
	public static String RECOMMEND_WAIT_IGNORING_CLICK_INTERCEPTED;
	public static String RECOMMEND_WAIT_LONGER_FOR_PRESENT;
	public static String UNABLE_TO_HEAL_LOCATOR_USING_THIS_RECOMMENDATION;
	public static String FIND_BY;
	public static String USED_TO_HEAL_THE_LOCATOR;
	public static String FAILED_TO_HEAL_THE_LOCATOR;
	public static String RECOMMENDATION_FACTORS;
	public static String TYPE_WEIGHT;
	public static String STABILITY;
	public static String FAILED_TEST_DETAILS;
	public static String TEST_DETAILS;
	public static String RECOMMENDATIONS;
	public static String UNABLE_TO_FIND_AN_ELEMENT_USING_THE;
	public static String UNABLE_TO_CLICK_ELEMENT_FOUND_USING;
	public static String UNABLE_TO_TYPE_ELEMENT_FOUND_USING;
	public static String UNABLE_TO_ACTION_ELEMENT_FOUND_USING;
	public static String WAIT_CONDITION_NOT_MET;
	public static String THERE_ARE_NO_RECOMMENDATIONS_FOR_THIS_FAILED_TEST;
	public static String THE_TEST_WAS_HEALED_BY_IGNORING;
	public static String THE_TEST_WAS_HEALED_BY_UPDATING_TO;
	public static String THE_TEST_WAS_HEALED_BY_WAITING;
	public static String THE_TEST_WAS_NOT_HEALED_BY_IGNORING;
	public static String THE_TEST_WAS_NOT_HEALED_BY_WAITING;
	public static String FAILED_TO_HEAL_THE_TEST_BY_UPDATING_TO;
	public static String RECOMMEND_UPDATING_TEST_FOLLOWING_WAYS;
	public static String CONFIDENCE_FACTOR;

	public static String DEFAULT_MESSAGE;
	public static String MESSAGE;
	public static String SCREENSHOT;
	public static String STACKTRACE;
	public static String CONSOLE_ERROR_OUTPUT;
	public static String SETUP_PROBLEMS;
	public static String SINGLE_RUN_WARNING;
	public static String TIME_IN_SECONDS;
	public static String HEALED_WAIT_CONDITIONS;
	public static String BAD_LOCATORS_AND_WAIT_CONDITIONS;
	public static String OTHER_FAILURES;
	public static String TEST_PASSED;

	public static String WAIT_AND_IGNORING;
	public static String WAIT_LONGER;
	public static String WAIT_TO_APPEAR;
	public static String WAIT_TO_BECOME_CLICKABLE;
	public static String WAIT_TO_BECOME_UNOBSCURED;
	public static String WAIT_TO_BECOME_VISIBLE;
	public static String WAIT_TO_FIND_ELEMENT_AGAIN;
	public static String WITHIN_TIMEOUT;
	public static String ENABLE_HEALING_RECOMMENDATION;
	public static String ENABLE_HEALING_RECOMMENDATION_STALE;
	
	public static String APPLITOOLS_FOUND_VISUAL_CHANGES;
	public static String APPLITOOLS_INDICATES_VISUAL_CHANGES;
	public static String APPLITOOLS_DASHBOARD;
	public static String APPLITOOLS_VISUAL_CHANGES;
	
	public static String EXPAND_ALL;
	public static String COLLAPSE_ALL;
	public static String BACK_TO_TOP;

	public static String EXECUTION_TIME_IN_SEC;
	public static String EXECUTION_TIME_NA;

	static {
		// Runs once, on first use of the class, so every field is filled before any caller reads
		// it.
		init();
	}

	/**
	 * A failure on one field is logged and the loop moves on to the next, so one bad or missing
	 * key never stops the others from loading.
	 */
	private static void init() {
		Field[] declaredFields = Messages.class.getDeclaredFields();
		for (Field field : declaredFields) {
			// This test leaves out RESOURCES, which is static final, and picks up every String
			// message field.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				try {
					// getString throws MissingResourceException when the key is absent; the catch
					// below handles it and the field stays null.
					String s = RESOURCES.getString(field.getName());
					// Blank values are not assigned, so the field keeps null rather than an empty
					// label.
					if (!StringUtil.isEmptyStringTrimmed(s)) {
						field.set(null, s);
					}
				} catch (MissingResourceException | IllegalArgumentException | IllegalAccessException e) {
					// IllegalArgumentException and IllegalAccessException come from the reflective
					// set; with public static String fields and a String value, the missing-key
					// case is the one to expect here.
					Logger.getLogger().error("Exception setting field value", e);
				}
			}
		}
	}
}
