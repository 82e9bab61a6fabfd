/*
 * Builds Virtualization Server service URLs from the provider's server URL and a service path. The
 * URL-encoded group id either fills an {id} placeholder or is appended as the last path segment.
 */
package com.ellelia.xtest.jdbc.virt.proxy.polling;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Gets the URL to the proper service.
 */
public final class ServiceURLUtil {

    private ServiceURLUtil() {}

    /**
     * Retrieves the URL to the JDBC Controller service
     * 
     * @return the service URL
     */
    public static String getServiceUrl( String service, IConfigurationProvider configProvider ) {
        final String serverUrl = configProvider.getVirtualizeServerUrl();
        String urlPrefix = serverUrl;
        // A slash is added only when neither side has one, so if both have one the result keeps a
        // double slash.
        if( !serverUrl.endsWith( "/" ) && !service.startsWith( "/" ) ) {
            urlPrefix += "/";
        }
        urlPrefix += service;
        try {
            String groupId = URLEncoder.encode( configProvider.getGroupId(), "UTF-8" );
            if( urlPrefix.contains( "{id}" ) ) {
                return urlPrefix.replace( "{id}", groupId );
            }
            if( !urlPrefix.endsWith( "/" ) ) {
                urlPrefix += "/";
            }

            return urlPrefix += groupId;
        } catch( UnsupportedEncodingException e ) {
            configProvider.error( "Unable to url encode groupId.", e );
        }
        // Reached only when encoding fails, returning the joined URL without any group id.
        return urlPrefix;
    }
}
