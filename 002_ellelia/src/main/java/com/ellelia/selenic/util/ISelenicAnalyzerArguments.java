package com.ellelia.selenic.util;

import java.io.File;

/**
 * The settings of one analyzer run.
 */
public interface ISelenicAnalyzerArguments {

    String getSessionId();

    /**
     * Folder of the recorded sessions, or null for the default one.
     */
    String getData();

    /**
     * The HTML report file, or null for the default name.
     */
    String getReportLocation();

    String getSurefireLocation();

    File[] getSourceLocations();

    boolean isRecommendingAllLocators();

    /**
     * Days of sessions to analyze; SessionLimit treats zero or negative days as no limit.
     */
    SessionLimit getMaxSessionDaysToAnalyze();

    int getPerformanceBenchmarkingPercent();

    int getPerformanceBenchmarkingMinRuns();
}
