/*
 * Identifies a revision through its repository ID string.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IRevisionIdentifier {

  public String getRepositoryID();
}
