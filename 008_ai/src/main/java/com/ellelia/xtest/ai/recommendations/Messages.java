/*
 * Holds the localized strings used as progress details and failure texts; the static initializer
 * passes this class to NLS.initMessages before any field is read.
 */
package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  public static String EXTRACTING_CODE;
  public static String PREPARING_QUERY;
  public static String OPERATION_CANCELED;
  public static String QUERYING_AI;
  public static String EMPTY_ANSWER;
  public static String POSTPROCESSOR_NAME;
  public static String SERVICE_NOT_AVAILABLE;

  private Messages() {}
}
