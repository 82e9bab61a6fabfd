/*
 * Declares public static message strings for the zone analysis start and end code markers, and
 * passes this class to NLS.initMessages when it loads.
 */
package com.ellelia.xtest.scope.internal.settings;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages
 */
final class Messages extends NLS {

  // analyze zone processor
  public static String START_ZONE_ANALYSIS_CODE_MARKER;
  public static String END_ZONE_ANALYSIS_CODE_MARKER;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
