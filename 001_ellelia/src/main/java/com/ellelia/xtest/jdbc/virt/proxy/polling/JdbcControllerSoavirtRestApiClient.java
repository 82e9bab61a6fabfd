/*
 * Talks to the soavirt v5 jdbcControllers endpoints, with the group id filled into the {id}
 * placeholder. registerService POSTs and acknowledge PUTs the same JSON body, which getRequest
 * builds from the provider's mode, log level, log type and log file path. Both requests carry the
 * headers from getHeaders. getResponse maps a register reply back into a JdbcController. JSON
 * failures while building or parsing are reported through the provider and become null or false.
 */
package com.ellelia.xtest.jdbc.virt.proxy.polling;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpResponse;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.parasoft.shaded.json.JSONException;
import org.parasoft.shaded.json.JSONObject;

/**
 * Client for interacting with the Virtualization Server JDBC Controller REST API using the 'soavirt' endpoint.
 */
public class JdbcControllerSoavirtRestApiClient implements IJdbcControllerRestApiClient {

    /**
     * ServiceURLUtil replaces {id} with the URL-encoded group id instead of appending it to the
     * end.
     */
    private static final String RESOURCE_REGISTER = "soavirt/api/v5/jdbcControllers/{id}/register";
    private static final String RESOURCE_ACKNOWLEDGE = "soavirt/api/v5/jdbcControllers/{id}/acknowledge";

    private static final String JDBC_HEADER = "jdbc";
    private static final String JDBC_HEADER_VALUE = "driver";
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";

    /* JSON Elements */
    private static final String MODE = "mode";
    private static final String LOG_LEVEL = "logLevel";
    private static final String LOG_TYPE = "logType";
    private static final String LOG_FILE_PATH = "logFilePath";

    /**
     * Builds a new map on each call holding the jdbc: driver header and an Accept header asking
     * for JSON.
     */
    private static Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put( JDBC_HEADER, JDBC_HEADER_VALUE );
        headers.put( ACCEPT, APPLICATION_JSON );
        return headers;
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClient#registerService(com.ellelia.virtualize.config.jdbc.IConfigurationProvider) {@inheritDoc}
     */
    @Override
    public JdbcController registerService( IConfigurationProvider config ) throws IOException {
        String url = ServiceURLUtil.getServiceUrl( RESOURCE_REGISTER, config );
        try {
            // A JSONException can come from building the body here or from parsing the reply in
            // getResponse; either is logged and gives null.
            return getResponse( config, HttpSender.sendAndReceive( url, "POST", getRequest( config ), APPLICATION_JSON,
                                                                   getHeaders(), false, config, false ) );
        } catch( JSONException e ) {
            config.error( "Failed to build register request", e );
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClient#acknowledge(com.ellelia.virtualize.config.jdbc.IConfigurationProvider) {@inheritDoc}
     */
    @Override
    public boolean acknowledge( IConfigurationProvider config ) throws IOException {
        String url = ServiceURLUtil.getServiceUrl( RESOURCE_ACKNOWLEDGE, config );
        try {
            HttpResponse response = HttpSender.sendAndReceive( url, "PUT", getRequest( config ), APPLICATION_JSON,
                                                               getHeaders(), false, config, false );
            // Any status other than 200, including other 2xx codes such as 204, counts as a failed
            // acknowledgement.
            if( HttpURLConnection.HTTP_OK != response.status ) {
                return false;
            }
        } catch( JSONException e ) {
            config.error( e.getMessage(), e );
            return false;
        }
        return true;
    }

    private JdbcController getResponse( IConfigurationProvider config, HttpResponse response ) throws JSONException {
        // Only statuses above 200 are rejected: a 201 reply returns null, while a 200 reply goes
        // on to be parsed.
        if( response.status > HttpURLConnection.HTTP_OK ) {
            return null;
        }
        // Unlike the config endpoint's reply, the settings sit at the top level of the JSON
        // object.
        JSONObject serverObject = new JSONObject( response.message );

        JdbcController controller = new JdbcController();
        if( serverObject.has( MODE ) ) {
            controller.setMode( serverObject.getString( MODE ) );
        }
        if( serverObject.has( LOG_LEVEL ) ) {
            controller.setLogLevel( serverObject.getInt( LOG_LEVEL ) );
        }
        if( serverObject.has( LOG_TYPE ) ) {
            controller.setLogDest( serverObject.getString( LOG_TYPE ) );
        }
        if( serverObject.has( LOG_FILE_PATH ) ) {
            controller.setLogFile( serverObject.getString( LOG_FILE_PATH ) );
        } else {
            // A missing logFilePath becomes an empty string, so the controller never holds null
            // for it.
            controller.setLogFile( "" );
        }
        return controller;
    }

    @SuppressWarnings( "deprecation" )
    private String getRequest( IConfigurationProvider config ) throws JSONException {
        JSONObject serverObject = new JSONObject();

        // mode and log type are sent in upper case
        String value = config.getVirtualizeModeName();
        // A null mode or log type is left out of the body; log level and log file path are put in
        // every time.
        if( value != null ) {
            serverObject.put( MODE, value.toUpperCase() );
        }
        serverObject.put( LOG_LEVEL, config.getLogLevel() );
        value = config.getLogDestinationType();
        if( value != null ) {
            serverObject.put( LOG_TYPE, value.toUpperCase() );
        }
        serverObject.put( LOG_FILE_PATH, config.getLogFilePath() );
        return serverObject.toString();
    }
}
