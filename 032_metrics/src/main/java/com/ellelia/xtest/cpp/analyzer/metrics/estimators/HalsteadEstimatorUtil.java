/*
 * Pure Halstead formulas on double counts, each built from the others. Volume uses length and
 * vocabulary, level is the reciprocal of difficulty, intelligent content is level times volume,
 * effort is difficulty times volume, and the time and bug estimates derive from effort.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

/**
 * Calculations for Halstead metrics.
 */
public class HalsteadEstimatorUtil {
	private HalsteadEstimatorUtil() {
	}

	public static double getProgramVaocabulary(double eta1, double eta2) {
		return eta1 + eta2;
	}

	public static double getProgramLength(double N1, double N2) {
		return N1 + N2;
	}

	public static double getVolume(double N1, double N2, double eta1, double eta2) {
		return getProgramLength(N1, N2) * log2(getProgramVaocabulary(eta1, eta2));
	}

	/**
	 * Double arithmetic applies here: an eta2 of 0 yields an infinite or NaN result, and that
	 * value flows on into level, effort and the values built on them.
	 */
	public static double getDifficulty(double N2, double eta1, double eta2) {
		return (eta1 / 2.0) * (N2 / eta2);
	}

	public static double getProgramLevel(double N2, double eta1, double eta2) {
		return 1.0 / getDifficulty(N2, eta1, eta2);
	}

	public static double getIntelligentContent(double N1, double N2, double eta1, double eta2) {
		return getProgramLevel(N2, eta1, eta2) * getVolume(N1, N2, eta1, eta2);
	}

	public static double getEffort(double N1, double N2, double eta1, double eta2) {
		return getDifficulty(N2, eta1, eta2) * getVolume(N1, N2, eta1, eta2);
	}

	public static double getTimeRequiredToProgram(double N1, double N2, double eta1, double eta2) {
		return getEffort(N1, N2, eta1, eta2) / 18;
	}

	public static double getNumberOfDeliveredBugs(double N1, double N2, double eta1, double eta2) {
		return Math.pow(getEffort(N1, N2, eta1, eta2), 0.666666) / 3000.0;
	}

	/**
	 * Computed as a ratio of natural logs. A vocabulary of 1 gives 0, and a vocabulary of 0 gives
	 * negative infinity.
	 */
	private static double log2(double n) {
		return Math.log(n) / Math.log(2);
	}
}
