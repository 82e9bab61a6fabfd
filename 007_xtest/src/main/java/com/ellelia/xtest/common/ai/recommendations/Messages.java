/*
 * Holds the localized texts that the recommendation service uses for progress details and failure
 * results; the static block passes this class to NLS.initMessages, so that runs before any field
 * is read.
 */
package com.ellelia.xtest.common.ai.recommendations;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String EXTRACTING_CODE;
  public static String PREPARING_QUERY;
  public static String OPERATION_CANCELED;
  public static String QUERYING_AI;
  public static String EMPTY_ANSWER;
  public static String POSTPROCESSOR_NAME;
  public static String SERVICE_NOT_AVAILABLE;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}
}
