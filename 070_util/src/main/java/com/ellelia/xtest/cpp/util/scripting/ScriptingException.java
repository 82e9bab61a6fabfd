/*
 * Checked exception that ScriptingUtil throws when a script cannot be loaded, created or run.
 */
package com.ellelia.xtest.cpp.util.scripting;

public class ScriptingException extends Exception {

  private static final long serialVersionUID = 1L;

  public ScriptingException(String sMessage) {
    super(sMessage);
  }

  public ScriptingException(String sMessage, Throwable t) {
    super(sMessage, t);
  }

}
