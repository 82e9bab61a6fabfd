package com.ellelia.xtest.suppressions;

import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Suppressions utility class. 
 */
public final class SuppressionsUtil {

  /** 
   * Hidden constructor. 
   */
  private SuppressionsUtil() {
    // nothing to do here
  }
  
  /**
   * Get access to the comment suppression manager service. 
   * 
   * @param context service context
   * @return service instance or null if service is not registered. 
   */
  public static ICommentSuppressionsService getCommentSuppressionsManager( IParasoftServiceContext context ) {
    // Returns the first registered suppressions service that also implements the comment
    // interface.
    List<ISuppressionsService> services = ServiceUtil.getServices( ISuppressionsService.class, context );
    for( ISuppressionsService service : services ) {
      if( service instanceof ICommentSuppressionsService ) {
        return (ICommentSuppressionsService)service;
      }
    }

    // Logged on every call that finds none, and callers must handle the null return.
    Logger.getLogger().error( "CommentSuppressionsManager service is not registered" );
    return null;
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

  /*
   * Max number of asterisks.
   */
  public static final int MAX_ASTERISKS = 5;
}
