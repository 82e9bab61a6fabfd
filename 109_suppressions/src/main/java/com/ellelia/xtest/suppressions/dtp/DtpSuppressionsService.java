/*
 * Suppresses and unsuppresses violations on a DTP server, and reports existing server suppressions
 * read from violation attributes. suppress and unsuppress follow the same path: get a REST client
 * from the IDtpServiceRegistry, split the input into violations with and without a dtpViolationId,
 * and send only the ones with an id. The local and server rejections are then merged into one
 * error text. The client returns a map keyed by a status code, and codes 401 and 403 add an
 * explanation line. DtpSuppressionsResult tells callers which violations were affected.
 */
package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.IStorageSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionResult;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DtpSuppressionsService implements IStorageSuppressionsService<ISuppressionResult> {

  /**
   * Status codes compared with the key the client returns; appendUnauthorizedErrorMsg maps 403 to
   * CAUSE_UNAUTHORIZED and 401 to NOT_AUTHENTICATED.
   */
  private static final Integer _REST_NO_PERMISSIONS_ERROR_CODE = 403;
  private static final Integer _REST_UNAUTHORIZED_ERROR_CODE = 401;
  private IParasoftServiceContext _context;

  /**
   * Creates new DTP suppressions service with given context.
   * 
   * @param context the service context to extract DTP configuration from
   */
  public DtpSuppressionsService( IParasoftServiceContext context ) {
    _context = context;
  }

  public String getType() {
    return "dtp-server";
  }

  /**
   * Gets violation suppression if exists
   * 
   * @param violation the violation to be checked
   * @return the violation suppression if exists
   * @throws SuppressionsException never throws
   */
  public ISuppression getSuppression( IViolation violation ) throws SuppressionsException {
    String sSuppresionReason = violation.getAttribute( "suppReason" );
    String sSuppresionAuthor = violation.getAttribute( "suppAuthor" );
    String sSuppresionDate = violation.getAttribute( "suppDate" );
    // One non-empty attribute out of the three is enough to report a suppression.
    if (UString.isEmpty( sSuppresionReason ) && UString.isEmpty( sSuppresionAuthor )
        && UString.isEmpty( sSuppresionDate )) {
      // without any suppression attributes the violation is not suppressed
      return null;
    }
    return new DtpSuppression( violation );
  }

  public String getLabel() {
    return Messages.SUPPRESS_IN_DTP_LABEL;
  }

  /**
   * The file argument is ignored; the answer depends only on dtpViolationId, using the same
   * UString.isEmptyTrimmed check that validateViolations applies, so violations accepted here are
   * the ones sent to the server.
   */
  public boolean canSuppress( IViolation violation, File file ) {
    if (violation == null) {
      return false;
    }
    String dtpViolationId = violation.getAttribute( "dtpViolationId" );

    if (UString.isEmptyTrimmed( dtpViolationId )) {
      return false;
    }
    return true;
  }

  public ISuppressionResult suppress( Collection<IViolation> toSuppress, String sReason,
      IProgressMonitor monitor ) {
    // A null client (no registry service, or a DtpException that was already logged) yields a
    // result over an empty list, so isAffected is false for every violation and the message is
    // DTP_CONNECTION_PROBLEM.
    XRestDtpSuppressionsClient client = createDtpSuppressionsClient();
    if (client == null) {
      String errorMessage = Messages.DTP_CONNECTION_PROBLEM;
      return new DtpSuppressionsResult( new ArrayList<IViolation>(), errorMessage );
    }
    Set<IViolation> acceptedViolations = new HashSet<IViolation>();
    Set<IViolation> rejectedViolations = new HashSet<IViolation>();
    // validateViolations removes id-less violations from toSuppress itself, so the caller's
    // collection must allow removal and loses those entries; afterwards toSuppress and
    // acceptedViolations hold the same violations.
    validateViolations( toSuppress, acceptedViolations, rejectedViolations );
    String errorMessage = buildErrorMessageForRejectedViolations( rejectedViolations );
    Map<Integer, Set<IViolation>> violationsRejectedByDTPWithCause =
      client.suppressViolationOnDTP( acceptedViolations, sReason );
    Set<IViolation> violationsRejectedByDTP = null;
    Integer errorCode = null;
    // Only the first map entry is read: its key becomes errorCode and its value the set the server
    // refused; any further entries are ignored.
    if (violationsRejectedByDTPWithCause != null) {
      Map.Entry<Integer, Set<IViolation>> entry =
        violationsRejectedByDTPWithCause.entrySet().iterator().next();
      errorCode = entry.getKey();
      violationsRejectedByDTP = entry.getValue();
    }
    // A null map from the client counts as no violations rejected by the server.
    if (violationsRejectedByDTP == null || violationsRejectedByDTP.size() == 0) {
      // toSuppress has already lost the locally rejected violations, so this result covers exactly
      // the ones sent to the server.
      return new DtpSuppressionsResult( toSuppress, errorMessage );
    } else {
      StringBuilder errorMsg = null;
      if (errorMessage != null) {
        errorMsg = new StringBuilder( errorMessage );
      } else {
        errorMsg = new StringBuilder();
      }
      // The header is added here only when buildErrorMessageForRejectedViolations did not already
      // start the text with one, so it appears once.
      if (rejectedViolations.size() == 0) {
        errorMsg.append( Messages.SOME_FINDINGS_NOT_SUPPRESSED );
      }
      for (IViolation violation : violationsRejectedByDTP) {
        errorMsg.append( IStringConstants.LINE_SEPARATOR );
        String violationLocation = violation.getAttribute( "loc_name" );
        if (UString.isNonEmptyTrimmed( violationLocation )) {
          errorMsg.append( violationLocation ).append( ": " );// $NON-NLS-1$
        }
        errorMsg.append( violation.getMessage() );
      }
      appendUnauthorizedErrorMsg( errorCode, errorMsg );
      errorMessage = errorMsg.toString();
      // For example, take five violations where one has no id, and the server answers {403: {v2}}.
      // The text is the header, a line for the id-less violation, a line for v2, a blank line and
      // CAUSE_UNAUTHORIZED, and the result covers the three remaining accepted violations.
      acceptedViolations.removeAll( violationsRejectedByDTP );
    }
    return new DtpSuppressionsResult( acceptedViolations, errorMessage );
  }

  /**
   * Mirrors suppress step for step, calling unsuppressViolationsOnDTP and using
   * SOME_FINDINGS_NOT_UNSUPPRESSED as the header for server rejections; it also removes id-less
   * violations from toUnsuppress.
   */
  public ISuppressionResult unsuppress( Collection<IViolation> toUnsuppress,
      IProgressMonitor monitor ) {
    XRestDtpSuppressionsClient client = createDtpSuppressionsClient();
    if (client == null) {
      String errorMessage = Messages.DTP_CONNECTION_PROBLEM;
      return new DtpSuppressionsResult( new ArrayList<IViolation>(), errorMessage );
    }
    Set<IViolation> acceptedViolations = new HashSet<IViolation>();
    Set<IViolation> rejectedViolations = new HashSet<IViolation>();
    validateViolations( toUnsuppress, acceptedViolations, rejectedViolations );
    String errorMessage = buildErrorMessageForRejectedViolations( rejectedViolations );
    Map<Integer, Set<IViolation>> violationsRejectedByDTPWithCause =
      client.unsuppressViolationsOnDTP( acceptedViolations );
    Set<IViolation> violationsRejectedByDTP = null;
    Integer errorCode = null;
    if (violationsRejectedByDTPWithCause != null) {
      Map.Entry<Integer, Set<IViolation>> entry =
        violationsRejectedByDTPWithCause.entrySet().iterator().next();
      errorCode = entry.getKey();
      violationsRejectedByDTP = entry.getValue();
    }
    if (violationsRejectedByDTP == null || violationsRejectedByDTP.size() == 0) {
      return new DtpSuppressionsResult( toUnsuppress, errorMessage );
    } else {
      StringBuilder errorMsg = null;
      if (errorMessage != null) {
        errorMsg = new StringBuilder( errorMessage );
      } else {
        errorMsg = new StringBuilder();
      }
      if (rejectedViolations.size() == 0) {
        errorMsg.append( Messages.SOME_FINDINGS_NOT_UNSUPPRESSED );
      }
      for (IViolation violation : violationsRejectedByDTP) {
        errorMsg.append( IStringConstants.LINE_SEPARATOR );
        String violationLocation = violation.getAttribute( "loc_name" );
        if (UString.isNonEmptyTrimmed( violationLocation )) {
          errorMsg.append( violationLocation ).append( ": " );// $NON-NLS-1$
        }
        errorMsg.append( violation.getMessage() );
      }
      appendUnauthorizedErrorMsg( errorCode, errorMsg );
      errorMessage = errorMsg.toString();
      acceptedViolations.removeAll( violationsRejectedByDTP );
    }
    return new DtpSuppressionsResult( acceptedViolations, errorMessage );
  }

  /**
   * Adds two line separators and an explanation only for codes 403 and 401; a null errorCode or
   * any other code leaves errorMsg unchanged.
   */
  private void appendUnauthorizedErrorMsg( Integer errorCode, StringBuilder errorMsg ) {
    if (_REST_NO_PERMISSIONS_ERROR_CODE.equals( errorCode )) {
      errorMsg.append( IStringConstants.LINE_SEPARATOR );
      errorMsg.append( IStringConstants.LINE_SEPARATOR );
      errorMsg.append( Messages.CAUSE_UNAUTHORIZED );
    } else if (_REST_UNAUTHORIZED_ERROR_CODE.equals( errorCode )) {
      errorMsg.append( IStringConstants.LINE_SEPARATOR );
      errorMsg.append( IStringConstants.LINE_SEPARATOR );
      errorMsg.append( Messages.NOT_AUTHENTICATED );
    }
  }

  /**
   * Returns null when nothing was rejected locally; otherwise returns a header followed by one
   * line per violation, each starting with its loc_name and a colon when that attribute is
   * non-blank by UString's check.
   */
  private String buildErrorMessageForRejectedViolations( Set<IViolation> rejectedViolations ) {
    String errorMessage = null;
    if (!rejectedViolations.isEmpty()) {
      StringBuilder errorMsg = new StringBuilder();
      errorMsg.append( Messages.SOME_FINDINGS_NOT_SUPPRESSED );
      for (IViolation violation : rejectedViolations) {
        errorMsg.append( IStringConstants.LINE_SEPARATOR );
        String violationLocation = violation.getAttribute( "loc_name" );
        if (UString.isNonEmptyTrimmed( violationLocation )) {
          errorMsg.append( violationLocation ).append( ": " );// $NON-NLS-1$
        }
        errorMsg.append( violation.getMessage() );
      }
      errorMessage = errorMsg.toString();
    }
    return errorMessage;
  }

  /**
   * Returns null instead of throwing when the registry service is missing or client creation fails
   * with DtpException, logging the cause in both cases; suppress and unsuppress turn null into the
   * connection-problem result.
   */
  private XRestDtpSuppressionsClient createDtpSuppressionsClient() {
    IDtpServiceRegistry dtpServiceRegistry =
      ServiceUtil.getService( IDtpServiceRegistry.class, _context );
    if (dtpServiceRegistry == null) {
      Logger.getLogger().error( "Cannot obtain IDtpServiceRegistry service." );
      return null;
    }
    try {
      return XRestDtpSuppressionsClient.create(dtpServiceRegistry);
    } catch (DtpException e) {
      Logger.getLogger().error(e);
      return null;
    }
  }

  /**
   * Sorts each violation by its dtpViolationId: ids that UString.isEmptyTrimmed rejects are
   * logged, added to rejectedViolations and removed from toSuppress through the iterator, and all
   * others go into violations.
   */
  protected static void validateViolations( Collection<IViolation> toSuppress,
      Set<IViolation> violations, Set<IViolation> rejectedViolations ) {
    for (Iterator<IViolation> iterator = toSuppress.iterator(); iterator.hasNext();) {
      IViolation violation = iterator.next();
      String violationId = violation.getAttribute( "dtpViolationId" );
      if (UString.isEmptyTrimmed( violationId )) {
        rejectedViolations.add( violation );
        iterator.remove();
        Logger.getLogger().error( "Cannot suppress violation without ID, violation: " + violation );
      } else {
        violations.add( violation );
      }
    }
  }

  /**
   * isAffected is a plain contains check on the stored collection, which is a HashSet of accepted
   * violations, the caller's input collection or an empty list, so it relies on IViolation equals
   * and hashCode.
   */
  private final class DtpSuppressionsResult implements ISuppressionResult {

    private Collection<IViolation> _suppressedViolations;
    private String _errorMessage;

    public DtpSuppressionsResult( Collection<IViolation> suppressedViolations, String errorMessage ) {
      _suppressedViolations = suppressedViolations;
      _errorMessage = errorMessage;
    }

    public boolean isAffected( IViolation violation ) {
      return _suppressedViolations.contains( violation );
    }

    public String getErrorMessage() {
      return _errorMessage;
    }

  }

}
