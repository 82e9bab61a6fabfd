/*
 * One diff change: an action code plus source and target start and end positions.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IEdit
{

  public char getAction ();

  public int startSource ();

  public int endSource ();

  public int startTarget ();

  public int endTarget ();
}
