/*
 * A checked exception wrapping the underlying cause of a failed diff.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public class StarTeamDiffException extends Exception {

  private static final long serialVersionUID = 1L;

  public StarTeamDiffException (Throwable cause) {
    super( cause );
  }
}
