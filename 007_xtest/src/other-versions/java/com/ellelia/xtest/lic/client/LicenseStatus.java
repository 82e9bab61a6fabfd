package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.text.UString;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of notable license statuses.
 */
public final class LicenseStatus {

  /**
   * Shared by every status that has no server code; only the last one registered stays in the code
   * map.
   */
  public static final int UNKNOWN_CODE = -1;

  // maps license server codes to statuses
  private static final Map<Integer, LicenseStatus> CODE_STATUS_MAP = new HashMap<Integer, LicenseStatus>();

  public static final LicenseStatus OK
    = new LicenseStatus(0, "OK");
  public static final LicenseStatus WRONG_MACHINE
    = new LicenseStatus(1, "WRONG_MACHINE", true);
  public static final LicenseStatus EXPIRED
    = new LicenseStatus(2, "EXPIRED");
  public static final LicenseStatus INCORRECT
    = new LicenseStatus(3, "INCORRECT");
  public static final LicenseStatus WRONG_VERSION
    = new LicenseStatus(4, "WRONG_VERSION");
  public static final LicenseStatus NO_FEATURE
    = new LicenseStatus(5, "NO_FEATURE");
  public static final LicenseStatus CLOCK_SET_BACK
    = new LicenseStatus(6, "CLOCK_SET_BACK", true);
  public static final LicenseStatus NO_MORE_TOKENS
    = new LicenseStatus(7, "NO_MORE_TOKENS");
  public static final LicenseStatus VALID_ON_SERVER_ONLY
    = new LicenseStatus(8, "VALID_ON_SERVER_ONLY", true);
  public static final LicenseStatus NO_LICENSE
    = new LicenseStatus(9, "NO_LICENSE");
  public static final LicenseStatus NO_LICSERV
    = new LicenseStatus(10, "NO_LICSERV", true);
  public static final LicenseStatus HOST_UNREACHABLE
    = new LicenseStatus(11, "HOST_UNREACHABLE", true);
  public static final LicenseStatus CANT_DECODE
    = new LicenseStatus(12, "CANT_DECODE", true);
  public static final LicenseStatus NO_AUTHENTICATE
    = new LicenseStatus(13, "NO_AUTHENTICATE", true);
  public static final LicenseStatus REQUEST_DENIED
    = new LicenseStatus(14, "REQUEST_DENIED", true);
  public static final LicenseStatus REQUEST_TIMEOUT
    = new LicenseStatus(15, "REQUEST_TIMEOUT");
  public static final LicenseStatus NOT_SERVER_VALID
    = new LicenseStatus(16, "NOT_SERVER_VALID");
  public static final LicenseStatus USER_LOCK_TAKEN
    = new LicenseStatus(17, "USER_LOCK_TAKEN");
  public static final LicenseStatus NOT_SUPPORTED
    = new LicenseStatus(18, "NOT_SUPPORTED");
  public static final LicenseStatus ACCESS_TOKEN_UNAVAILABLE
    = new LicenseStatus(19, "ACCESS_TOKEN_UNAVAILABLE", true);
  public static final LicenseStatus UNEXPECTED_ACCESS_TOKEN
    = new LicenseStatus(20, "UNEXPECTED_ACCESS_TOKEN", true);
  public static final LicenseStatus DTP_EXPECTS_TOKEN
    = new LicenseStatus(21, "DTP_EXPECTS_TOKEN", true);
  public static final LicenseStatus INVALID_ACCESS_TOKEN
    = new LicenseStatus(22, "INVALID_ACCESS_TOKEN", true);
  public static final LicenseStatus NOT_YET_VALID
    = new LicenseStatus(23, "NOT_YET_VALID");

  /* statuses without a license server code */
  public static final LicenseStatus NOT_ACTIVE
    = new LicenseStatus(UNKNOWN_CODE, "NOT_ACTIVE");
  public static final LicenseStatus CHECK_CANCELED
    = new LicenseStatus(UNKNOWN_CODE, "CHECK_CANCELED");
  /**
   * The display name differs from the field name, and toString() returns the display name.
   */
  public static final LicenseStatus NOT_FOUND_IN_HASHTABLE
    = new LicenseStatus(UNKNOWN_CODE, "NOT_IN_HASHTABLE");
  public static final LicenseStatus CONTINUE
    = new LicenseStatus(UNKNOWN_CODE, "CONTINUE");
  public static final LicenseStatus NOT_RECOGNIZED
    = new LicenseStatus(UNKNOWN_CODE, "NOT_RECOGNIZED");

  private final int _code;
  private final String _sName;
  private final boolean _bUnrecoverableError;

  /**
   * Mutable state on shared constants: setting it changes the message for every holder of that
   * constant.
   */
  private String _sCustomMessage = null;

  /**
   * A custom message takes precedence over the built-in text for every status.
   */
  public String getMessage() {
    if (UString.isNonEmpty( _sCustomMessage )) {
      return _sCustomMessage;
    }
    if (this.equals( OK )) {
      return Messages.LICENSE_OK_MSG;
    }
    else if (this.equals( WRONG_MACHINE )) {
      return Messages.WRONG_MACHINE_MSG;
    }
    else if (this.equals( EXPIRED )) {
      return Messages.EXPIRED_MSG;
    }
    else if (this.equals( INCORRECT )) {
      return Messages.PASSWORD_INCORRECT_MSG;
    }
    else if (this.equals( WRONG_VERSION )) {
      return Messages.WRONG_PRODUCT_VERSION_MSG;
    }
    else if (this.equals( NO_FEATURE )) {
      return Messages.NO_FEATURE_MSG;
    }
    else if (this.equals( CLOCK_SET_BACK )) {
      return Messages.CLOCK_SET_BACK_MSG;
    }
    else if (this.equals( NO_MORE_TOKENS )) {
      return Messages.NO_MORE_TOKENS_MSG;
    }
    else if (this.equals( VALID_ON_SERVER_ONLY )) {
      return Messages.VALID_ON_SERVER_ONLY_MSG;
    }
    else if (this.equals( NO_LICENSE )) {
      return Messages.NO_LICENSE_MSG;
    }
    else if (this.equals( NO_LICSERV )) {
      return Messages.NO_LICENSE_SERVER_MSG;
    }
    else if (this.equals( HOST_UNREACHABLE )) {
      return Messages.HOST_UNREACHABLE_MSG;
    }
    else if (this.equals( CANT_DECODE )) {
      return Messages.CANT_DECODE_MSG;
    }
    else if (this.equals( NO_AUTHENTICATE )) {
      return Messages.AUTHENTICATION_FAILED_MSG;
    }
    else if (this.equals( REQUEST_DENIED )) {
      return Messages.REQUEST_DENIED_MSG;
    }
    else if (this.equals( REQUEST_TIMEOUT )) {
      return Messages.REQUEST_TIMEOUT_MSG;
    }
    else if (this.equals( NOT_SERVER_VALID )) {
      return Messages.NOT_SERVER_VALID_MSG;
    }
    else if (this.equals( USER_LOCK_TAKEN )) {
      return Messages.USER_LOCK_TAKEN_MSG;
    }
    else if (this.equals( NOT_SUPPORTED )) {
      return Messages.NOT_SUPPORTED_MSG;
    }
    else if (this.equals( ACCESS_TOKEN_UNAVAILABLE )) {
      return com.ellelia.xtest.common.httpclient.Messages.ACCESS_TOKEN_UNAVAILABLE;
    }
    else if (this.equals( INVALID_ACCESS_TOKEN )) {
      return com.ellelia.xtest.common.httpclient.Messages.INVALID_TOKEN;
    }
    else if (this.equals( UNEXPECTED_ACCESS_TOKEN )) {
      return com.ellelia.xtest.common.httpclient.Messages.UNEXPECTED_TOKEN;
    }
    else if (this.equals( DTP_EXPECTS_TOKEN )) {
      return com.ellelia.xtest.common.httpclient.Messages.DTP_EXPECTS_TOKEN;
    }
    else if (this.equals( NOT_YET_VALID )) {
      return Messages.NOT_YET_VALID_MSG;
    }
    else if (this.equals( NOT_ACTIVE ) ||
        this.equals( CHECK_CANCELED ) ||
        this.equals( NOT_FOUND_IN_HASHTABLE )) {
      return Messages.LICENSE_NOT_ACTIVE_MSG;
    }
    else {
      // Reached by CONTINUE and NOT_RECOGNIZED, which have no dedicated message.
      Logger.getLogger().error( "Unknown license status: " + this );
      return Messages.LICENSE_STATUS_NOT_RECOGNIZED + this;
    }
  }

  /**
   * Only NO_FEATURE has a separate summary text; every other status uses getMessage().
   */
  public String getOverallMessage() {
    if (this.equals( NO_FEATURE )) {
      return Messages.NO_FEATURE_OVERALL_MSG;
    }
    return getMessage();
  }

  /**
   * @return true if the status indicates that the license status is OK
   */
  public boolean isOK() {
    if (this.equals( LicenseStatus.OK )) {
      return true;
    }
    return false;
  }

  /**
   * @return true if the status represents an error that would require
   * user intervention
   */
  public boolean isUnrecoverableError() {
    return _bUnrecoverableError;
  }

  /**
   * @return true if the license status means that a license has been applied
   * and the server was reachable.
   * Note: 'NO MORE TOKENS' is considered configured but some features may be unavailable.
   */
  public boolean isConfigured() {
    // NO_MORE_TOKENS counts as configured even though some features may be unavailable.
    if (this.equals( OK ) || this.equals( NO_MORE_TOKENS )) {
      return true;
    }
    return false;
  }

  /**
   * @return true if the status represents that the license server was reachable
   * Note: NO_AUTHENTICATE will return true.
   */
  public boolean isServerReachable() {
    // Any status except these three counts as reachable, including the ones without a server code.
    if (this.equals( NO_LICSERV ) ||
        this.equals( HOST_UNREACHABLE ) ||
        this.equals( REQUEST_TIMEOUT ))
    {
      return false;
    }
    return true;
  }

  public void setCustomMessage(String sMessage) {
    _sCustomMessage = sMessage;
  }

  @Override
  public String toString() {
    return _sName;
  }

  /**
   * @param code the license server code for this status or
   * {@link LicenseStatus#UNKNOWN_CODE} if this status has no such code
   */
  private LicenseStatus(int code, String sName, boolean bUnrecoverableError) {
    _code = code;
    _sName = sName;
    _bUnrecoverableError = bUnrecoverableError;
    // Registers each constant by code; a later status with the same code replaces the earlier one.
    CODE_STATUS_MAP.put( Integer.valueOf( code ), this );
  }

  private LicenseStatus(int code, String sName) {
    this( code, sName, false );
  }

  /**
   * @return the license code value for this status object or
   * {@link LicenseStatus#UNKNOWN_CODE} if there is no stored value for this object
   */
  private int getCode() {
    return _code;
  }

  /**
   * Parse a client license status object from a int numeric value.
   * Note: there may also be negative license status values and those will be the
   * {@link LicenseStatus#UNKNOWN_CODE} which is constant with value -1.
   *
   * @param licenseServerStatus the int status value returned by the license server
   * @return the parsed client license status object
   */
  public static LicenseStatus parseLicenseServerStatus( int licenseServerStatus ) {
    // A status of -1 maps to NOT_RECOGNIZED, the last UNKNOWN_CODE constant registered, not to
    // NOT_ACTIVE.
    LicenseStatus status = CODE_STATUS_MAP.get( Integer.valueOf( licenseServerStatus ) );
    if (status != null) {
      return status;
    }

    Logger.getLogger().warn( "LS status not recognized: " + licenseServerStatus );
    return NOT_RECOGNIZED;
  }

  /**
   * Parses the license server code that would be responsible for the
   * given {@link LicenseStatus}.
   *
   * @param status the status to get the code for
   * @return the license server code for the status or {@value #UNKNOWN_CODE} if
   * the status is unknown in the license server
   */
  public static int getLicenseServerCodeForStatus( LicenseStatus status ) {
    if (status == null) {
      return UNKNOWN_CODE;
    }
    return status.getCode();
  }


}
