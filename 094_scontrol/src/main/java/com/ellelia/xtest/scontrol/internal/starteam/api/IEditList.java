/*
 * Holds the changes a diff produced, as an IEdit array.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IEditList
{

  public IEdit[] getChanges ();
}
