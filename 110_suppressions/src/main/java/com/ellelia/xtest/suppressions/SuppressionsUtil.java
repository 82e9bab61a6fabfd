package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.TestablePathContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.suppressions.comment.DefaultRuleInfoProvider;
import com.ellelia.xtest.suppressions.comment.IRuleInfoProvider;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Class SuppressionsUtil provides utility methods for suppressions module.
 */
public final class SuppressionsUtil {

  private SuppressionsUtil() {
    // nothing to do
  }

  /**
   * Returns the first registered {@link ICommentSuppressionsService} implementation.
   * 
   * @param context The context of Parasoft services.
   * @return {@link ICommentSuppressionsService} implementation or null if none is registered.
   */
  public static ICommentSuppressionsService getCommentSuppressionsManager( IParasoftServiceContext context ) {
    // The first match wins, so the order of services from ServiceUtil decides which one is
    // returned when several are registered.
    List<ISuppressionsService> providers = ServiceUtil.getServices( ISuppressionsService.class, context );
    for( ISuppressionsService provider : providers ) {
      if( provider instanceof ICommentSuppressionsService ) {
        return (ICommentSuppressionsService)provider;
      }
    }

    // Reached when no provider is registered or none implements the comment interface, so callers
    // must handle null.
    Logger.getLogger().error( "CommentSuppressionsManager service is not registered" );

    return null;
  }

  /**
   * Returns IRuleInfoProvider implementation for given file extension.
   * Currently the default implementation is returned for every extension.
   * 
   * @param sFileExtension a file extension.
   * @param context The context of Parasoft services.
   * @return IRuleInfoProvider implementation.
   */
  public static IRuleInfoProvider getCommentRuleInfoProvider( String sFileExtension, IParasoftServiceContext context ) {
    // The extension is ignored, and each call builds a new provider over the given context.
    return new DefaultRuleInfoProvider( context );
  }

  /**
   * Builds the summary label: the count text, then a space and the filtered text. For example,
   * counts 5 and 2 give both parts, while counts 5 and 0 give only the first part. A zero or
   * negative filtered count leaves out the second part.
   */
  public static String getUISummaryLabel( int elementCount, int filteredElementsCount ) {
    StringBuffer sbMessage = new StringBuffer();
    Object[] aObjects = { Integer.valueOf( elementCount ) };
    sbMessage.append( MessageFormat.format( Messages.SUPPRESSIONS_COUNT_FORMAT, aObjects ) );
    if( filteredElementsCount > 0 ) {
      aObjects = new Object[] { Integer.valueOf( filteredElementsCount ) };
      sbMessage.append( " " ).append( //$NON-NLS-1$
                                      MessageFormat.format( Messages.SUPPRESSIONS_FILTERED_FORMAT, aObjects ) );
    }
    return sbMessage.toString();
  }

  /**
   * Get path context of testable data under the violation or suppression.
   * Path context can be use to resolve resource path of suppression or violation.
   * 
   * @param violation
   * @return null if context can not be found.
   */
  public static IPathContext getSuppressionContext( IViolation violation ) {
    // Only project file inputs yield a context. A null violation or result location throws here
    // instead of returning null.
    ITestableInput input = violation.getResultLocation().getTestableInput();
    if( input instanceof IProjectFileTestableInput ) {
      return new TestablePathContext( input );
    }
    return null;
  }

  /**
   * If it is able to get File from given context, this file will be returned.
   * 
   * @param context
   * @return null if context file can not be found.
   */
  public static File getFile( IPathContext context ) {
    // Only TestablePathContext exposes a file. Any other context, including null, gives null.
    if( context instanceof TestablePathContext ) {
      return ((TestablePathContext)context).getFile();
    }
    return null;
  }

  /**
   * Get severity of given violation.
   * 
   * @param violation
   * @return severity of the violation or -1 if it can not be determined.
   */
  public static int getViolationSeverity( IViolation violation ) {
    int severity = -1;
    if( violation == null ) {
      return severity;
    }

    // The severity comes from a string attribute. A blank value leaves -1, and a non-numeric value
    // leaves -1 with a warning. For example, "3" gives 3 and "high" gives -1.
    String sSeverity = violation.getAttribute( "severity" );
    if( UString.isNonEmptyTrimmed( sSeverity ) ) {
      try {
        severity = Integer.parseInt( sSeverity );
      }
      catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Integer severity value expected but got: " + sSeverity ); //$NON-NLS-1$
      }
    }
    return severity;
  }

  /**
   * Checks if the string contains too many asterisks. 
   * 
   * @param sToCheck string on which we search the asterisks
   * @param maxAsterisks maximum number of asterisks
   * @return <code>true</code> the number of asterisks is greater then the maxAsterisks value
   * otherwise <code>false</code>
   */
  public static boolean hasTooManyAsterisks(String sToCheck, int maxAsterisks) {
    int iFoundAsterisks = 0;
    // A null string throws NullPointerException here.
    for (char chCh : sToCheck.toCharArray()) {
      if ('*' == chCh) {
        iFoundAsterisks++;
      }

      // Stops scanning once the limit is exceeded.
      if (iFoundAsterisks > maxAsterisks) { // we found too much
        break;
      }
    }
    // The test is strictly greater, so exactly maxAsterisks is allowed. "a*b*" with a limit of 1
    // gives true.
    if (iFoundAsterisks > maxAsterisks) {
      return true;
    }
    return false;
  }

  /**
   * Formats a suppression date with the given date format, the one suppression files are read
   * with. Without a format there is no date text.
   * 
   * @param sDateFormat {@link SimpleDateFormat} pattern, may be null
   * @param lDate date in milliseconds
   * @return formatted date or null if no format is given
   */
  public static String convertToDateString( String sDateFormat, long lDate ) {
    if( sDateFormat == null ) {
      return null;
    }
    return new SimpleDateFormat( sDateFormat ).format( new Date( lDate ) );
  }

  /*
   * Max number of asterisks.
   */
  public static final int MAX_ASTERISKS = 5;
}
