package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.util.List;

/**
 * Helpers of the TFS source control.
 */
final class TFSSourceControlUtil {

  /**
   * Only static helpers; no instances.
   */
  private TFSSourceControlUtil() {
  }

  /**
   * Compares two contents; a <code>null</code> content (a file missing in a revision) counts as
   * empty.
   */
  static List<Difference> diff( String sContent1, String sContent2 ) throws SourceControlException {
    // Two null contents compare as two empty strings.
    return SourceControlUtil.diff( sContent1 != null ? sContent1 : "", sContent2 != null ? sContent2 : "" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
