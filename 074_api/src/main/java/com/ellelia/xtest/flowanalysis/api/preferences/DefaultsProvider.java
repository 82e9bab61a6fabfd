/*
 * Supplies fixed defaults for the flow analysis tool and its UTA output. Every getter returns a
 * constant except getFAVersion, which returns the string given to the constructor.
 */
package com.ellelia.xtest.flowanalysis.api.preferences;

public class DefaultsProvider {
    private final String _sFAVersion;
    
    public DefaultsProvider(String sFAVersion) {
        _sFAVersion = sFAVersion;
    }
    
    public String getBdCacheDirectoryDefault() { return "fa_cache"; }
    
    public String getToolName() { return "fa"; }
    
    public String getToolVersion() { return "10.0"; }
    
    /**
     * Returns the constructor argument unchanged, so it is null if null was passed.
     */
    public String getFAVersion() { return _sFAVersion; }
    
    public boolean isGraphSwappingEnabled() { return false; }
    public boolean isIncrementalAnalysisEnabled() { return false; }
    public boolean isIncrementalCachePerFileEnabled() { return false; }
    public String getGenerateCfgsForMethodsDefault() { return ""; }
    public boolean shouldUtaHideNotFinishedPaths() { return false; }
    /**
     * Defaults to the "none" mode, one of the three modes IFA4UTAProperties defines (none, all,
     * testinput).
     */
    public String getUtaExternalUseRequiresNonnullMode() { return IFA4UTAProperties.UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE; }
    public String getUtaUnlimitedEnterMethodKinds() { return ""; }
    public String getUtaExcludedEntryPointMethodKinds() { return ""; }
    public boolean shouldHideEntriesWithEmptyPaths() { return false; }
    public boolean shouldUtaOutputConditionLocations() { return false; }
    public boolean shouldUtaPrettyPrintConditions() { return false; }
    /**
     * Only this and the method call description format switch default to true; the other boolean
     * switches here default to false.
     */
    public boolean shouldUtaReduceNullComparison() { return true; }
    public boolean shouldUtaUseMethodCallDescOutputFormat() { return true; }
    public boolean shouldUtaShowRecipeID() { return false; }
}
