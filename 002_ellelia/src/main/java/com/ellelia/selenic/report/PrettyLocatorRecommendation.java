/*
 * Wraps an ILocatorRecommendation for report display, passing the term through and turning its
 * numbers and locator type into display strings. Stability and weight go through NumberFormatUtil,
 * while confidence uses the local whole-number percent format.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.util.NumberFormatUtil;

import java.text.DecimalFormat;

public class PrettyLocatorRecommendation {
	/**
	 * Multiplies by 100 and shows no decimals, e.g. a confidence of 0.42 gives "42%".
	 */
	private static final DecimalFormat PERCENT = new DecimalFormat("#%"); //$NON-NLS-1$
	private final ILocatorRecommendation wrapped;

	private static final String NL_CSS_SELECTOR = "css selector"; //$NON-NLS-1$
	private static final String NL_CSS = "css"; //$NON-NLS-1$

	/**
	 * Package-private, so wrappers are created only from inside the report package.
	 */
	PrettyLocatorRecommendation(ILocatorRecommendation locator) {
		wrapped = locator;
	}

	public String getLocator() {
		return beautifySeleniumLocatorType(wrapped.getLocator());
	}

	public String getTerm() {
		return wrapped.getTerm();
	}

	public String getStability() {
		return NumberFormatUtil.formatDecimalPercentage(wrapped.getStability());
	}

	public String getWeight() {
		return NumberFormatUtil.formatDecimalPercentage(wrapped.getWeight());
	}

	public String getConfidence() {
		return PERCENT.format(wrapped.getConfidence());
	}

	/**
	 * Only the exact string "css selector" is shortened to "css". Any other value, including null,
	 * is returned unchanged.
	 */
	public static String beautifySeleniumLocatorType(String using) {
		if (NL_CSS_SELECTOR.equals(using)) {
			return NL_CSS;
		}
		return using;
	}
}
