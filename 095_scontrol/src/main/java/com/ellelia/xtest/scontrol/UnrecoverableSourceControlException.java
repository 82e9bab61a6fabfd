/*
 * Marks a failure severe enough that SourceControlState, on receiving it, treats source control as
 * broken at its next validity check, whatever the error counts are.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;

/**
 * Exception that should result in disabling source control.
 *
 */
public class UnrecoverableSourceControlException extends ExplainedSourceControlException {
   private static final long serialVersionUID = -5650579519368219175L;

   public UnrecoverableSourceControlException(String msg) {
      super(msg);
   }
   
   public UnrecoverableSourceControlException(String msg, Throwable t) {
      super(msg, t);
   }
}
