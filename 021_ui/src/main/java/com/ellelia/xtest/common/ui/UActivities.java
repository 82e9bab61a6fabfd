/*
 * Decides which product activities are enabled and whether preference pages and views are shown.
 * getEnabledActivities maps the controller IDs of the license service's definition providers onto
 * activity IDs. It falls back to the language activity when none match, and adds the OIDC activity
 * unless a system property turns it off. isPreferencePageVisible and isViewActive do not compute
 * activities themselves; they read the enabled set held by the UI service context.
 */
package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for products activities.
 *
 */
public class UActivities {
    public static final String LANGUAGE_ACTIVITY_ID = "com.ellelia.xtest.language";
    public static final String SELENIC_ACTIVITY_ID = "com.ellelia.xtest.selenic";
    public static final String OIDC_ACTIVITY_ID = "com.ellelia.xtest.oidc";

    public static final String ENABLE_OIDC_PROPERTY_KEY = "parasoft.enable.oidc";
    
    /**
     * Returns identifiers of activities enabled by the license definition providers
     * available in given {@link IParasoftServiceContext}
     *
     * @param context the service context
     * @return set of enabled activity identifiers
     */
    public static Set<String> getEnabledActivities(IParasoftServiceContext context) {
        Set<String> activities = new HashSet<String>();
        ILicenseService licenseService = ServiceUtil.getLicenseService(context);
        // With no license service, no provider is inspected, so only the fallback and the OIDC
        // step below can add entries.
        if (licenseService != null) {
            ILicenseDefinitionProvider[] providers = licenseService.getDefinitionProviders();
            for (ILicenseDefinitionProvider provider : providers) {
                LicenseDefinition licenseDefinition = provider.getLicenseDefinition();
                String controllerId = licenseDefinition.getControllerId();
                // Controller IDs other than the four listed add nothing, and repeated IDs collapse
                // because activities is a set.
                if ("selenic".equals(controllerId)) {
                    activities.add(SELENIC_ACTIVITY_ID);
                } else if ("jtest".equals(controllerId) || ".test".equals(controllerId) || "c++test".equals(controllerId)) {
                    activities.add(LANGUAGE_ACTIVITY_ID);
                }
            }
        }
        // Keeps the result from holding no product activity. For example, providers with only
        // unknown controller IDs give {language}, plus OIDC if it is enabled.
        if (activities.size() == 0) {
            activities.add(LANGUAGE_ACTIVITY_ID);
        }
        if (isOidcEnabled(context)) {
            activities.add(OIDC_ACTIVITY_ID);
        }
        return activities;
    }
    
    /**
     * Return array of all products activity identifiers.
     */
    public static String[] getAllActivities() {
        return new String[] {
                LANGUAGE_ACTIVITY_ID,
                SELENIC_ACTIVITY_ID,
                OIDC_ACTIVITY_ID
        };
    }
    
    public static boolean isPreferencePageVisible( String pageId ) {
       // Pages absent from the mapping are always visible; a mapped page is visible only when its
       // activity is in the enabled set.
       String activityIdForPage = _PREFERENCE_PAGE_ACTIVITY_MAPPING.get( pageId );
       if ( activityIdForPage == null ) {
           return true;
       }
       
       Set<String> enabledActivities = UIServiceContext.get().getEnabledActivities();
       return enabledActivities.contains( activityIdForPage );
   }
    
    /**
     * Double-brace initialization fills an anonymous HashMap subclass once, when the class loads;
     * the shown code only reads it afterwards.
     */
    private static final Map<String, String> _PREFERENCE_PAGE_ACTIVITY_MAPPING = new HashMap<String, String>() {{
        put( "com.ellelia.xtest.common.ConfigurationPreferencePage", UActivities.LANGUAGE_ACTIVITY_ID );
        put( "com.ellelia.xtest.common.ConsolePreferencePage", UActivities.LANGUAGE_ACTIVITY_ID );
        put( "com.ellelia.xtest.common.EnginesPreferencePage", UActivities.LANGUAGE_ACTIVITY_ID );
        put( "com.ellelia.xtest.common.QualityTasksPreferencePage", UActivities.LANGUAGE_ACTIVITY_ID );
        put( "com.ellelia.xtest.common.ReportPreferencePage", UActivities.LANGUAGE_ACTIVITY_ID );
    }};
    
    /**
     * When the language activity is enabled, every view is active. Otherwise only the IDs in
     * COMMON_VIEW_IDS are reported inactive, and any other view stays active.
     */
    public static boolean isViewActive(String viewId){
        Set<String> activities = UIServiceContext.get().getEnabledActivities();
        
        if(activities.contains(LANGUAGE_ACTIVITY_ID)){
            return true;
        }
        
        for(String commonViewId :ICommonUIConstants.COMMON_VIEW_IDS){
            if(commonViewId.equals(viewId)){
                return false;
            }
        }
        
        return true;
    }
    
    private static boolean isOidcEnabled(IParasoftServiceContext context) {
        // Boolean.valueOf is true only for "true" in any case. So OIDC is on when the property is
        // unset and off for any other value, such as "no".
        boolean oidcEnabled = Boolean.valueOf(System.getProperty(ENABLE_OIDC_PROPERTY_KEY, "true"));
        return oidcEnabled;
    }
}
