/*
 * Holds the license client's user-facing texts as public static String fields that other classes,
 * such as LicenseUtils, read directly. No field is assigned in this class. The static block passes
 * the class to NLS.initMessages once, on first use of the class, before any field can be read from
 * outside. Some fields are patterns with placeholders filled through NLS.getFormatted; others are
 * returned unchanged.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {


    public static String NO_LICENSE;
    public static String LICENSE_NOT_ACTIVE;
    public static String ACTIVATE_LICENSE; 
    public static String SHOW_LICENSE_PREFERENCES; 

    public static String LICENSE_PROGRESS_LABEL;
    public static String LOCAL_LICENSE_LABEL;
    public static String EXPIRATION_DATE_LABEL;
    public static String PASSWORD_LABEL;
    public static String NETWORK_LICENSE_LABEL;
    public static String HOST_LABEL;
    public static String FMT_STATUS;
    public static String VALID;
    public static String NOT_VALID;
    public static String ENABLED_FEATURES;

    public static String CHECKING_LICENSE;
    public static String CUSTOM_EDITION_NAME;

    public static String LICENSE_OK_MSG;
    public static String WRONG_MACHINE_MSG;
    public static String EXPIRED_MSG;
    public static String PASSWORD_INCORRECT_MSG;
    public static String WRONG_PRODUCT_VERSION_MSG;
    public static String NO_FEATURE_MSG;
    public static String NO_FEATURE_OVERALL_MSG;
    public static String CLOCK_SET_BACK_MSG;
    public static String NO_MORE_TOKENS_MSG;
    public static String VALID_ON_SERVER_ONLY_MSG;
    public static String NO_LICENSE_MSG;
    public static String NO_LICENSE_SERVER_MSG;
    public static String HOST_UNREACHABLE_MSG;
    public static String CANT_DECODE_MSG;
    public static String AUTHENTICATION_FAILED_MSG;
    public static String REQUEST_DENIED_MSG;
    public static String REQUEST_TIMEOUT_MSG;
    public static String NOT_SERVER_VALID_MSG;
    public static String USER_LOCK_TAKEN_MSG;
    public static String LICENSE_NOT_ACTIVE_MSG;
    public static String NOT_SUPPORTED_MSG;
    public static String NOT_YET_VALID_MSG;
    public static String LICENSE_STATUS_NOT_RECOGNIZED;
    /**
     * Returned by getLSErrorMessage when the exception or its cause is an UnsecureHttpException.
     */
    public static String URL_HTTP_PROTOCOL_ERROR;
    public static String URL_HTTP_PROTOCOL_WARNING;
    /**
     * A pattern with one placeholder, which getLSDeprecatedErrorMessage fills with a fixed version
     * string.
     */
    public static String DEPRECATED_LS_VERSION_ERROR;
    /**
     * Returned unchanged by getUnauthorizedLSOperationErrorMessage, which getLSErrorMessage uses
     * for a 401 response.
     */
    public static String UNAUTHORIZED_LS_OPERATION_ERROR;
    
    /**
     * Chosen when the exception or its cause is an UnknownHostException.
     */
    public static String LS_FAILED_BY_UNKNOWN_HOST;

    /**
     * Chosen for a SocketTimeoutException in the exception or its cause.
     */
    public static String LS_FAILED_BY_SOCKET_TIMED_OUT;

    /**
     * Chosen only for an IOException whose direct cause is a TimeoutException.
     */
    public static String LS_FAILED_BY_OPERATION_TIMED_OUT;

    /**
     * Used for response codes 400, 403, 404 and 500.
     */
    public static String LS_OPERATION_FAILED;
    /**
     * The fallback when no earlier rule in getLSErrorMessage matches.
     */
    public static String LS_CONNECTION_FAILED;
    /**
     * A pattern taking one argument: the message of an OIDC response exception found as the cause.
     */
    public static String LS_CONNECTION_FAILED_WITH_REASON;
    
    public static String LS_CMD_PREFIX;
    public static String STARTING_INACTIVE_FROM_PREFS;
    public static String STARTING_INACTIVE_FROM_SERVER;
    public static String STARTING_ACTIVATION;
    public static String ACTIVATION_FINISHED;
    public static String ACTIVATION_FAILED;
    public static String MACHINE_ID;
    public static String NO_ADMIN_PRIVILEGES;

    public static String INITIALIZING_LOCAL;
    public static String INITIALIZING_NETWORK;
    public static String INITIALIZING_NETWORK_NO_SERVER;
    public static String INITIALIZING_NETWORK_LEGACY_DTP_TYPE;
    public static String PROBLEM_INITIALIZING_LICENSE;
    public static String PROBLEM_INITIALIZING_NOT_READY;

    public static String WaitForTokens_Waiting;
    public static String WaitForTokens_StillWaiting;
    public static String WaitForTokens_TimeoutReached;
    
    public static String CHECKING_LICENSE_FEATURES;
    public static String FEATURE_STATUS;
    public static String MAIN_FEATURE_STATUS;
    public static String LICENSE_STANDALONE_PREFERENCES_NAME;

    public static String USE_LICENSE_LABEL;
    
    /**
     * Returned for a URISyntaxException, the first case getLSErrorMessage tests.
     */
    public static String BAD_LS_URI_SYNTAX;
    
    /**
     * Returned for a MalformedURLException, the second case tested.
     */
    public static String BAD_LS_URL_SYNTAX;
    
    public static String URL_PORT_ERROR;

    public static String BC_FIPS_CONFIG_APPLIED;

    public static String CLIENT_NOT_AVAILABLE_NOT_CONFIGURED;

    public static String CLIENT_NOT_AVAILABLE_NO_NETWORK_LICENSE;

    public static String CLIENT_NOT_AVAILABLE_LICENSE_IS_BORROWED;

    public static String CLIENT_NOT_AVAILABLE_NO_LICSERV;

    public static String API_TEST_CREATION_NO_LICENSE;
    public static String CHANGE_BASED_TESTING_NO_LICENSE;
    public static String COVERAGE_NO_LICENSE;
    public static String EDIT_LICENSE_PREFERENCES;
    public static String GENERATE_RECOMMENDATIONS_NO_LICENSE;
    public static String LLM_INTEGRATION_NO_LICENSE;
    public static String PARASOFT_NO_LICENSE_OPEN_PREFERENCES;
    public static String PERFORMANCE_BENCHMARKING;
    public static String PUBLISH_TO_DTP_NO_LICENSE;
    public static String QUICK_FIX_NO_LICENSE;
    public static String SELENIC_NO_LICENSE;
    public static String SELENIUM_TEST_CREATION_NO_LICENSE;
    public static String SELF_HEALING_NO_LICENSE;
    public static String TEST_IMPACT_ANALYSIS_NO_LICENSE;
    public static String UTA_NO_LICENSE;
    public static String UTA_SCALING_LIMIT_NO_LICENSE;
    public static String UTA_SCALING_NO_LICENSE;
    public static String UTA_SPRING_NO_LICENSE;


    static {
        // Runs once, on first use of the class, so any outside read of a field sees what this call
        // has set.
        NLS.initMessages(Messages.class);
    }
    /**
     * Private so the class serves only as a holder of static texts.
     */
    private Messages() {}
}
