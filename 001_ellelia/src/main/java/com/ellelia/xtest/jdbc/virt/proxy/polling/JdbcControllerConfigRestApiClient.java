/*
 * Talks to the virtualize/config endpoints. registerService POSTs to the register path followed by
 * the URL-encoded group id and parses the JSON reply into a JdbcController. acknowledge reports
 * the provider's current mode and logging settings as query parameters on the acknowledge path.
 * Both calls build their URLs through ServiceURLUtil and send through HttpSender, and IOExceptions
 * from sending reach the caller unchanged.
 */
package com.ellelia.xtest.jdbc.virt.proxy.polling;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpResponse;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.IOException;

import org.parasoft.shaded.json.JSONArray;
import org.parasoft.shaded.json.JSONException;
import org.parasoft.shaded.json.JSONObject;

/**
 * Client for interacting with the Virtualization Server JDBC Controller REST API using the 'virtualize/config'
 * endpoint.
 */
public class JdbcControllerConfigRestApiClient implements IJdbcControllerRestApiClient {

    /* Internal Constants */
    private static final String REGISTER = "virtualize/config/v1/proxy/jdbc/register/";
    private static final String ACKNOWLEDGE = "virtualize/config/v1/proxy/jdbc/acknowledge/";

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClient#registerService(com.ellelia.virtualize.config.jdbc.IConfigurationProvider) {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "resource" )
    public JdbcController registerService( IConfigurationProvider config ) throws IOException {
        HttpResponse response = HttpSender.sendAndReceive( ServiceURLUtil.getServiceUrl( REGISTER, config ), "POST", null,
                                                           "text/plain", null, false, config, true );
        String message = response.message;
        // A null, empty or whitespace-only body yields null instead of a controller, so callers
        // must treat null as a failed registration.
        if( message != null && message.trim().length() != 0 ) {
            JdbcController controller = new JdbcController();
            try {
                JSONObject responseJSON = new JSONObject( message );
                // The reply wraps the settings in an object keyed by a server name; the settings
                // are taken from the value under the first key that names() returns.
                JSONArray serverNames = responseJSON.names();
                JSONObject serverObject = responseJSON.getJSONObject( serverNames.get( 0 ).toString() );

                // Absent mode, logLevel or logType keys leave the controller's own defaults in
                // place.
                if( serverObject.has( "mode" ) ) {
                    controller.setMode( serverObject.getString( "mode" ) );
                }
                if( serverObject.has( "logLevel" ) ) {
                    controller.setLogLevel( serverObject.getInt( "logLevel" ) );
                }
                if( serverObject.has( "logType" ) ) {
                    controller.setLogDest( serverObject.getString( "logType" ) );
                }
                if( serverObject.has( "logFilePath" ) ) {
                    controller.setLogFile( serverObject.getString( "logFilePath" ) );
                } else {
                    // A missing logFilePath becomes an empty string, so the controller never holds
                    // null for it.
                    controller.setLogFile( "" );
                }
                return controller;

            } catch( JSONException e ) {
                // Malformed JSON is reported through the provider's error channel and gives null,
                // the same result as an empty reply.
                config.error( "Register response was not valid json:\n" + message + "\n", e );
                return null;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClient#acknowledge(com.ellelia.virtualize.config.jdbc.IConfigurationProvider) {@inheritDoc}
     */
    @Override
    public boolean acknowledge( IConfigurationProvider config ) throws IOException {
        StringBuilder acknowledgeServiceUrl = new StringBuilder( ServiceURLUtil.getServiceUrl( ACKNOWLEDGE, config ) );
        // Settings travel as query parameters appended as-is, e.g.
        // .../acknowledge/grp?mode=M&logLevel=2&logType=T&logFilePath=[NA].
        acknowledgeServiceUrl.append( "?mode=" ).append( config.getVirtualizeModeName() );
        acknowledgeServiceUrl.append( "&logLevel=" ).append( Integer.toString( config.getLogLevel() ) );
        acknowledgeServiceUrl.append( "&logType=" ).append( config.getLogDestinationType() );
        acknowledgeServiceUrl.append( "&logFilePath=" ).append( "[NA]" ); // No longer provide local file path

        HttpSender.sendAndReceive( acknowledgeServiceUrl.toString(), null, "text/plain", config );
        // The response is not read, so true here means only that sending did not throw.
        return true;
    }

    public boolean isSupported( @SuppressWarnings( "unused" ) IConfigurationProvider config ) {
        return true;
    }

}
