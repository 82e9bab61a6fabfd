/*
 * Stands in for the in-file suppressions service when the factory finds it disabled. It reports
 * the same "in-file" type but never finds a suppression for any violation, so no suppression file
 * is read. The private constructor keeps SERVICE as the only instance, and the factory hands that
 * one object to every caller.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;

/**
 * A suppression service implementation that always returns <code>null</code>
 * when <code>getSuppression(IViolation)</code> is called.
 */
final class SilentFileSuppressionsService implements ISuppressionsService {

   private SilentFileSuppressionsService() {/* do nothing */
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.ISuppressionsService#getType()
    */
   public String getType() {
      return "in-file"; //$NON-NLS-1$
   }

   /**
    * @see com.ellelia.xtest.results.api.suppressions.ISuppressionsService#getSuppression(com.ellelia.xtest.results.api.IViolation)
    */
   public ISuppression getSuppression( IViolation violation ) throws SuppressionsException {
      // Returns null without inspecting the violation and never throws the declared exception.
      return null;
   }

   final static ISuppressionsService SERVICE = new SilentFileSuppressionsService();

}
