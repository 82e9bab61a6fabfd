/*
 * Supplies built-in defaults for analysis settings: a cache directory name, a tool name and
 * version, feature switches and UTA output options. Only the analysis version varies per instance.
 * The class is not final, so a subclass can override any single default and inherit the rest.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

public class DefaultsProvider {
    public DefaultsProvider(String sFAVersion) {
        _sFAVersion = sFAVersion;
    }

    public String getBdCacheDirectoryDefault() {
        return "fa_cache";
    }

    public String getToolName() {
        return "fa";
    }

    public String getToolVersion() {
        return "10.0";
    }

    public String getFAVersion() {
        return _sFAVersion;
    }

    public boolean isGraphSwappingEnabled() {
        return false;
    }

    public boolean isIncrementalAnalysisEnabled() {
        return false;
    }

    public boolean isIncrementalCachePerFileEnabled() {
        return false;
    }

    public String getGenerateCfgsForMethodsDefault() {
        return "";
    }

    public boolean shouldUtaHideNotFinishedPaths() {
        return false;
    }

    public String getUtaExternalUseRequiresNonnullMode() {
        // The default mode is the "none" value, one of the three mode constants in
        // IFA4UTAProperties.
        return IFA4UTAProperties.UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE;
    }

    public String getUtaUnlimitedEnterMethodKinds() {
        return "";
    }

    public String getUtaExcludedEntryPointMethodKinds() {
        return "";
    }

    public boolean shouldHideEntriesWithEmptyPaths() {
        return false;
    }

    public boolean shouldUtaOutputConditionLocations() {
        return false;
    }

    public boolean shouldUtaPrettyPrintConditions() {
        return false;
    }

    /**
     * This and the next method are the only boolean defaults here that return true; all others
     * return false.
     */
    public boolean shouldUtaReduceNullComparison() {
        return true;
    }

    public boolean shouldUtaUseMethodCallDescOutputFormat() {
        return true;
    }

    public boolean shouldUtaShowRecipeID() {
        return false;
    }

    private final String _sFAVersion;
}
