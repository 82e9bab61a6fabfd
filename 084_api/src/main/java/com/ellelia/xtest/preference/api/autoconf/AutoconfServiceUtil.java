/*
 * Scans the preferences services from ServiceUtil in list order and returns the first one that
 * also implements the autoconf interface. If none matches, including when the list is empty, it
 * logs a debug message and returns null, so callers must check the result.
 */
package com.ellelia.xtest.preference.api.autoconf;

import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

final public class AutoconfServiceUtil {

    private AutoconfServiceUtil() {
    }

    public static IAutoconfPreferencesService getAutoconfPreferencesService() {
        List<IPreferencesService> servicesList = ServiceUtil.getServices( IPreferencesService.class );
        for( IPreferencesService configurationService : servicesList ) {
            if( configurationService instanceof IAutoconfPreferencesService ) {
                return (IAutoconfPreferencesService)configurationService;
            }
        }
        Logger.getLogger().debug( new StringBuilder( "Cannot get the service: " ).append( IAutoconfPreferencesService.class.getName() ).toString() );
        return null;
    }
}
