/*
 * Holds one revision's name, time and comment, plus an optional repository description, path and
 * branch, in final fields, and serves both attribute interfaces. decorateErrorMessage appends a
 * bracketed revision label to a message, adding the date and hour only when the time is positive.
 * getRevisionDisplayName replaces the two reserved names with localized text. Two shared
 * SimpleDateFormat instances are reached only through synchronized static methods.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.locations.ILocationSourceControlAttributes;
import com.ellelia.xtest.results.api.attributes.ISourceControlAttributes;
import com.ellelia.xtest.results.violations.TimeGroup;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SourceControlAttributes implements ISourceControlAttributes, ILocationSourceControlAttributes {

  /**
   * The short form leaves the repository description, path and branch null.
   */
  public SourceControlAttributes( String sName, long lDate, String sComment ) {
    this( sName, lDate, sComment, null, null, null );
  }

  public SourceControlAttributes( String sName, long lDate, String sComment,
      RepositoryDescription repDesc, String sRepositoryPath, String sBranchName ) {
    _sName = sName;
    _sComment = sComment;
    _lTime = lDate;
    _repDesc = repDesc;
    _sRepositoryPath = sRepositoryPath;
    _sBranchName = sBranchName;
    if( _lTime > 0 ) {
      TimeGroup.getTimeGroup( lDate );
    }
  }

  @Override
  public String getRevisionName() {
    return _sName;
  }

  @Override
  public long getRevisionDate() {
    return _lTime;
  }

  @Override
  public String getComment() {
    return _sComment;
  }

  @Override
  public RepositoryDescription getRepositoryDescription() {
    return _repDesc;
  }

  @Override
  public String getRepositoryPath() {
    return _sRepositoryPath;
  }

  @Override
  public String getBranchName() {
    return _sBranchName;
  }

  public String decorateErrorMessage( String sErrorMessage ) {
    String sRevision = getRevisionDisplayName();
    // A null or blank display name returns the message unchanged; for example, EMPTY has the name
    // "", which trims to length 0, so the message passes through as is.
    if( sRevision != null && sRevision.trim().length() > 0 ) {
      StringBuffer sb = new StringBuffer();
      sb.append( sErrorMessage );
      sb.append( "   " );

      sb.append( "[" );
      sb.append( com.ellelia.xtest.results.violations.Messages.REVISION_INFO_PREFIX );
      sb.append( sRevision );

      long lRevTime = getRevisionDate();
      // A time of zero or less, as in UNKNOWN, leaves out the date part, giving a result like the
      // message, three spaces, then the bracketed prefix and revision only.
      if( lRevTime > 0 ) {
        sb.append( "," ); //$NON-NLS-1$
        sb.append( " " ); //$NON-NLS-1$

        Date date = new Date( getRevisionDate() );
        // Both formatters use the JVM default time zone and locale, so the same revision time can
        // print differently on different machines.
        String sDate = getDateFormat( date );
        String sTime = getHourFormat( date );
        sb.append( com.ellelia.xtest.results.violations.Messages.TIME_INFO_PREFIX );
        sb.append( sDate );
        sb.append( " " ); //$NON-NLS-1$
        sb.append( sTime );
      }
      sb.append( "]" ); //$NON-NLS-1$

      return sb.toString();
    } else {
      return sErrorMessage;
    }
  }

  public String getRevisionDisplayName() {
    String sName = getRevisionName();
    // Reserved names must match exactly; any other name, including null, is returned unchanged.
    if( LOCALLY_MODIFIED_REVISION_NAME.equals( sName ) ) {
      return com.ellelia.xtest.results.violations.Messages.LOCALLY_MODIFIED_REVISION_NAME;
    } else if( UNKNOWN_REVISION_NAME.equals( sName ) ) {
      return com.ellelia.xtest.results.violations.Messages.UNKNOWN_REVISION_NAME;
    }
    return sName;
  }
  
  public static SourceControlAttributes getUnknownSourceControlInfo(){
    return new SourceControlAttributes( UNKNOWN_REVISION_NAME, 0, null );
  }

  /**
   * SimpleDateFormat is not thread-safe, so each shared formatter is used only inside a static
   * synchronized method; both methods lock on the class object.
   */
  private static synchronized String getDateFormat( Date date ) {
    return _VIOL_DATE_FORMATTER.format( date );
  }

  private static synchronized String getHourFormat( Date date ) {
    return _VIOL_HOUR_FORMATTER.format( date );
  }

  private final String _sName;
  private final long _lTime;
  private final String _sComment;
  private final RepositoryDescription _repDesc;
  private final String _sRepositoryPath;
  private final String _sBranchName;

  private static final SimpleDateFormat _VIOL_DATE_FORMATTER = new SimpleDateFormat( "yyyy/MM/dd" ); //$NON-NLS-1$
  private static final SimpleDateFormat _VIOL_HOUR_FORMATTER = new SimpleDateFormat( "HH:mm" ); //$NON-NLS-1$

  public static final String LOCALLY_MODIFIED_REVISION_NAME = "locally.modified"; //$NON-NLS-1$
  public static final String UNKNOWN_REVISION_NAME = "unknown.revision"; //$NON-NLS-1$
  public static final long UNKNOWN_REVISION_TIME = 0L;

  /**
   * UNKNOWN and getUnknownSourceControlInfo hold the same values, but the factory builds a new
   * object on each call, so comparing its result to UNKNOWN with == is always false.
   */
  public static final SourceControlAttributes UNKNOWN = new SourceControlAttributes( UNKNOWN_REVISION_NAME, 0, null );
  public static final SourceControlAttributes EMPTY = new SourceControlAttributes( "", 0, null ); //$NON-NLS-1$
}
