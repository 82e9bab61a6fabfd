package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.text.UString;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum-like set of license states; instances exist only as the constants below, so identity
 * comparison with == is valid throughout.
 */
public final class LicenseStatus {

  /**
   * Code of statuses that have no LicenseServer counterpart.
   */
  public static final int UNKNOWN_CODE = -1; 

  // A map of all statuses by code.
  private static final Map<Integer, LicenseStatus> CODE_STATUS_MAP = new HashMap<Integer, LicenseStatus>();

  /** 
   * All available status enums. 
   * Constants must be associated with their corresponding 
   * LicenseServer status code appropriately. 
   */
  public static final LicenseStatus OK                          = new LicenseStatus(   0,"OK");
  /**
   * The true flag marks statuses treated as unrecoverable; those without it default to
   * recoverable.
   */
  public static final LicenseStatus WRONG_MACHINE               = new LicenseStatus(   1,"WRONG_MACHINE",true);
  public static final LicenseStatus EXPIRED                     = new LicenseStatus(   2,"EXPIRED");  
  public static final LicenseStatus INCORRECT                   = new LicenseStatus(   3,"INCORRECT");  
  public static final LicenseStatus WRONG_VERSION               = new LicenseStatus(   4,"WRONG_VERSION");  
  public static final LicenseStatus NO_FEATURE                  = new LicenseStatus(   5,"NO_FEATURE"); 
  public static final LicenseStatus CLOCK_SET_BACK              = new LicenseStatus(   6,"CLOCK_SET_BACK",true);
  public static final LicenseStatus NO_MORE_TOKENS              = new LicenseStatus(   7,"NO_MORE_TOKENS");
  public static final LicenseStatus VALID_ON_SERVER_ONLY        = new LicenseStatus(   8,"VALID_ON_SERVER_ONLY",true);
  public static final LicenseStatus NO_LICENSE                  = new LicenseStatus(   9,"NO_LICENSE");
  public static final LicenseStatus NO_LICSERV                  = new LicenseStatus(  10,"NO_LICSERV",true);
  public static final LicenseStatus HOST_UNREACHABLE            = new LicenseStatus(  11,"HOST_UNREACHABLE",true);
  public static final LicenseStatus CANT_DECODE                 = new LicenseStatus(  12,"CANT_DECODE",true);
  public static final LicenseStatus NO_AUTHENTICATE             = new LicenseStatus(  13,"NO_AUTHENTICATE",true);
  public static final LicenseStatus REQUEST_DENIED              = new LicenseStatus(  14,"REQUEST_DENIED",true);
  public static final LicenseStatus REQUEST_TIMEOUT             = new LicenseStatus(  15,"REQUEST_TIMEOUT");
  public static final LicenseStatus NOT_SERVER_VALID            = new LicenseStatus(  16,"NOT_SERVER_VALID");
  public static final LicenseStatus USER_LOCK_TAKEN             = new LicenseStatus(  17,"USER_LOCK_TAKEN");
  public static final LicenseStatus NOT_SUPPORTED               = new LicenseStatus(  18,"NOT_SUPPORTED");
  public static final LicenseStatus ACCESS_TOKEN_UNAVAILABLE    = new LicenseStatus(  19,"ACCESS_TOKEN_UNAVAILABLE",true);
  public static final LicenseStatus UNEXPECTED_ACCESS_TOKEN     = new LicenseStatus(  20,"UNEXPECTED_ACCESS_TOKEN",true);
  public static final LicenseStatus DTP_EXPECTS_TOKEN           = new LicenseStatus(  21,"DTP_EXPECTS_TOKEN",true);
  public static final LicenseStatus INVALID_ACCESS_TOKEN        = new LicenseStatus(  22,"INVALID_ACCESS_TOKEN",true);
  public static final LicenseStatus NOT_YET_VALID               = new LicenseStatus(  23,"NOT_YET_VALID");
    
  /*Extensions*/
  public static final LicenseStatus NOT_ACTIVE                  = new LicenseStatus(  UNKNOWN_CODE,"NOT_ACTIVE");
  /**
   * Extension statuses all share UNKNOWN_CODE, so each one overwrites the previous map entry and
   * only the last, NOT_RECOGNIZED, remains reachable by code.
   */
  public static final LicenseStatus CHECK_CANCELED              = new LicenseStatus(  UNKNOWN_CODE,"CHECK_CANCELED");
  public static final LicenseStatus NOT_FOUND_IN_HASHTABLE      = new LicenseStatus(  UNKNOWN_CODE,"NOT_IN_HASHTABLE");
  public static final LicenseStatus NOT_RECOGNIZED              = new LicenseStatus(  UNKNOWN_CODE,"NOT_RECOGNIZED");
  
  
  // =======================================================================================

  /**
   * Additional message, initially empty.
   */
  private String _sCustomMessage = null;
  
  /**
   * Status code
   */
  private final int _code;
  
  /**
   * Human readable status name (tests & logs) 
   * e.g. "WRONG_MACHINE" 
   * 
   * @see com.ellelia.xtest.lic.client.LicenseStatus.toString()
   */
  private final String _sName;
  
  /**
   * If true the license status error is one that is not likely to be corrected.  While initial checks will fail the 
   * tokens automatically recover
   */
  private final boolean _bUnrecoverableError;
  
  
  
  /**
   * Gets a status message, either custom or default.
   * @return String - the status message.
   */
  public String getMessage() {
    // A custom message that is null or empty falls back to the fixed message for this status; any
    // non-empty custom message wins.
    if ( !UString.isNonEmpty( _sCustomMessage ) ) {
      if( this == OK ) {
        return Messages.LICENSE_OK_MSG;      
      } else if( this == WRONG_MACHINE ) {
        return Messages.WRONG_MACHINE_MSG;
      } else if( this == EXPIRED ) {
        return Messages.EXPIRED_MSG;
      } else if( this == INCORRECT ) {
        return Messages.PASSWORD_INCORRECT_MSG;
      } else if( this == WRONG_VERSION ) {
        return Messages.WRONG_PRODUCT_VERSION_MSG;
      } else if( this == NO_FEATURE ) {
        return Messages.NO_FEATURE_MSG;
      } else if( this == CLOCK_SET_BACK ) {
        return Messages.CLOCK_SET_BACK_MSG;
      } else if( this == NO_MORE_TOKENS ) {
        return Messages.NO_MORE_TOKENS_MSG;
      } else if( this == VALID_ON_SERVER_ONLY ) {
        return Messages.VALID_ON_SERVER_ONLY_MSG;
      } else if( this == NO_LICENSE ) {
        return Messages.NO_LICENSE_MSG;
      } else if( this == NO_LICSERV ) {
        return Messages.NO_LICENSE_SERVER_MSG;
      } else if( this == HOST_UNREACHABLE ) {
        return Messages.HOST_UNREACHABLE_MSG;
      } else if( this == CANT_DECODE ) {
        return Messages.CANT_DECODE_MSG;
      } else if( this == NO_AUTHENTICATE ) {
        return Messages.AUTHENTICATION_FAILED_MSG;
      } else if( this == REQUEST_DENIED ) {
        return Messages.REQUEST_DENIED_MSG;
      } else if( this == REQUEST_TIMEOUT ) {
        return Messages.REQUEST_TIMEOUT_MSG;
      } else if( this == NOT_SERVER_VALID ) {
        return Messages.NOT_SERVER_VALID_MSG;
      } else if( this == USER_LOCK_TAKEN ) {
    	return Messages.USER_LOCK_TAKEN_MSG;
      } else if( this == NOT_SUPPORTED ) {
          return Messages.NOT_SUPPORTED_MSG;
      } else if ( this == ACCESS_TOKEN_UNAVAILABLE ) { 
        return com.ellelia.xtest.common.httpclient.Messages.ACCESS_TOKEN_UNAVAILABLE;
      } else if ( this == INVALID_ACCESS_TOKEN ) {
        return com.ellelia.xtest.common.httpclient.Messages.INVALID_TOKEN;
      } else if ( this == UNEXPECTED_ACCESS_TOKEN ) {
        return com.ellelia.xtest.common.httpclient.Messages.UNEXPECTED_TOKEN;
      } else if ( this == DTP_EXPECTS_TOKEN ) {
        return com.ellelia.xtest.common.httpclient.Messages.DTP_EXPECTS_TOKEN;
      } else if ( this == NOT_YET_VALID ) {
        return Messages.NOT_YET_VALID_MSG;
      } else if( this == NOT_ACTIVE || this == CHECK_CANCELED || this == NOT_FOUND_IN_HASHTABLE ) {
        return Messages.LICENSE_NOT_ACTIVE_MSG;
      } else {
        // Only NOT_RECOGNIZED, or a status added without a branch here, reaches this path, and the
        // status name is appended to the message.
        Logger.getLogger().error( "Unknown license status: "+this );
        return Messages.LICENSE_STATUS_NOT_RECOGNIZED+this;
      }
    } else {
      return _sCustomMessage;
    }
  }
  
  /**
   * Same as getMessage except NO_FEATURE, which has a separate summary text; note this ignores a
   * custom message only for NO_FEATURE.
   */
  public String getOverallMessage() {
    if( this == NO_FEATURE ) {
      return Messages.NO_FEATURE_OVERALL_MSG;
    } else {
      return getMessage();
    }
  }
  
  
  /**
   * @return true if status is OK
   */
  public boolean isOK() {
    return this == OK;
  }

  public boolean isUnrecoverableError() {
    return _bUnrecoverableError;
  }

  /**
   * NO_MORE_TOKENS still counts as configured because the license exists and only tokens are
   * exhausted.
   */
  public boolean isConfigured() {
    return this == OK || this == NO_MORE_TOKENS;
  }

  /**
   * Only these three statuses mean the server could not be contacted; every other status,
   * including errors, implies a reply.
   */
  public boolean isServerReachable() {
    return this != NO_LICSERV && this != HOST_UNREACHABLE && this != REQUEST_TIMEOUT;
  }
  
  /**
   * Sets custom message.
   * 
   * @param sMessage the custom status message.
   */
  public void setCustomMessage( String sMessage ) {
    _sCustomMessage = sMessage;
  }
  

  /**
   * Returns human readable status name (tests & logs).
   */
  public String toString() {
    return _sName;
  }
  

  /**
   * Build new licence status with given code, name and recoverability.
   * 
   * @param code - the status code.
   * @param sName - the status name.
   * @param bUnrecoverableError - true if this error cannot be recoved from without human intervention.
   */
  private LicenseStatus( int code, String sName, boolean bUnrecoverableError ) {
    _code = code;
    _sName = sName;
    _bUnrecoverableError = bUnrecoverableError;
    
    // Registration happens during static initialization, so the map must be declared before the
    // constants or it would be null here.
    CODE_STATUS_MAP.put( code, this ); 
  }
  

  /**
   * Build new licence status with given code and name that is recoverable.
   * 
   * @param code - the status code.
   * @param sName - the status name.
   */
  private LicenseStatus( int code, String sName ) {
    this( code, sName, false );
  }
  

  /**
   * Returns the integer code.
   * @return int - the integer code.
   */
  private int getCode() {
    return _code;
  }


  /**
   * Returns LicenseStatus corresponding to specified LicenseServer Status code.
   * This method is a factory method and should be used in place of the constructor.  
   * If the passed value cannot be matched, it returns NOT_RECOGNIZED but 
   * should never be null.
   * 
   * @param licenseServerStatus - the license server status.
   * @return the internal status corresponding to the LicenseServer status code passed in.
   */
  public static LicenseStatus parseLicenseServerStatus( int licenseServerStatus ) {
    // Codes 0 to 23 map to their statuses; anything else, such as 99, logs a warning and yields
    // NOT_RECOGNIZED, never null.
    LicenseStatus status = CODE_STATUS_MAP.get( licenseServerStatus );
    if( status != null ) {
      return status;
    } else {
      Logger.getLogger().warn( "LS status not recognized: "+licenseServerStatus );
      return NOT_RECOGNIZED;
    }
  }
  

  /**
   * Returns LicenseServer status code corresponding to specified LicenseStatus.
   * If passed a null value returns UNKNOWN_CODE.
   * 
   * @param status - the statud to get the code for.
   * @return int 
   */
  public static int getLicenseServerCodeForStatus( LicenseStatus status ) {
    // A null status maps to UNKNOWN_CODE, the same code the extension statuses report.
    if( status == null ) {
      return UNKNOWN_CODE;
    } else {
      return status.getCode();
    }
  }
}
