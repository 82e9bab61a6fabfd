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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A service that provides the ability to suppress or unsuppress certain violations on the DTP server.
 */
public class DtpSuppressionsService implements IStorageSuppressionsService {
   /**
    * Used in appendUnauthorizedErrorMsg: 403 maps to missing permissions, 401 to not
    * authenticated.
    */
   private static final Integer _REST_NO_PERMISSIONS_ERROR_CODE = HttpURLConnection.HTTP_FORBIDDEN;
   private static final Integer _REST_UNAUTHORIZED_ERROR_CODE = HttpURLConnection.HTTP_UNAUTHORIZED;
   private IParasoftServiceContext _context;

   /**
    * Create a new instance of this service.
    * @param context
    */
   public DtpSuppressionsService( IParasoftServiceContext context ) {
      _context = context;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getType() {

      return "dtp-server"; //$NON-NLS-1$
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ISuppression getSuppression( IViolation violation ) throws SuppressionsException {
      // A violation counts as suppressed on the server when any of reason, author or date is
      // non-empty.
      String sSuppresionReason = violation.getAttribute( "suppReason" ); //$NON-NLS-1$

      String sSuppresionAuthor = violation.getAttribute( "suppAuthor" ); //$NON-NLS-1$

      String sSuppresionDate = violation.getAttribute( "suppDate" ); //$NON-NLS-1$

      if( UString.isEmpty( sSuppresionReason )
       && UString.isEmpty( sSuppresionAuthor )
       && UString.isEmpty( sSuppresionDate ) ) {
         return null;
      }

      return new DtpSuppression( violation );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getLabel() {

      return Messages.SUPPRESS_IN_DTP_LABEL;
   }

   /**
    * Checks if a violation can be suppressed on the dtp server. Only violations with IDs can be suppressed through this service - violations without IDs
    * should be under a more general suppression service. Suppression on the DTP server does not use the location information to differentiate original
    * from duplicate violations - all locations will be suppressed, there is no need to explicitly suppress the duplicates. Therefore if we got the
    * violation with a good suppression service it can be suppressed on any file.
    * @param violation
    * @param toCheck
    * @return true if this supes can be suppressed on the given file, false otherwise
    */
   @Override
   public boolean canSuppress( IViolation violation, File toCheck ) {
      // Only violations carrying a non-blank dtpViolationId qualify; the target file is not
      // consulted.
      if( violation == null ) {
         return false;
      }
      String dtpViolationId = violation.getAttribute( "dtpViolationId" ); //$NON-NLS-1$
      if( UString.isEmptyTrimmed( dtpViolationId ) ) {
         return false;
      }

      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ISuppressionResult suppress( Collection<IViolation> toSuppress, String sReason, IProgressMonitor monitor ) {

      XRestDtpSuppressionsClient client = createDtpSuppressionsClient();
      if( client == null ) {
         // DTP is not connected. Unable to suppress.
         String errorMessage = Messages.DTP_CONNECTION_PROBLEM;
         return new DtpSuppressionsResult( new ArrayList<IViolation>(), errorMessage);
      }

      Set<IViolation> acceptedViolations = new HashSet<>();
      Set<IViolation> rejectedViolations = new HashSet<>();
      // Removes ID-less violations from toSuppress itself via the iterator, so the caller's
      // collection must be mutable and is changed.
      validateViolations( toSuppress, acceptedViolations, rejectedViolations);

      String errorMessage = buildErrorMessageForRejectedViolations( rejectedViolations);

      // Suppress the violations on the server
      // get Map of error codes with Set that contains violations that caused it
      Map<Integer, Set<IViolation>> violationsRejectedByDTPWithCause = client.suppressViolationOnDTP(acceptedViolations, sReason);
      Set<IViolation> violationsRejectedByDTP = null;
      Integer errorCode = null;
      if (violationsRejectedByDTPWithCause != null) {
         Map.Entry<Integer, Set<IViolation>> entry = violationsRejectedByDTPWithCause.entrySet().iterator().next();
         errorCode = entry.getKey();
         violationsRejectedByDTP = entry.getValue();
      }
      
      // A null map from the client counts as no violations rejected by the server.
      if( violationsRejectedByDTP == null || violationsRejectedByDTP.size() == 0 ) {
         // Nothing was rejected => return the original violation list - all were successfully suppressed on the
         // DTP server.
         return new DtpSuppressionsResult( toSuppress, errorMessage );
      } else {
         // Server rejected some of the suppressed issues. Create or append the errorMessage
         StringBuilder errorMsg = null;
         if( errorMessage != null ) {
            errorMsg = new StringBuilder( errorMessage );
         } else {
            errorMsg = new StringBuilder();
         }

         // The heading is added only when there was no earlier message, because that message
         // already starts with it.
         if (rejectedViolations.size() == 0) {
            errorMsg.append(Messages.SOME_FINDINGS_NOT_SUPPRESSED);
         }

         for( IViolation violation : violationsRejectedByDTP ) {
            errorMsg.append( IStringConstants.LINE_SEPARATOR );
            String violationLocation = violation.getAttribute( "loc_name" ); //$NON-NLS-1$
            if( UString.isNonEmptyTrimmed( violationLocation ) ) {
               errorMsg.append( violationLocation ).append( ": " );
            }
            errorMsg.append( violation.getMessage() );
         }
         appendUnauthorizedErrorMsg(errorCode, errorMsg);

         errorMessage = errorMsg.toString();
         // Remove the violations that were rejected by the DTP server from the suppressed list
         acceptedViolations.removeAll( violationsRejectedByDTP );
         // Only violations both accepted locally and not rejected by the server are reported as
         // affected.
         return new DtpSuppressionsResult( acceptedViolations, errorMessage );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ISuppressionResult unsuppress( Collection<IViolation> toUnsuppress, IProgressMonitor monitor ) {

      XRestDtpSuppressionsClient client = createDtpSuppressionsClient();
      if( client == null ) {
         // DTP is not connected. Unable to unsuppress.
         String errorMessage = Messages.DTP_CONNECTION_PROBLEM;
         return new DtpSuppressionsResult( new ArrayList<IViolation>(), errorMessage);
      }

      Set<IViolation> acceptedViolations = new HashSet<>();
      Set<IViolation> rejectedViolations = new HashSet<>();
      // Same in-place removal of ID-less violations from toUnsuppress as in suppress.
      validateViolations( toUnsuppress, acceptedViolations, rejectedViolations);
      // This message starts with the suppress heading even during unsuppress, since the builder
      // always uses it.
      String errorMessage = buildErrorMessageForRejectedViolations( rejectedViolations);

      Map<Integer, Set<IViolation>> violationsRejectedByDTPWithCause = client.unsuppressViolationsOnDTP(acceptedViolations);
      Set<IViolation> violationsRejectedByDTP = null;
      Integer errorCode = null;
      if (violationsRejectedByDTPWithCause != null) {
         Map.Entry<Integer, Set<IViolation>> entry = violationsRejectedByDTPWithCause.entrySet().iterator().next();
         errorCode = entry.getKey();
         violationsRejectedByDTP = entry.getValue();
      }


      if( violationsRejectedByDTP == null || violationsRejectedByDTP.size() == 0 ) {
         // Nothing was rejected => return the original violation list - all were successfully unsuppressed on the
         // DTP server.
         return new DtpSuppressionsResult( toUnsuppress, errorMessage );
      } else {
         // Server rejected some of the suppressed issues. Create an errorMessage with all the issues that
         // couldn't be unsuppressed.
         StringBuilder errorMsg = null;
         if( errorMessage != null ) {
            errorMsg = new StringBuilder( errorMessage );
         } else {
            errorMsg = new StringBuilder();
         }

         // Unsuppress heading is added only when no local rejection message already exists.
         if (rejectedViolations.size() == 0) {
            errorMsg.append(Messages.SOME_FINDINGS_NOT_UNSUPPRESSED);
         }

         for( IViolation violation : violationsRejectedByDTP ) {
            errorMsg.append( IStringConstants.LINE_SEPARATOR );
            String violationLocation = violation.getAttribute( "loc_name" ); //$NON-NLS-1$
            if( UString.isNonEmptyTrimmed( violationLocation ) ) {
               errorMsg.append( violationLocation ).append( ": " );
            }
            errorMsg.append( violation.getMessage() );
         }

         appendUnauthorizedErrorMsg(errorCode, errorMsg);

         errorMessage = errorMsg.toString();
         // Remove the violations that were rejected by the DTP server from the unsuppressed list
         acceptedViolations.removeAll( violationsRejectedByDTP );
         return new DtpSuppressionsResult( acceptedViolations, errorMessage );
      }
   }

   /**
    * A null or other code adds nothing; the cause text is separated by a blank line.
    */
   private void appendUnauthorizedErrorMsg(Integer errorCode, StringBuilder errorMsg) {
      if (_REST_NO_PERMISSIONS_ERROR_CODE.equals(errorCode)) {
         errorMsg.append(IStringConstants.LINE_SEPARATOR);
         errorMsg.append(IStringConstants.LINE_SEPARATOR);
         errorMsg.append(Messages.CAUSE_UNAUTHORIZED);
      } else if (_REST_UNAUTHORIZED_ERROR_CODE.equals(errorCode)) {
         errorMsg.append(IStringConstants.LINE_SEPARATOR);
         errorMsg.append(IStringConstants.LINE_SEPARATOR);
         errorMsg.append( Messages.NOT_AUTHENTICATED );
      }
   }

   private String buildErrorMessageForRejectedViolations( Set<IViolation> rejectedViolations ) {

      String errorMessage = null;
      if( !rejectedViolations.isEmpty()) {
         StringBuilder errorMsg = new StringBuilder();
         errorMsg.append( Messages.SOME_FINDINGS_NOT_SUPPRESSED );
         for( IViolation violation : rejectedViolations ) {
            errorMsg.append(IStringConstants.LINE_SEPARATOR);
            String violationLocation = violation.getAttribute( "loc_name" ); //$NON-NLS-1$
            if( UString.isNonEmptyTrimmed( violationLocation ) ) {
               errorMsg.append( violationLocation ).append(": ");
            }
            errorMsg.append(violation.getMessage());
         }
         errorMessage = errorMsg.toString();
      }
      return errorMessage;
   }

   /**
    * Returns null when the registry is unavailable or the client cannot be created; callers report
    * that as a connection problem.
    */
   private XRestDtpSuppressionsClient createDtpSuppressionsClient() {

      IDtpServiceRegistry dtpServiceRegistry = (IDtpServiceRegistry) ServiceUtil.getService( IDtpServiceRegistry.class, _context );
      if( dtpServiceRegistry == null ) {
         Logger.getLogger().error( "Cannot obtain IDtpServiceRegistry service." ); //$NON-NLS-1$
         return null;
      }
      try {
         return XRestDtpSuppressionsClient.create( dtpServiceRegistry );
      } catch( DtpException e ) {
         Logger.getLogger().error( e );
         return null;
      }
   }

   /**
    * Check if the violations are valid and they can be suppressed. Only those without IDs can't be suppresed.
    */
   protected static void validateViolations( Collection<IViolation> toSuppress, Set<IViolation> violations, Set<IViolation> rejectedViolations ) {
      // Splits violations: blank-ID ones go to rejectedViolations and are removed from the input,
      // the rest go to violations.
      for( Iterator<IViolation> iter = toSuppress.iterator(); iter.hasNext(); ) {
         IViolation violation = iter.next();
         String violationId = violation.getAttribute( "dtpViolationId" ); //$NON-NLS-1$
         if( UString.isEmptyTrimmed( violationId ) ) {
            rejectedViolations.add( violation );
            iter.remove();
            Logger.getLogger().error(new StringBuilder("Cannot suppress violation " + //$NON-NLS-1$
                            "without ID, violation: ").append(violation).toString()); //$NON-NLS-1$
         } else {
            violations.add(violation);
         }
      }
   }
   /**
    * isAffected relies on the violations' equals, and the collection is held, not copied.
    */
   private final class DtpSuppressionsResult implements ISuppressionResult {
      private Collection<IViolation> _suppressedViolations;
      private String _errorMessage;

      public DtpSuppressionsResult( Collection<IViolation> suppressedViolations, String errorMessage ) {

         _suppressedViolations = suppressedViolations;
         _errorMessage = errorMessage;
      }

      @Override
      public boolean isAffected( IViolation violation ) {

         return _suppressedViolations.contains( violation );
      }

      @Override
      public String getErrorMessage() {

         return _errorMessage;
      }
   }
}
