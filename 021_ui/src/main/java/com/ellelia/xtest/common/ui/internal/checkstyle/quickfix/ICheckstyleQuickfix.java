package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.quickfix.IQuickfix;

/**
 * A quick fix of a coding style violation that changes the text of the source.
 */
public interface ICheckstyleQuickfix extends IQuickfix {

  /**
   * Gives the fix of a violation.
   */
  interface Factory {

    /**
     * @return the fix of the violation, <code>null</code> if this fix does not apply to it
     */
    ICheckstyleQuickfix instanceFor( IViolation violation );
  }
}
