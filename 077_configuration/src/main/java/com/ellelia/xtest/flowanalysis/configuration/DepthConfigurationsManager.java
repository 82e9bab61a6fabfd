/*
 * Maps a depth position to one of five fixed limit presets. The position is given either directly
 * or as the depth read from preferences. An out-of-range position is logged as a warning and
 * yields null instead of throwing, so callers of either method must handle null.
 */
package com.ellelia.xtest.flowanalysis.configuration;

import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;

public final class DepthConfigurationsManager {
    //this class should not be instantiated
    private DepthConfigurationsManager() {
    }

    /**
     * The bounds check avoids an ArrayIndexOutOfBoundsException. Position 3 returns limits (100,
     * 2000), while -1 or 5 logs a warning and returns null.
     */
    public static AnalysisDepthConfiguration getByPosition(int nPosition) {
        if (nPosition < 0 || nPosition >= _ANALYSIS_DEPTH_CONFIGURATIONS.length) {
            UTLoggerWrapper.warn(Logger.INSTANCE,
                "No analysis depth configuration exists for the position: " + nPosition);
            return null;
        }

        return _ANALYSIS_DEPTH_CONFIGURATIONS[nPosition];
    }

    public static AnalysisDepthConfiguration getCurrent(IFAPreferences properties) {
        return getByPosition(properties.getDepthOfAnalysis());
    }

    /**
     * Presets run from shallowest to deepest, and the index is the position. For example, 0 gives
     * (20, 20) and 4 gives path length 350 with up to 5000 paths. Both limits rise or stay equal
     * at each step.
     */
    private static final AnalysisDepthConfiguration[] _ANALYSIS_DEPTH_CONFIGURATIONS = new AnalysisDepthConfiguration[]{
        new AnalysisDepthConfiguration(20, 20), new AnalysisDepthConfiguration(40, 40),
        new AnalysisDepthConfiguration(100, 100), new AnalysisDepthConfiguration(100, 2000),
        new AnalysisDepthConfiguration(350, 5000)};
}
