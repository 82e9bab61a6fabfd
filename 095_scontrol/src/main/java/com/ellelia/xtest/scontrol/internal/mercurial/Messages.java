/*
 * Localized text for this package, initialized through NLS when the class loads.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
  public static String HG_CAT_NOTE;

  static { NLS.initMessages( Messages.class ); }
  private Messages() {}
}
