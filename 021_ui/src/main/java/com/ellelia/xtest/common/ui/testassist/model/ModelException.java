/*
 * Checked exception raised by model queries, carrying either a message or a wrapped cause.
 */
package com.ellelia.xtest.common.ui.testassist.model;

public class ModelException extends Exception {
   private static final long serialVersionUID = 1L;

   public ModelException(String msg) {
      super(msg);
   }

   public ModelException(Exception cause) {
      super(cause);
   }
}
