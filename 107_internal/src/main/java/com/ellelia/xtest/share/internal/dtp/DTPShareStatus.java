package com.ellelia.xtest.share.internal.dtp;

/**
 * Status of the Share service for a project or globally, as the status metadata request returns
 * it: the status and an optional message.
 */
final class DTPShareStatus {

  /** Group of possible service statuses. */
  static enum Statuses {
    OK,
    Disabled,
    Error
  };

  /** Status of the service */
  Statuses status;
  /** Message explaining the status, null when the service gives none */
  String sMessage;

  @Override
  public boolean equals( Object object ) {
    if( !( object instanceof DTPShareStatus ) ) {
      return false;
    }
    DTPShareStatus other = (DTPShareStatus)object;
    // Two statuses with null messages are equal; the null branch avoids a NullPointerException.
    return ( status == other.status )
      && ( ( sMessage == null ) ? ( other.sMessage == null ) : sMessage.equals( other.sMessage ) );
  }

  @Override
  public int hashCode() {
    // Consistent with equals: null fields hash to 0, and equal fields give equal hashes.
    return ( ( status == null ) ? 0 : status.hashCode() ) ^ ( ( sMessage == null ) ? 0 : sMessage.hashCode() );
  }

  @Override
  public String toString() {
    return status + ( ( sMessage == null ) ? "" : ": " + sMessage );
  }

}
