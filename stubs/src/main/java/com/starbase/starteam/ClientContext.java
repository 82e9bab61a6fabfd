/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** The context of the client; creating it loads the native runtime of the SDK, which does not exist here. */
public class ClientContext {

  public ClientContext() {
    throw new UnsatisfiedLinkError( "StarTeam SDK native runtime is not available" );
  }
}
