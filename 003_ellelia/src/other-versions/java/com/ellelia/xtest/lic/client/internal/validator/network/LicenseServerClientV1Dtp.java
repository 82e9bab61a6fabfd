/*
 * Checks a license against a REST endpoint by sending a fresh random number and accepting the
 * reply only if its signature verifies against an embedded public key and the reply echoes that
 * number. The multi-feature getLicense runs one checkLicense call and copies the resulting status
 * onto one FeatureStatus per requested name; the single-name getLicense and borrowLicense both
 * delegate to it. checkLicense parses the JSON reply, and verifySignature rebuilds the signed text
 * from the parsed fields. The endpoint builder and the HTTP fetch come from the
 * XRestAuthorizedClient base class.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.lic.client.internal.FeatureStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;
import com.ellelia.xtest.services.api.SignatureVerifier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServerClientV1Dtp extends XRestAuthorizedClient
implements ILicenseServerClient
{

    // JSON attributes
    private static final String LICENSED_ATTR = "licensed";
    /**
     * Reply keys: signature and message sit at the top level, while random and licensed sit inside
     * the content object.
     */
    private static final String RANDOM_ATTR = "random";
    private static final String CONTENT_ATTR = "content";
    private static final String SIGNATURE_ATTR = "signature";
    private static final String MESSAGE_ATTR = "message";

    // URI params
    private static final String RND_PARAM = "rnd";

    // verification related
    private static final String SIGNED_CONTENT_VERIFICATION_PATERN = "'{'\"random\":{0},\"licensed\":{1}'}'";
    /**
     * Key handed to SignatureVerifier to check the server's signature over the rebuilt content
     * text.
     */
    private static final String PUBLIC_KEY = //
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu9sLX2hYS6ehR4yfIhUpCOPrqbNtSsmWZP8JthE9uC9iZAd27GzsBJkIdJ0hU7Lgl"
    + "07pWUV5Nff9kf2FH5vYMQzFffqhIrTXGJ7za0CIByqeZK1AU0zlzIQxMhyqBTfn9z/HhRoCuM5/de22WN3KW5r/pjrZFlDVgwX2BTqSuWfrep"
    + "mP5w5tTqy3i1aIgKc+0P7PD0j3BYSrvT2s7uAP/NB/Vj5jiq0i+7kC9TlqCloWvdSPVgk83I+VrjnlFUkd9H5HaV0xBiUAVNSbC5k2bhJhta5"
    + "FFIHcaF7ZfUPfQMNMOqLrrSMG4vobTWZWGZ2qs+V0drXnKrXNmUJ9VlgGXQIDAQAB";

    /**
     * Constructor.
     *
     * @param serverURI
     *            Server endpoint URL.
     * @param idProvider
     *            Used to authorize client.
     * @param user
     *            User name.
     * @param password
     *            User password.
     */
    public LicenseServerClientV1Dtp( URI serverURI, IOidcService idProvider, String user,
                        String password) {
        super( serverURI, idProvider, user, password);
    }

    @Override
    public String getServerVersion() {
        return String.valueOf( 1 );
    }

    @Override
    public boolean getStartDeactivated() {
        return false;
    }

    @Override
    public LicenseResult getLicense( final int iProductId,
                                     final String sFeatureName,
                                     final int iMajorVersion,
                                     final int iMinorVersion,
                                     final String sClientId ) {
        // Uses the single name both as the main feature and as the only list entry, so the result
        // holds exactly one FeatureStatus.
        return getLicense( iProductId,
                           sFeatureName,
                           new String[]{ sFeatureName },
                           iMajorVersion,
                           iMinorVersion,
                           sClientId );
    }

    @Override
    public LicenseResult getLicense( final int iProductId,
                                     final String sMainFeatureName,
                                     final String[] asFeatureNames,
                                     final int iMajorVersion,
                                     final int iMinorVersion,
                                     final String sClientId ) {
        boolean bLicVerboseLogs = LicenseUtils.isVerboseLicenseLogging();
        if( bLicVerboseLogs ) {
            Logger.getLogger().debug( "Starting DTP license connection report:" );
        }

        LicenseStatus status = null;
        // Any failure, whether network, JSON or URI, is logged and mapped to NO_LICSERV instead of
        // being thrown, so status is non-null from here on.
        try {
            status = checkLicense( bLicVerboseLogs );
        } catch( final Throwable thr ) {
            status = LicenseStatus.NO_LICSERV;
            Logger.getLogger().error( thr );
        }
        if( bLicVerboseLogs ) {
            Logger.getLogger().debug( "License status: " + status );
            Logger.getLogger().debug( "License message: " + status.getMessage() );
            Logger.getLogger().debug( "DTP license connection report over" );
        }
        // A failed check returns a result without per-feature statuses.
        if( !status.isOK() ) {
            return new LicenseResult( status );
        }
        // Every requested name gets the same overall status; names {a, b} with status OK give two
        // FeatureStatus entries, both OK.
        FeatureStatus[] aFeatureStatus = new FeatureStatus[asFeatureNames.length];
        for( int i = 0; i < aFeatureStatus.length; i++ ) {
            aFeatureStatus[i] = new FeatureStatus( asFeatureNames[i], status );
        }
        return new LicenseResult( status, aFeatureStatus );
    }


    @Override
    public LicenseResult borrowLicense( int iProductId,
                                        String sFeatureName,
                                        int iMajorVersion,
                                        int iMinorVersion,
                                        String sAddress,
                                        long lBorrowMinutes ) {
        // Borrowing runs the same license check as a plain getLicense call.
        return getLicense( iProductId, sFeatureName, iMajorVersion, iMinorVersion, sAddress );
    }

    @Override
    public LicenseStatus releaseLicense( int iProductId,
                                         String sFeatureName,
                                         int iMajorVersion,
                                         int iMinorVersion,
                                         String sAddress ) {
        return LicenseStatus.OK;
    }

    private LicenseStatus checkLicense( boolean bLicVerboseLogs )
    throws IOException, JSONException, URISyntaxException {
        URIBuilder builder = getEndpointBuilder();
        Random rnd = new SecureRandom();
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1 as a nonce the server must echo
        // inside the signed content, so an earlier reply sent again fails the comparison below.
        int rndValue = rnd.nextInt( Integer.MAX_VALUE );
        builder.addParameter( RND_PARAM, String.valueOf( rndValue ) );
        URI endpointURI = builder.build();
        if( bLicVerboseLogs ) {
            Logger.getLogger().debug( "Request: " + endpointURI );
        }
        String response = getString( endpointURI );
        if( bLicVerboseLogs ) {
            Logger.getLogger().debug( "Response: " + response );
        }
        JSONObject jsonResponse = new JSONObject( response );
        // getString and getJSONObject throw JSONException if signature, content, random or
        // licensed is missing, and getLicense turns that into NO_LICSERV; only the message is
        // optional.
        String sSignature = jsonResponse.getString( SIGNATURE_ATTR );
        String sMessage = getAttrSafe( jsonResponse, MESSAGE_ATTR );
        JSONObject contentJson = jsonResponse.getJSONObject( CONTENT_ATTR );
        int random = contentJson.getInt( RANDOM_ATTR );
        boolean bLicensed = contentJson.getBoolean( LICENSED_ATTR );

        // The signature covers random and licensed exactly as parsed; a bad signature and a nonce
        // mismatch both produce CANT_DECODE.
        if( !LicenseServerClientV1Dtp.verifySignature( sSignature, random, bLicensed ) ) {
            return LicenseStatus.CANT_DECODE;
        }
        if( random != rndValue ) {
            return LicenseStatus.CANT_DECODE;
        }

        LicenseStatus status = LicenseStatus.OK;
        // An unlicensed reply attaches the server message to NO_LICENSE; that message is null when
        // the reply had no message attribute.
        if( !bLicensed ) {
            status = LicenseStatus.NO_LICENSE;
            status.setCustomMessage( sMessage );
        }
        return status;
    }

    private static boolean verifySignature( String sSignature, int random, boolean licensed ) {
        // The apostrophes make the braces literal, and String.valueOf stops MessageFormat from
        // grouping digits, so 1234567 stays 1234567 rather than 1,234,567; random 42 with licensed
        // true gives {"random":42,"licensed":true}.
        final String message = MessageFormat.format(
                                                     SIGNED_CONTENT_VERIFICATION_PATERN,
                                                     String.valueOf( random ),
                                                     Boolean.valueOf( licensed ) );
        try {
            SignatureVerifier verifier = new SignatureVerifier( PUBLIC_KEY );
            // Message and signature both go in as UTF-8 bytes; anything thrown while building the
            // verifier or verifying is logged and treated as a failed check.
            return verifier.verifyContent( message.getBytes( "UTF-8" ),
                                           sSignature.getBytes( "UTF-8" ) );
        } catch( final Throwable thr ) {
            Logger.getLogger().error( thr );
            return false;
        }
    }

    /**
     * Returns null and logs a warning when getString throws JSONException, for example when the
     * attribute is absent.
     */
    private static String getAttrSafe( JSONObject object, String attrName ) {
        try {
            return object.getString( attrName );
        } catch( JSONException e ) {
            Logger.getLogger().warn( "Cannot get attribute from JSONObject: " + attrName );
            return null;
        }
    }
}
